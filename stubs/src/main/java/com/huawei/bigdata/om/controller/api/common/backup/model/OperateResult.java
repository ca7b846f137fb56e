package com.huawei.bigdata.om.controller.api.common.backup.model;

/**
 * Stand-in for the management platform's operation result bean (the platform is not rebuilt).
 */
public class OperateResult {
    public enum ResultCode {
        SUCCESS, FAILURE, RUNNING
    }

    private ResultCode errorCode = ResultCode.SUCCESS;
    private String detailInfo;
    private String result;
    private String packageName;

    public OperateResult() {
    }

    public OperateResult(ResultCode errorCode, String detailInfo) {
        this.errorCode = errorCode;
        this.detailInfo = detailInfo;
    }

    public ResultCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ResultCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(String detailInfo) {
        this.detailInfo = detailInfo;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return errorCode + (detailInfo == null ? "" : ": " + detailInfo) + (result == null ? "" : " [" + result + "]");
    }
}
