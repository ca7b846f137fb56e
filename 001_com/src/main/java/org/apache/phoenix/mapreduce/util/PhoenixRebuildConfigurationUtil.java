/*
 * Wraps PhoenixConfigurationUtil so one job can carry settings for several output tables. Select
 * columns, upsert columns and upsert statements are stored under keys ending in the table name,
 * and everything else goes to the single Phoenix keys. The upsert getters fill the configuration
 * lazily: the first call for a table may open a Phoenix connection, and later calls for it read
 * what was stored.
 */
package org.apache.phoenix.mapreduce.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;
import org.apache.phoenix.mapreduce.ImportPreUpsertKeyValueProcessor;
import org.apache.phoenix.util.ColumnInfo;
import org.apache.phoenix.util.PhoenixRuntime;
import org.apache.phoenix.util.QueryUtil;

/**
 * PhoenixConfigurationUtil for a rebuild of several indexes in one job: the select and upsert
 * columns are kept per table (suffix ".<table>"), the rest is handed on to PhoenixConfigurationUtil.
 */
public final class PhoenixRebuildConfigurationUtil {
    /**
     * With the table suffix, e.g. table S.T gives the key phoenix.rebuild.select.columns.S.T.
     */
    public static final String SELECT_COLUMNS = "phoenix.rebuild.select.columns";

    public static final String UPSERT_COLUMNS = "phoenix.rebuild.upsert.columns";

    /**
     * Per-table cache of the generated upsert statement, filled by getUpsertStatement.
     */
    public static final String UPSERT_STATEMENT = "phoenix.rebuild.upsert.stmt";

    /**
     * How the input is read: a whole table or a query.
     */
    public enum SchemaType {
        TABLE,
        QUERY
    }

    private PhoenixRebuildConfigurationUtil() {
    }

    public static void setInputTableName(Configuration conf, String tableName) {
        PhoenixConfigurationUtil.setInputTableName(conf, tableName);
    }

    public static void setInputTableConditions(Configuration conf, String conditions) {
        PhoenixConfigurationUtil.setInputTableConditions(conf, conditions);
    }

    public static void setSelectColumnNames(Configuration conf, String tableName, String[] columns) {
        conf.setStrings(SELECT_COLUMNS + "." + tableName, columns);
        // Also written to the single Phoenix key, so Phoenix's own input code sees the same
        // columns; there the last table set wins.
        PhoenixConfigurationUtil.setSelectColumnNames(conf, columns);
    }

    public static void setInputQuery(Configuration conf, String inputQuery) {
        PhoenixConfigurationUtil.setInputQuery(conf, inputQuery);
    }

    public static void setSchemaType(Configuration conf, SchemaType schemaType) {
        // Mapped by constant name, so both enums must keep the same names or valueOf throws
        // IllegalArgumentException.
        PhoenixConfigurationUtil.setSchemaType(conf, PhoenixConfigurationUtil.SchemaType.valueOf(schemaType.name()));
    }

    public static void setInputClass(Configuration conf, Class<? extends DBWritable> inputClass) {
        PhoenixConfigurationUtil.setInputClass(conf, inputClass);
    }

    public static void setSnapshotNameKey(Configuration conf, String snapshotName) {
        PhoenixConfigurationUtil.setSnapshotNameKey(conf, snapshotName);
    }

    public static void setRestoreDirKey(Configuration conf, String restoreDir) {
        PhoenixConfigurationUtil.setRestoreDirKey(conf, restoreDir);
    }

    /**
     * The quorum for the input side; setOutputCluster below sets the output side.
     */
    public static void setInputCluster(Configuration conf, String quorum) {
        PhoenixConfigurationUtil.setInputCluster(conf, quorum);
    }

    public static void setOutputTableName(Configuration conf, String tableName) {
        PhoenixConfigurationUtil.setOutputTableName(conf, tableName);
    }

    public static void setUpsertColumnNames(Configuration conf, String tableName, String[] columns) {
        // Kept per table only; nothing is passed to PhoenixConfigurationUtil here.
        conf.setStrings(UPSERT_COLUMNS + "." + tableName, columns);
    }

    public static void setOutputCluster(Configuration conf, String quorum) {
        PhoenixConfigurationUtil.setOutputCluster(conf, quorum);
    }

    public static ImportPreUpsertKeyValueProcessor loadPreUpsertProcessor(Configuration conf) {
        return PhoenixConfigurationUtil.loadPreUpsertProcessor(conf);
    }

    public static String getPhysicalTableName(Configuration conf) {
        return PhoenixConfigurationUtil.getPhysicalTableName(conf);
    }

    /**
     * The upsert columns of one index table, worked out once from its Phoenix metadata (all its
     * columns when none were set) and kept in the configuration.
     */
    public static List<ColumnInfo> getUpsertColumnMetadataList(Configuration conf, String tableName)
            throws SQLException {
        // Reuses what an earlier call stored for this table; an empty list is treated as nothing
        // stored yet.
        List<ColumnInfo> columnInfos = ColumnInfoToStringEncoderDecoder2.decode(conf, tableName);
        if (!columnInfos.isEmpty()) {
            return columnInfos;
        }
        String[] columns = conf.getStrings(UPSERT_COLUMNS + "." + tableName);
        try (Connection connection = ConnectionUtil.getOutputConnection(conf, new Properties())) {
            // A null column list is passed on when no upsert columns were set for this table.
            columnInfos = PhoenixRuntime.generateColumnInfo(connection, tableName,
                    columns == null ? null : Arrays.asList(columns));
        }
        // Stored back so later calls with this configuration skip the connection.
        ColumnInfoToStringEncoderDecoder2.encode(conf, tableName, columnInfos);
        return columnInfos;
    }

    public static String getUpsertStatement(Configuration conf, String tableName) throws SQLException {
        // Cached per table; on a miss the statement is built from the column list, which may
        // itself need the lookup above.
        String upsert = conf.get(UPSERT_STATEMENT + "." + tableName);
        if (upsert == null) {
            upsert = QueryUtil.constructUpsertStatement(tableName, getUpsertColumnMetadataList(conf, tableName));
            conf.set(UPSERT_STATEMENT + "." + tableName, upsert);
        }
        return upsert;
    }
}
