/*
 * JAXB model for a cluster, bound by field, with its identity, version, stack and previous-stack
 * details, install flags, user credentials, node list, topology, configuration summary and
 * operational state. Every non-static field is marshalled under its own name unless an XmlElement
 * annotation renames it, as nodeInfos becomes nodes and operationalStatus becomes entityState.
 * Apart from getNodeInfos and toString, the accessors only read or write a single field.
 */
package com.huawei.hadoop.om.model;

import com.huawei.hadoop.om.model.config.ConfigurationsSummary;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cluster")
@XmlAccessorType(XmlAccessType.FIELD)
public class Cluster
{
    /* Cluster properties start */

    private String stack;

    /**
     * A primitive int, so an id that was never set reads as 0.
     */
    private int id;

    private String name;

    private String description;

    private String version;

    private boolean forced;

    private String userName;

    private String passwords;

    private String curStackUpgradeTime;

    private String preStack;

    private String preStackInstallTime;

    private String ObservationDesc;
    
    private String stackModel;

    private boolean startAfterInstall;

    /**
     * Each Node in the list is written as a repeated nodes element.
     */
    @XmlElement(name = "nodes")
    private List<Node> nodeInfos;

    private ClusterTopology topology;

    /* Cluster properties end */

    private ConfigurationsSummary configurations;

    @XmlElement(name = "entityState")
    private EntityState operationalStatus;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<Node> getNodeInfos()
    {
        // A null list gives back a new empty list that is not stored, so anything added to it is
        // lost; only setNodeInfos changes the stored list.
        if (nodeInfos == null)
        {
            return new ArrayList<Node>();
        }
        return nodeInfos;
    }

    public void setNodeInfos(List<Node> nodeInfos)
    {
        this.nodeInfos = nodeInfos;
    }

    public ClusterTopology getTopology()
    {
        return topology;
    }

    public void setTopology(ClusterTopology topology)
    {
        this.topology = topology;
    }

    /**
     * @return the stack
     */
    public String getStack()
    {
        return stack;
    }

    /**
     * @param stack
     *            the stack to set
     */
    public void setStack(String stack)
    {
        this.stack = stack;
    }

    public ConfigurationsSummary getConfigurations()
    {
        return configurations;
    }

    public void setConfigurations(ConfigurationsSummary configurations)
    {
        this.configurations = configurations;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPasswords()
    {
        return passwords;
    }

    public void setPasswords(String passwords)
    {
        this.passwords = passwords;
    }

    @Override
    public String toString()
    {
        // Fields are joined with the platform line separator. nodeInfos is read directly, so a
        // null list prints as "null" rather than as an empty list, and the user name and passwords
        // are left out.
        String newline = System.getProperty("line.separator");
        
        return this.getId() + newline + this.getName() + newline + this.getDescription()
            + newline + this.getVersion() + newline + this.getStack() + newline + this.nodeInfos
            + newline + this.topology + newline + this.ObservationDesc;
    }

    public EntityState getOperationalStatus()
    {
        return operationalStatus;
    }

    public void setOperationalStatus(EntityState operationalStatus)
    {
        this.operationalStatus = operationalStatus;
    }

    public boolean isForced()
    {
        return forced;
    }

    /**
     * Sets the field read by isForced.
     */
    public void setForced(boolean isForced)
    {
        this.forced = isForced;
    }

    public String getCurStackUpgradeTime()
    {
        return curStackUpgradeTime;
    }

    public void setCurStackUpgradeTime(String curStackUpgradeTime)
    {
        this.curStackUpgradeTime = curStackUpgradeTime;
    }

    public String getPreStack()
    {
        return preStack;
    }

    public void setPreStack(String preStack)
    {
        this.preStack = preStack;
    }

    public String getPreStackInstallTime()
    {
        return preStackInstallTime;
    }

    public void setPreStackInstallTime(String preStackInstallTime)
    {
        this.preStackInstallTime = preStackInstallTime;
    }

    public String getObservationDesc()
    {
        return ObservationDesc;
    }

    public void setObservationDesc(String observationDesc)
    {
        this.ObservationDesc = observationDesc;
    }

    public String getStackModel()
    {
        return stackModel;
    }

    public void setStackModel(String stackModel)
    {
        this.stackModel = stackModel;
    }

    /**
     * The boolean is read through a get-prefixed accessor, not an is-prefixed one; under field
     * access this does not affect the XML.
     */
    public boolean getStartAfterInstall()
    {
        return startAfterInstall;
    }

    public void setStartAfterInstall(boolean startAfterInstall)
    {
        this.startAfterInstall = startAfterInstall;
    }

}
