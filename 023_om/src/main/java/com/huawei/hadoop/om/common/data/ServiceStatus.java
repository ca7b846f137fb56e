package com.huawei.hadoop.om.common.data;

/**
 * * Service Instance status class *
 */
public interface ServiceStatus {

    public int getRetCode();

    public String getErrorDescription();

}
