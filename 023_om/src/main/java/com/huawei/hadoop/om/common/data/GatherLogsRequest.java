/*
 * Carries a log gathering request of four strings (hosts, services, starttime and endtime) that
 * JAXB maps to elements of the same names; the accessors store values as given, without parsing.
 */
package com.huawei.hadoop.om.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GatherLogsRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class GatherLogsRequest {
    /**
     * Each field defaults to an empty string rather than null, so an unset field still yields an
     * empty element, and getters return non-null unless a setter was given null.
     */
    @XmlElement(name = "hosts")
    private String hosts = "";
    @XmlElement(name = "services")
    private String services = "";
    @XmlElement(name = "starttime")
    private String starttime = "";
    @XmlElement(name = "endtime")
    private String endtime = "";

    public String getHosts() {
        return hosts;
    }

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

}
