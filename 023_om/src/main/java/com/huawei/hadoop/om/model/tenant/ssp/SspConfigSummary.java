package com.huawei.hadoop.om.model.tenant.ssp;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The &lt;code>SspConfigSummary&lt;/code> holds several SSP configuration and
 * whether the component need to be rebooted or not.
 * 
 */
@XmlRootElement(name = "ssp-config-summary")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspConfigSummary implements Serializable {
    /**
     * Combines the coarse and allocation summaries with a restart flag. Both summaries start as
     * empty objects, so their getters return non-null until a setter stores null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Whether the affected component needs to be rebooted
     */
    private boolean restartAffectedComponents;

    /**
     * The coarse configuration summary
     */
    private SspCoarseConfigSummary coarseConfigSummary = new SspCoarseConfigSummary();

    /**
     * The allocation configuration summary
     */
    private SspAllocationConfigSummary allocationConfigSummary = new SspAllocationConfigSummary();

    /**
     * Get the coarse configuration summary
     * 
     * @return the coarse configuration summary
     */
    public SspCoarseConfigSummary getCoarseConfigSummary() {
        return coarseConfigSummary;
    }

    /**
     * Set the coarse configuration summary
     * 
     * @param coarseConfigSummary
     *            the coarse configuration summary
     */
    public void setCoarseConfigSummary(
            SspCoarseConfigSummary coarseConfigSummary) {
        // Accepts null, which replaces the empty default summary.
        this.coarseConfigSummary = coarseConfigSummary;
    }

    /**
     * Get the allocation configuration summary
     * 
     * @return the allocation configuration summary
     */
    public SspAllocationConfigSummary getAllocationConfigSummary() {
        return allocationConfigSummary;
    }

    /**
     * Set the allocation configuration summary
     * 
     * @param allocationConfigSummary
     *            the allocation configuration summary
     */
    public void setAllocationConfigSummary(
            SspAllocationConfigSummary allocationConfigSummary) {
        this.allocationConfigSummary = allocationConfigSummary;
    }

    /**
     * Get whether the affected component need to be rebooted or not
     * 
     * @return restart affected components flag
     */
    public boolean isRestartAffectedComponents() {
        // False by default, including when the XML omits the element.
        return restartAffectedComponents;
    }

    /**
     * Set whether the affected component need to be rebooted or not
     * 
     * @param restartAffectedComponents
     *            restart affected components flag
     */
    public void setRestartAffectedComponents(boolean restartAffectedComponents) {
        this.restartAffectedComponents = restartAffectedComponents;
    }

}
