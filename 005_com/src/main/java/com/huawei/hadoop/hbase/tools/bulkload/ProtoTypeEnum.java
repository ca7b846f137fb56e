package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Column types of the import XML and the proto scalar type each is written as.
 */
public enum ProtoTypeEnum {
    SHORT("int32"), INT("int32"), LONG("int64"), FLOAT("float"), DOUBLE("double"), BOOLEAN("bool"), STRING("string");

    private final String val;

    ProtoTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
