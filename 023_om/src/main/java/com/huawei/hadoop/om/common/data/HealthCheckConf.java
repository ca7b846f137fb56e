/*
 * Holds the schedule settings for periodic health checks, marshalled by JAXB through field access,
 * and validates them in isvalidValue. The fields start with defaults that pass validation, except
 * maxFileNum, which starts at 0. Setters store any value, and nothing is checked until
 * isvalidValue is called.
 */
package com.huawei.hadoop.om.common.data;

import com.huawei.hadoop.om.common.utils.ValidateUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "HealthCheckConf")
@XmlAccessorType(XmlAccessType.FIELD)
public class HealthCheckConf {
    /**
     * Static, so JAXB does not bind it as a field.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HealthCheckConf.class);
    private String checkSwitch = "OFF";
    private String checkInterval = "Daily";
    private String checkStartTimeDaily = "01:00";
    private String checkStartTimeWeekly = "01:00";
    private String checkStartTimeMonthly = "01:00";
    private int checkStartWeek = 1;
    private int checkStartDay = 1;
    /**
     * The default of 0 is outside the 1 to 100 range that isvalidValue accepts, so an unchanged
     * instance fails validation.
     */
    private int maxFileNum = 0;

    public String getCheckSwitch() {
        return checkSwitch;
    }

    public void setCheckSwitch(String checkSwitch) {
        this.checkSwitch = checkSwitch;
    }

    public String getCheckInterval() {
        return checkInterval;
    }

    public void setCheckInterval(String checkInterval) {
        this.checkInterval = checkInterval;
    }

    public String getCheckStartTimeDaily() {
        return checkStartTimeDaily;
    }

    public void setCheckStartTimeDaily(String checkStartTimeDaily) {
        this.checkStartTimeDaily = checkStartTimeDaily;
    }

    public String getCheckStartTimeWeekly() {
        return checkStartTimeWeekly;
    }

    public void setCheckStartTimeWeekly(String checkStartTimeWeekly) {
        this.checkStartTimeWeekly = checkStartTimeWeekly;
    }

    public String getCheckStartTimeMonthly() {
        return checkStartTimeMonthly;
    }

    public void setCheckStartTimeMonthly(String checkStartTimeMonthly) {
        this.checkStartTimeMonthly = checkStartTimeMonthly;
    }

    public int getCheckStartWeek() {
        return checkStartWeek;
    }

    public void setCheckStartWeek(int checkStartWeek) {
        this.checkStartWeek = checkStartWeek;
    }

    public int getCheckStartDay() {
        return checkStartDay;
    }

    public void setCheckStartDay(int checkStartDay) {
        this.checkStartDay = checkStartDay;
    }

    public int getMaxFileNum() {
        return maxFileNum;
    }

    public void setMaxFileNum(int maxFileNum) {
        this.maxFileNum = maxFileNum;
    }

    @Override
    public String toString() {
        // maxFileNum is printed under the label maxFileCnt, so search log output for that name.
        return new StringBuilder("HealthCheckConf [checkSwitch=").append(checkSwitch)
                .append(", checkInterval=").append(checkInterval).append(", checkStartTimeDaily=")
                .append(checkStartTimeDaily).append(", checkStartTimeWeekly=").append(checkStartTimeWeekly)
                .append(", checkStartTimeMonthly=").append(checkStartTimeMonthly)
                .append(", checkStartWeek=").append(checkStartWeek)
                .append(", checkStartDay=").append(checkStartDay)
                .append(", maxFileCnt=").append(maxFileNum).append("]").toString();
    }

    /**
     * Walks the fields in a fixed order and returns true only when every rule holds. Each failing
     * check logs one error and returns false at once, so only the first problem is reported.
     */
    public boolean isvalidValue() {
        // All three start times are checked whatever checkInterval is: ValidateUtil.isEmpty must
        // not flag them, and each must parse as HH:mm, so an unused time still has to be valid.
        if (ValidateUtil.isEmpty(checkStartTimeWeekly, checkStartTimeDaily, checkStartTimeMonthly)) {
            LOG.error("checkstartTimeWeekly or checkStartTimeDaily,checkStartTimeMonthly is null.");
            return false;
        } else if (!(ValidateUtil.isValidDate("HH:mm", checkStartTimeWeekly) &&
                ValidateUtil.isValidDate("HH:mm", checkStartTimeMonthly) &&
                ValidateUtil.isValidDate("HH:mm", checkStartTimeDaily))) {
            LOG.error("checkstartTimeWeekly or checkStartTimeDaily,checkStartTimeMonthly is invalid date.");
            return false;
        }

        // Exact, case-sensitive match: only ON or OFF pass, so on or null is rejected.
        if (!("ON".equals(checkSwitch) || "OFF".equals(checkSwitch))) {
            LOG.error("checkSwitch is invalid.");
            return false;
        }

        // Only Daily, Weekly or Monthly pass, with that capitalization; daily fails.
        if (!("Daily".equals(checkInterval) || "Weekly".equals(checkInterval) ||
                "Monthly".equals(checkInterval))) {
            LOG.error("checkInterval is invalid.");
            return false;
        }

        // Accepts 0 through 6 inclusive, so the default of 1 passes and 7 fails.
        if (!(checkStartWeek >= 0 && checkStartWeek <= 6)) {
            LOG.error("checkStartWeek is invalid.");
            return false;
        }
        
        // Accepts 1 through 28 inclusive, so 0 and 29 are rejected.
        if (!(checkStartDay > 0 && checkStartDay <= 28)) {
            LOG.error("checkStartDay is invalid.");
            return false;
        }

        // Accepts 1 through 100 inclusive; the default of 0 lands here and fails.
        if (!(maxFileNum > 0 && maxFileNum <= 100)) {
            LOG.error("maxFileNum is invalid.");
            return false;
        }

        return true;
    }
}
