/*
 * Checked exception whose text is built on demand from a resource bundle key instead of being
 * stored as a string. Every constructor funnels into the four-argument one, which wraps bundle
 * name, key and arguments in a LocalizableMessage; getMessage, getLocalizedMessage and toString
 * all delegate to it, rendering English unless a locale is passed.
 */
package com.huawei.hadoop.om.common.exceptions;

import com.google.common.base.Preconditions;

import java.util.Locale;

public class LocalizableException extends Exception {

    private static final long serialVersionUID = -6008376937532207755L;
    private LocalizableMessage localizableMessage;

    public LocalizableException(Enum<?> localizationKey)
    {
        this(localizationKey, new Object[0]);
    }

    public LocalizableException(Enum<?> localizationKey, Object... arguments)
    {
        this(LocalizableMessage.DEFAULT_OM_MESSAGES_RESOURCEBUNDLE, localizationKey, arguments);
    }

    public LocalizableException(String baseName, Enum<?> localizationKey)
    {
        this(baseName, localizationKey, new Object[0]);
    }

    public LocalizableException(String baseName, Enum<?> localizationKey, Object... arguments)
    {
        // A null bundle name or key fails here at construction, not later when the message is
        // rendered.
        Preconditions.checkNotNull(baseName);
        Preconditions.checkNotNull(localizationKey);
        this.localizableMessage = new LocalizableMessage(baseName, localizationKey, arguments);
    }

    @Override
    public String getLocalizedMessage()
    {
        return localizableMessage.getLocalizedMessage();
    }

    public String getLocalizedMessage(Locale locale)
    {
        return localizableMessage.getLocalizedMessage(locale);
    }

    @Override
    public String getMessage()
    {
        return localizableMessage.getLocalizedMessage();
    }

    @Override
    public String toString()
    {
        return getMessage();
    }
}
