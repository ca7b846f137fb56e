package com.huawei.hadoop.om.model.tenant.ssp;

import java.io.Serializable;

/**
 * The &lt;code>SspAllocationConfigDefinition&lt;/code> is role's configuration.
 * It includes the configuration's name, value, unit, type and approximation.
 * 
 */
public class SspAllocationConfigDefinition implements Serializable {
    /**
     * Plain serializable bean without JAXB annotations; every text field starts as an empty string
     * and approximate starts as false.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The name of SSP allocation configuration
     */
    private String name = "";

    /**
     * The value of SSP allocation configuration
     */
    private String value = "";

    /**
     * conversion coefficient of SSP allocation configuration
     */
    private String vConf = "";

    /**
     * value type of SSP allocation configuration
     */
    private String vType = "";

    /**
     * unit of SSP allocation configuration
     */
    private String vUnit = "";

    /**
     * approximation of SSP allocation configuration
     */
    private boolean approximate = false;

    /**
     * the method to get the configuration's name.
     * 
     * @return the configuration's name
     */
    public String getName() {
        return name;
    }

    /**
     * the method to set this object's name.
     * 
     * @param name
     *            the configuration's name
     */
    public void setName(final String name) {
        // Setters store null as given, so the empty-string defaults only hold until a setter is
        // called.
        this.name = name;
    }

    /**
     * the method to get this object's value.
     * 
     * @return the configuration's value
     */
    public String getValue() {
        return value;
    }

    /**
     * the method to set this object's value.
     * 
     * @param value
     *            the configuration's value
     */
    public void setValue(final String value) {
        this.value = value;
    }

    /**
     * the method to get this object's coefficient.
     * 
     * @return the configuration's coefficient
     */
    public String getvConf() {
        // vConf, vType and vUnit are kept as raw strings; nothing here parses or checks them, so
        // callers convert them. Keep the lower-case v in the accessor names: getVConf would make
        // bean tools see a property named VConf instead of vConf.
        return vConf;
    }

    /**
     * the method to set this object's coefficient.
     * 
     * @param vConf
     *            the configuration's coefficient
     */
    public void setvConf(final String vConf) {
        this.vConf = vConf;
    }

    /**
     * the method to get this object's type.
     * 
     * @return the configuration's type
     */
    public String getvType() {
        return vType;
    }

    /**
     * the method to set this object's type.
     * 
     * @param vType
     *            the configuration's type
     */
    public void setvType(final String vType) {
        this.vType = vType;
    }

    /**
     * the method to get this object's unit.
     * 
     * @return the configuration's unit.
     */
    public String getvUnit() {
        return vUnit;
    }

    /**
     * the method to set this object's unit.
     * 
     * @param vUnit
     *            the configuration's unit
     */
    public void setvUnit(final String vUnit) {
        this.vUnit = vUnit;
    }

    /**
     * the method to get this object's approximation.
     * 
     * @return the configuration's approximation.
     */
    public boolean isApproximate() {
        return approximate;
    }

    /**
     * the method to set this object's approximation.
     * 
     * @param approximate
     *            the cofiguration's approximation
     */
    public void setApproximate(final boolean approximate) {
        // The only non-string setting; it stays false unless set.
        this.approximate = approximate;
    }

}
