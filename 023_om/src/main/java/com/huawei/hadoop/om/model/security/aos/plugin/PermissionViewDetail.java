package com.huawei.hadoop.om.model.security.aos.plugin;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How a permission is shown: whether it can be changed and whether it comes from a deeper level.
 */
@XmlRootElement(name = "permissionViewDetail")
@XmlAccessorType(XmlAccessType.FIELD)
public class PermissionViewDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean alterable;

    private boolean deepPerm;

    public boolean isAlterable() {
        return alterable;
    }

    public void setAlterable(boolean alterable) {
        this.alterable = alterable;
    }

    public boolean isDeepPerm() {
        return deepPerm;
    }

    public void setDeepPerm(boolean deepPerm) {
        this.deepPerm = deepPerm;
    }
}
