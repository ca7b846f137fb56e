package com.huawei.bigdata.om.controller.api.common.backup.model;

/**
 * Stand-in for the management platform's recovery item (the platform is not rebuilt): a backed up
 * data item and the namespace to recover it into.
 */
public class RecoveryDataPair {
    private final String sourceData;
    private final String targetNamespace;

    public RecoveryDataPair(String sourceData, String targetNamespace) {
        this.sourceData = sourceData;
        this.targetNamespace = targetNamespace;
    }

    public String getSourceData() {
        return sourceData;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }
}
