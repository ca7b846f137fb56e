/*
 * Plain holder for an HTTP reply's status code and body text; a fresh instance holds 0 and null
 * until the setters run.
 */
package com.huawei.hadoop.hbase.metric.model;

/**
 * http应答的model类：状态码和应答内容
 *
 */
public class ResponseModel {

  private int statusCode;

  private String content;

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
