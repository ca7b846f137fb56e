/*
 * Holds a return code and a list of error Descriptions, bound to the "pluginCommonResponse"
 * element. Plug-ins return it from resource creation and from tenant association and
 * disassociation.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of a plug-in operation: return code (0 success) and error descriptions.
 */
@XmlRootElement(name = "pluginCommonResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginCommonResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so a freshly built response carries no errors until some are added
     * or set.
     */
    private List<Description> errorDescription = new ArrayList<Description>();

    /**
     * Defaults to 0, so a response built with the no-arg constructor reports success.
     */
    private int returnCode;

    public PluginCommonResponse() {
    }

    /**
     * Stores the list as given, not a copy.
     */
    public PluginCommonResponse(int returnCode, List<Description> errorDescription) {
        this.returnCode = returnCode;
        this.errorDescription = errorDescription;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Takes an Integer and unboxes it into the int field, so passing null throws
     * NullPointerException.
     */
    public void setReturnCode(Integer returnCode) {
        this.returnCode = returnCode;
    }

    public List<Description> getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(List<Description> errorDescription) {
        this.errorDescription = errorDescription;
    }
}
