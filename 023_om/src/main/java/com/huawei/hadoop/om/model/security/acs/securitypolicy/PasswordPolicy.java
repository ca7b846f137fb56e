package com.huawei.hadoop.om.model.security.acs.securitypolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PasswordPolicy
 * which include password policy parameters
 *
 */
@XmlRootElement(name = "password-policy")

@XmlAccessorType(XmlAccessType.FIELD)
public class PasswordPolicy {
    /**
     * Every policy field defaults to this single space rather than null or empty, so an unset
     * field is still written out, where a null field would be left out of the XML.
     */
    protected static final String SPACE = " ";
    /**
     * Used only as the default for pwdPromptDays, stored as the string "7"; the other fields have
     * no numeric default.
     */
    public static final int DEFAULT_PROMPT_DAYS = 7;
    /* Password max life time, in day */
    private String maxLife = SPACE;
    
    /* Password min life time, in day */
    private String minLife = SPACE;
    
    /* Password history display length */
    private String history = SPACE;
    
    /* Locked password max times */
    private String maxFailure = SPACE;
    
    /* The interval of failing to make count */
    private String failureCountInterval = SPACE;
    
    /* Locked time, in min */
    private String lockoutDuration = SPACE;
    
    /* Password min length */
    private String minLength = SPACE;
    
    /* Password's min kinds type, according to upper,lower,numeric,special */
    private String minClasses = SPACE;
    
    /** Password expired prompt days,in day, Defaults to 7 */
    private String pwdPromptDays = String.valueOf(DEFAULT_PROMPT_DAYS);
    
    /**
     * Keeps the space and "7" defaults; JAXB needs a no-argument constructor to build the object
     * when unmarshalling.
     */
    public PasswordPolicy(){
    }

    /**
     * @param maxLife
     * @param minLife
     * @param history
     * @param maxFailure
     * @param failureCountInterval The interval of failing to make count
     * @param lockoutDuration
     * @param minLength
     * @param minClasses
     * @param pwdPromptDays Password expired prompt days
     */
    public PasswordPolicy(String maxLife,
            String minLife,
            String history,
            String maxFailure,
            String failureCountInterval,
            String lockoutDuration,
            String minLength,
            String minClasses,
            String pwdPromptDays) {
        // Values are stored as given, with no parsing or range checks, so numbers stay strings and
        // a null argument replaces the space default.
        super();
        this.maxLife = maxLife;
        this.minLife = minLife;
        this.history = history;
        this.maxFailure = maxFailure;
        this.failureCountInterval = failureCountInterval;
        this.lockoutDuration = lockoutDuration;
        this.minLength = minLength;
        this.minClasses = minClasses;
        this.pwdPromptDays = pwdPromptDays;
    }

    /**
     * @return the maxLife
     */
    public String getMaxLife() {
        return maxLife;
    }

    /**
     * @param maxLife the maxLife to set
     */
    public void setMaxLife(String maxLife) {
        this.maxLife = maxLife;
    }

    /**
     * @return the minLife
     */
    public String getMinLife() {
        return minLife;
    }

    /**
     * @param minLife the minLife to set
     */
    public void setMinLife(String minLife) {
        this.minLife = minLife;
    }

    /**
     * @return the history
     */
    public String getHistory() {
        return history;
    }

    /**
     * @param history the history to set
     */
    public void setHistory(String history) {
        this.history = history;
    }

    /**
     * @return the maxFailure
     */
    public String getMaxFailure() {
        return maxFailure;
    }

    /**
     * @param maxFailure the maxFailure to set
     */
    public void setMaxFailure(String maxFailure) {
        this.maxFailure = maxFailure;
    }

    /**
     * @return the failureCountInterval
     */
    public String getFailureCountInterval() {
        return failureCountInterval;
    }

    /**
     * @param failureCountInterval the failureCountInterval to set
     */
    public void setFailureCountInterval(String failureCountInterval) {
        this.failureCountInterval = failureCountInterval;
    }

    /**
     * @return the lockoutDuration
     */
    public String getLockoutDuration() {
        return lockoutDuration;
    }

    /**
     * @param lockoutDuration the lockoutDuration to set
     */
    public void setLockoutDuration(String lockoutDuration) {
        this.lockoutDuration = lockoutDuration;
    }

    /**
     * @return the minLength
     */
    public String getMinLength() {
        return minLength;
    }

    /**
     * @param minLength the minLength to set
     */
    public void setMinLength(String minLength) {
        this.minLength = minLength;
    }

    /**
     * @return the minClasses
     */
    public String getMinClasses() {
        return minClasses;
    }

    /**
     * @param minClasses the minClasses to set
     */
    public void setMinClasses(String minClasses) {
        this.minClasses = minClasses;
    }

    /**
     * @return the pwdPromptDays
     */
    public String getPwdPromptDays() {
        // Returns whatever string was last set, which may be null; it is "7" only while the
        // default is kept.
        return pwdPromptDays;
    }

    /**
     * @param pwdPromptDays the pwdPromptDays to set
     */
    public void setPwdPromptDays(String pwdPromptDays) {
        this.pwdPromptDays = pwdPromptDays;
    }
    
    
}
