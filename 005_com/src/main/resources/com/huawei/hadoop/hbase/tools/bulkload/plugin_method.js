{
    "EL" : {
        "custom" : ["com.huawei.hadoop.hbase.tools.common.expression.Reverse"]
    }
}
