/*
 * Holds one listing of health check history report files, with a total count and a page count, for
 * JAXB to marshal by field; callers set all values and nothing here computes them.
 */
package com.huawei.hadoop.om.common.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetHealthCheckHistoryReportListResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetHealthCheckHistoryReportListResponse {
    /**
     * total and totalPages default to 0, matching the empty reportsList, so an untouched response
     * describes no reports.
     */
    private int total = 0;
    private int totalPages = 0;

    List<HealthCheckHistoryReportFile> reportsList = new ArrayList<>();

    /**
     * JAXB needs a no-argument constructor to build instances when unmarshalling.
     */
    public GetHealthCheckHistoryReportListResponse() {
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public List<HealthCheckHistoryReportFile> getReportsList() {
        return reportsList;
    }

    public void setReportsList(List<HealthCheckHistoryReportFile> reportsList) {
        this.reportsList = reportsList;
    }

    @Override
    public String toString() {
        // Prints both counts, then the list through its own toString, so each report file appears
        // as its class formats itself.
        return new StringBuilder("HealthCheckHistoryReportFile [total=").append(total)
                .append(", totalPages=").append(totalPages).append(", reportsList=")
                .append(reportsList.toString()).append("]").toString();
    }
}
