package com.huawei.hadoop.om.common.data.logcollect;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.huawei.hadoop.om.common.data.logcollect package.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived
     * classes for package: com.huawei.hadoop.om.common.data.logcollect
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Logcollect }
     * 
     */
    public Logcollect createLogcollect() {
        return new Logcollect();
    }

    /**
     * Create an instance of {@link Stack }
     * 
     */
    public Stack createStack() {
        // Returns an empty Stack with no name. Its component list appears on the first
        // getComponent call.
        return new Stack();
    }

    /**
     * Create an instance of {@link Stack }
     * 
     */
    public Stack createLogcollectStacks() {
        // Same result as createStack: a new, empty Stack, with no name and no components.
        return new Stack();
    }

    /**
     * Create an instance of {@link Component }
     * 
     */
    public Component createComponent() {
        return new Component();
    }

    /**
     * Create an instance of {@link Property }
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link Logtypes }
     */
    public Logtypes createLogtypes() {
        return new Logtypes();
    }

}
