/*
 * Declares access to a named collection of fields, alongside the options inherited from
 * HasOptions.
 */
package com.dyuproject.protostuff.parser;

import java.util.Collection;

public interface HasFields extends HasOptions
{

    public Collection<Field<?>> getFields();

    public Field<?> getField(String name);

    public void addField(Field<?> field);

}
