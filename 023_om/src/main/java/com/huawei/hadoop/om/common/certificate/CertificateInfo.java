package com.huawei.hadoop.om.common.certificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CertificateInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateInfo {

  /**
   * certificate file state according to detect results
   */
  private enum CertState{
    /**
     * stateCode is the number getState reports, 0, 1 or 2, in declaration order.
     */
    NORAML(0),
    EXPIRING(1),
    EXPIRED(2);

    private final int stateCode;

    CertState(int stateCode) {
      this.stateCode = stateCode;
    }

    private int getStateCode() {
      return this.stateCode;
    }
  }
  /**
   * state stays null until setState is called. Until then getState throws NullPointerException and
   * isExpired returns false.
   */
  private CertState state;
  /**
   * The three times are kept as the strings given. This class never parses or compares them.
   */
  private String startTime;
  private String endTime;

  private String curTime;

  /**
   * Set CertificateInfo's startTime.
   *
   * @param startTime certificate's start time
   */
  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  /**
   * Get CertificateInfo's startTime.
   *
   * @return CertificateInfo's startTime
   */
  public String getStartTime() {
    return this.startTime;
  }

  /**
   * Set CertificateInfo's endTime.
   *
   * @param endTime certificate's endTime
   */
  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  /**
   * Get CertificateInfo's endTime.
   *
   * @return CertificateInfo's endTime
   */
  public String getEndTime() {
    return this.endTime;
  }

  /**
   * Set CertificateInfo's currentTime.
   *
   * @param curTime current time
   */
  public void setCurTime(String curTime) {
    this.curTime = curTime;
  }

  /**
   * Get CertificateInfo's curTime.
   *
   * @return CertificateInfo's curTime
   */
  public String getCurTime() {
    return this.curTime;
  }

  /**
   * Set CertificateInfo's state.
   * code description:
   *  normal: 0
   *  expiring: 1
   *  expired: 2
   * @param state certificate state
   */
  public void setState(CertState state) {
    this.state = state;
  }

  /**
   * Fetch CertificateInfo's state.
   * code description:
   *  normal: 0
   *  expiring: 1
   *  expired: 2
   */
  public int getState() {
    return this.state.getStateCode();
  }

  /**
   * get certificate state
   * @return true if certificate expired, otherwise false
   */
  public boolean isExpired(){
    return CertState.EXPIRED.equals(this.state);
  }
}
