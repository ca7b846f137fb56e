package com.huawei.bigdata.om.controller.api.common.backup.model;

/**
 * Stand-in for the management platform's task record details (the platform is not rebuilt): the
 * messages a plug-in reports, one a line with its level.
 */
public class RecordDetail {
    private final StringBuilder text = new StringBuilder();

    public void appendError(String message) {
        text.append("ERROR ").append(message).append('\n');
    }

    public void appendWarn(String message) {
        text.append("WARN ").append(message).append('\n');
    }

    public void appendInfo(String message) {
        text.append("INFO ").append(message).append('\n');
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
