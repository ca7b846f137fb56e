/*
 * Groups one metric's id and name, its unit, a shield-alarm string and one nested
 * BaselineTemplateBean, bound by field under a baselineDataBean root. All fields start as null,
 * and with no constructor declared the implicit no-argument one serves JAXB. The template is held
 * as a reference to another bean, so it is marshalled as a nested element and shared with any
 * other holder of that object.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "baselineDataBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class BaselineDataBean {

    private String metricID = null;
    
    private String metricName = null;
    
    private BaselineTemplateBean template = null;
    
    private String unit = null;
    
    private String shieldAlarm = null;
    
    public String getMetricID() {
        return metricID;
    }
    
    public void setMetricID(String metricID) {
        this.metricID = metricID;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }
    
    public BaselineTemplateBean getTemplate() {
        return template;
    }
    
    public void setTemplate(BaselineTemplateBean template) {
    	this.template = template;
	}

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getShieldAlarm() {
        return shieldAlarm;
    }

    public void setShieldAlarm(String shieldAlarm) {
        this.shieldAlarm = shieldAlarm;
    }

    @Override
    public String toString() {
        // The single template is printed under the label templateList, through
        // BaselineTemplateBean's own toString.
        return "BaselineDataBean [metricID=" + metricID + ", metricName=" + metricName + ", templateList=" + template
                + ", unit=" + unit + ", shieldAlarm=" + shieldAlarm + "]";
    }
}
