package org.apache.hadoop.hbase.client;

import com.huawei.hadoop.hbase.backup.BackupUtil;
import com.huawei.hadoop.hbase.backup.EndTimeStampPair;
import com.huawei.hadoop.hbase.backup.client.LoadHFiles;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.ClusterMetrics;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MetaTableAccessor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HBase admin helper used by backup and restore
 */
public class HBaseUtil extends HBaseAdmin {

    /**
     * logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(HBaseUtil.class.getName());

    private Configuration conf;

    /**
     * Connection to HBase cluster
     */
    private Connection connection;

    /**
     * ZKW
     */
    private BackupZooKeeperWatcher watcher;

    private int numRetries;

    private LoadHFiles loadHFile;

    /**
     * Constructor
     *
     * @param conf    conf
     * @param watcher backup zookeeper watcher
     * @throws IOException exception
     */
    public HBaseUtil(Configuration conf, BackupZooKeeperWatcher watcher) throws IOException {
        this((ClusterConnection) ConnectionFactory.createConnection(conf), watcher);
    }

    /**
     * Constructor
     *
     * @param conn    connection
     * @param watcher zookeeper watcher
     * @throws IOException exception
     */
    private HBaseUtil(ClusterConnection conn, BackupZooKeeperWatcher watcher) throws IOException {
        super(conn);

        this.connection = conn;
        this.conf = conn.getConfiguration();

        this.watcher = watcher;

        loadHFile = new LoadHFiles(conf, null);

        // Retry count for the master timestamp query, 15 when unset.
        this.numRetries =
                conf.getInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 15);
    }

    /**
     * get values of configuration item
     *
     * @param conf configuration
     * @param name configuration item
     * @param defaultValue value used when the item is not set
     * @param delimiter regex that separates the values
     * @return list values of configuration item
     */
    public static List<String> getValuesWithDelimiter(Configuration conf, String name, String defaultValue,
            String delimiter) {
        String value = conf.get(name, defaultValue);
        // An unset or empty value yields an empty list, never null.
        if (StringUtils.isEmpty(value)) {
            return new ArrayList<>(1);
        }

        // The delimiter is a regular expression, and trailing empty pieces are dropped by split;
        // with "," the value "a, b," gives ["a", "b"].
        String[] values = value.split(delimiter);
        List<String> aList = new ArrayList<>(2);
        for (String v : values) {
            aList.add(v.trim());
        }

        return aList;
    }

    /**
     * list all tables name except for the meta table
     *
     * @return table name without META
     * @throws IOException exception
     */
    private List<String> listTblNamesWithoutMETA() throws IOException {
        // System tables are included so that only meta is dropped below; null descriptors are
        // skipped.
        HTableDescriptor[] htds = listTables((Pattern) null, true);
        if (null == htds) {
            return null;
        }

        List<String> tables = new ArrayList<>(10);

        for (HTableDescriptor htd : htds) {
            if (htd == null || htd.isMetaTable()) {
                continue;
            }

            tables.add(htd.getNameAsString());
        }

        return tables;
    }

    /**
     * list table names which are created by user
     *
     * @return list table name create by user
     * @throws IOException
     */
    public List<String> listTblNamesCreatedByUser() throws IOException {
        return listTblsWithConf(conf, "hbase.huawei.default.created.tbl",
                "hbase:meta,hbase:acl,hbase:namespace,hbase:rsgroup,hbase:quota,hbase:hindex",
                ",");
    }

    /**
     * list table names which are needed for back up
     *
     * @return list table name needed for back up
     * @throws IOException
     */
    public List<String> listTblNamesForBackup() throws IOException {
        // Unlike the user-created list, hbase:acl is not excluded, so the backup list keeps it.
        return listTblsWithConf(conf, "hbase.huawei.backup.exclude.tbl",
                "hbase:meta,hbase:namespace,hbase:rsgroup,hbase:quota,hbase:hindex",
                ",");
    }

    /**
     * get system tables
     *
     * @return system tables
     */
    public List<String> getSystemTbls() {
        return getValuesWithDelimiter(conf, "hbase.huawei.default.created.tbl",
                "hbase:meta,hbase:acl,hbase:namespace,hbase:rsgroup,hbase:quota,hbase:hindex",
                ",");
    }

    /**
     * Read the configuration item listing table names and remove those tables from the names of all
     * existing tables except the meta table
     *
     * @param conf configuration
     * @param name configuration item name
     * @param defaultValue default value of the configuration item
     * @param delimiter each table name separator
     * @return remaining table names
     * @throws IOException
     */
    private List<String> listTblsWithConf(Configuration conf, String name, String defaultValue, String delimiter)
            throws IOException {
        List<String> tables = listTblNamesWithoutMETA();
        if (null == tables) {
            return null;
        }

        List<String> defaultExistTbls = getValuesWithDelimiter(conf, name, defaultValue, delimiter);
        // Removes only exact, trimmed name matches, so entries must be in the "namespace:table"
        // form returned by getNameAsString. A null listing is passed on unchanged.
        tables.removeAll(defaultExistTbls);

        return tables;
    }

    /**
     * load the data of all tables from the given paths
     *
     * @param hfilePathAndtableName maps each data path to the name of the table whose data it holds
     * @throws IOException exception
     */
    public void loadAllTableHFiles(Map<String, String> hfilePathAndtableName) throws IOException {
        if (MapUtils.isEmpty(hfilePathAndtableName)) {
            throw new IOException("The arguments of loadHFile cannot be empty.");
        }

        // Kept alongside the map check above; an empty map already fails there.
        if (CollectionUtils.isEmpty(hfilePathAndtableName.entrySet())) {
            throw new IOException("HFile path and table name map set is empty.");
        }

        LOG.info("Starting to load all tables data.");

        for (Map.Entry<String, String> entry : hfilePathAndtableName.entrySet()) {
            if (null == entry) {
                continue;
            }
            String path = entry.getKey();

            // Only a missing path is logged and skipped; any other IOException stops the loop and
            // leaves later tables unloaded.
            try {
                loadHFiles(path, entry.getValue());
            } catch (FileNotFoundException e) {
                LOG.warn("The data path " + BackupUtil.replaceBlank(path) + " not found, it were loaded.");
            }
        }

        LOG.info("Successfully loaded all data.");
    }

    /**
     * bulk load the data under the given path into the table
     *
     * @param dirPath the source data path
     * @param tableName the source table name
     * @throws IOException exception
     */
    private void loadHFiles(String dirPath, String tableName) throws IOException {
        LOG.info(String.format(Locale.ROOT, "Starting to load the table %s data, the input is %s .", tableName,
                dirPath));
        Path hfofDir = new Path(dirPath);

        // If tgt table existed in the real HBase cluster, go on loadHFile, or leave table not restored.
        TableName hbaseTableName = TableName.valueOf(tableName);
        try (Table table = getConnection().getTable(hbaseTableName);
                Admin admin = getConnection().getAdmin();
                RegionLocator locator = getConnection().getRegionLocator(hbaseTableName)) {
            loadHFile.doBulkLoad(hfofDir, admin, table, locator);
        } catch (IOException ioe) {
            // A failed load rethrows only when the table still exists; a table deleted since
            // backup is skipped with a warning so the rest of the restore goes on.
            if (super.tableExists(hbaseTableName)) {
                // A disabled table is the logged cause, but the load still fails.
                if (super.isTableDisabled(hbaseTableName)) {
                    LOG.error("The table " + tableName + " is disabled.");
                }
                if (ioe instanceof FileNotFoundException) {
                    throw ioe;
                }
                throw new IOException(ioe);
            } else {
                LOG.warn("The table " + BackupUtil.replaceBlank(tableName)
                        + " has been deleted. The restoration does not restore this table.");
            }
        }
    }

    /**
     * create specific table
     *
     * @param htd table descriptor
     * @param rowKeys split keys of the table, may be empty
     * @throws IOException exception
     */
    public void createTable(TableDescriptor htd, List<byte[]> rowKeys) throws IOException {
        if (htd == null) {
            throw new IOException("Failed to create table because HTableDescriptor is null.");
        }

        // create table with one region
        if (null == rowKeys || rowKeys.size() == 0) {
            super.createTable(htd);
            return;
        }

        // create a table with the same split keys
        byte[][] splitRowKeys = new byte[rowKeys.size()][];
        int index = 0;
        for (byte[] row : rowKeys) {
            splitRowKeys[index] = row;
            index++;
        }
        super.createTable(htd, splitRowKeys);
    }

    /**
     * get tables region split info, each split key contains one region
     * info
     *
     * @param tables obtains the split key of the table
     * @return map info
     * @throws IOException io exception
     */
    public Map<String, List<byte[]>> getTablesSplitRowKeys(List<String> tables) throws IOException {
        Map<String, List<byte[]>> tableRegionInfoMap = new HashMap<>(16);

        for (String tableName : tables) {
            // A table named twice maps to one entry, holding the last result.
            tableRegionInfoMap.put(tableName, getTableSplitRowKeys(tableName));
        }
        return tableRegionInfoMap;
    }

    /**
     * get the RegionInfo of the table
     *
     * @param tableName table name
     * @return RegionInfo
     * @throws IOException
     */
    private List<RegionInfo> getTableRegionInfo(String tableName) throws IOException {
        List<Pair<RegionInfo, ServerName>> regionLocations = MetaTableAccessor.getTableRegionsAndLocations(connection,
                TableName.valueOf(tableName));

        if (regionLocations == null) {
            return null;
        }

        List<RegionInfo> list = new ArrayList<>(regionLocations.size());

        for (Pair<RegionInfo, ServerName> regionInfo : regionLocations) {
            list.add(regionInfo.getFirst());
        }

        return list;
    }

    /**
     * query split key of specific table
     *
     * @param tableName table name
     * @return split key set
     * @throws IOException exception
     */
    private List<byte[]> getTableSplitRowKeys(String tableName) throws IOException {
        List<RegionInfo> regionInfos = getTableRegionInfo(tableName);
        List<byte[]> rowKeys = new ArrayList<>(10);

        for (RegionInfo regioninfo : regionInfos) {
            byte[] key = regioninfo.getStartKey();

            // add the start key to result list except empty byte.
            if (Bytes.equals(key, HConstants.EMPTY_BYTE_ARRAY)) {
                continue;
            }
            rowKeys.add(key);
        }

        return rowKeys;
    }

    /**
     * get the cluster end time stamp.
     */
    public EndTimeStampPair getClusterTimeStamp() throws KeeperException, IOException {
        // Both bounds start at their extremes and take the one master timestamp, so max and min
        // end up equal; with a cluster time of 1000, the pair is (1000, 1000).
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        {
            // Retrieve master's timestamp.
            long timestamp = getClusterTimestamp();
            min = Math.min(min, timestamp);
            max = Math.max(max, timestamp);
        }
        // EndTimeStampPair takes max first, then min.
        return new EndTimeStampPair(max, min);
    }

    /**
     * @return whether the current user is a super user
     */
    public boolean isAdminAuthority() throws IOException {
        return isSuperUser();
    }

    /**
     * table validity assurance
     *
     * @param tableName the table wanted to back up
     * @throws IOException exception
     */
    public void checkTableValid(String tableName) throws IOException {
        if (StringUtils.isEmpty(tableName)) {
            throw new IOException("The table name cannot be empty.");
        }

        TableName hbaseTableName = TableName.valueOf(tableName);
        // Existence is checked before the disabled state, since a missing table cannot be queried
        // for it.
        if (!super.tableExists(hbaseTableName)) {
            throw new IOException("The table " + tableName + " does not exist.");
        }

        // not capable with full backup
        if (super.isTableDisabled(hbaseTableName)) {
            throw new IOException("The table " + tableName + " is disabled.");
        }
    }

    /**
     * Retrieve master's timestamp with the immutable HConnection
     */
    private long getClusterTimestamp() throws IOException {
        long timeStamp;
        // The timestamp is read only through a ClusterConnection; any other connection type fails
        // at once.
        if (connection instanceof ClusterConnection) {
            int tries = 0;
            while (true) {
                try {
                    connection.getAdmin().getClusterMetrics(EnumSet.of(ClusterMetrics.Option.MASTER));
                    timeStamp = EnvironmentEdgeManager.currentTime();
                    break;
                } catch (IOException ioe) {
                    tries += 1;
                    // Gives up once tries reaches numRetries - 1, so the default of 15 allows 14
                    // attempts, and a setting of 1 or less fails on the first error. The pause
                    // grows with the attempt count through BackupUtil.getPauseTime.
                    if (tries >= numRetries - 1) {
                        String msg = "Get HMaster timestamp attempt " + tries + " of " + numRetries
                                + " failed; no more retrying.";
                        LOG.error(msg);
                        throw new IOException(msg);
                    } else {
                        LOG.warn("Get HMaster timestamp attempt {} of {} failed; retrying after sleep of {}.",
                                new Object[]{tries, numRetries, BackupUtil.getPauseTime(tries)});
                        try {
                            Thread.sleep(BackupUtil.getPauseTime(tries));
                        } catch (InterruptedException e) {
                            LOG.warn("Thread was interrupted. InterruptedException occurred!");
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Interrupted while retrying to get HMaster timestamp.");
                        }
                    }
                }
            }
            return timeStamp;
        } else {
            throw new IOException("connection is not ClusterConnection");
        }
    }

    public boolean isSuperUser() throws IOException {
        // With HBase security off, every user counts as a super user.
        if (!User.isHBaseSecurityEnabled(this.getConfiguration())) return true;
        // Principals split on '/' and '@', so "hbase/host@REALM" yields "hbase" as its first
        // component, the short name compared with the current user.
        String[] masterComponents = getComponents(conf.get("hbase.master.kerberos.principal"));
        String[] rsComponents = getComponents(conf.get("hbase.regionserver.kerberos.principal"));
        // A principal that is not configured gives an empty array, which fails here rather than
        // granting or denying access.
        if (masterComponents.length == 0 || rsComponents.length == 0) {
            throw new IOException("Unable to obtain the hbase.master.kerberos.principal user, "
                    + "authorization checks for internal operations will not work correctly!");
        }
        List<String> superusers = Lists.newArrayList(masterComponents[0], rsComponents[0]);
        User currentUser = User.getCurrent();
        return superusers.contains(currentUser.getShortName());
    }

    private String[] getComponents(String principalConfig) {
        if (principalConfig == null) return new String[0];
        return principalConfig
                .split("[/@]");
    }

    public boolean isAccessControllerRunning() throws IOException {
        // Opens a separate connection for this check and closes it before returning, leaving the
        // shared connection untouched.
        try (Connection conn = ConnectionFactory.createConnection(this.conf)) {
            return AccessControlClient.isAccessControllerRunning(conn);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Closes the connection this instance was built with, including the one created by the
        // public constructor.
        IOUtils.close(connection);
    }
}
