package com.huawei.hadoop.hbase.backup.client;

import com.google.common.collect.Lists;
import com.huawei.hadoop.hbase.backup.BackupUtil;
import com.huawei.hadoop.hbase.backup.EndTimeStampPair;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.index.client.IndexAdmin;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.AdminProtos;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.zookeeper.KeeperException;

/**
 * HBase operation utility class
 * 
 */
public class HBaseUtil extends IndexAdmin
{
    
    private final Log LOG = LogFactory.getLog(this.getClass().getName());
    private Configuration conf;
    private HConnection connection;
    private BackupZooKeeperWatcher watcher;
    private int numRetries;
    private LoadHFiles loadHFile;

    /**
     * @param conf
     * @param watcher
     */
    public HBaseUtil(Configuration conf, BackupZooKeeperWatcher watcher)
        throws IOException
    {
        // IndexAdmin is built first from the same configuration; the listing, existence, disabled
        // and create calls below all go through it.
        super(conf);
        this.connection = HConnectionManager.getConnection(conf);
        this.conf = conf;
        this.watcher = watcher;
        this.loadHFile = new LoadHFiles(conf, null);
        // Falls back to 31 when the client retry key is unset.
        this.numRetries =
            conf.getInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 31);
    }

    /**
     * Get all the table name without META table
     * 
     * @return
     * @throws IOException
     */
    private List<String> listTblNamesWithoutMETA()
        throws IOException
    {
        // List all the tables
        HTableDescriptor[] HTDS = super.listTables();
        // A null listing is passed on as null rather than as an empty list.
        if (null == HTDS)
        {
            return null;
        }
        List<String> tables = new ArrayList<String>(10);
        for (HTableDescriptor htd : HTDS)
        {
            // Null descriptors are skipped, so the result may be shorter than the listing.
            if (htd != null)
            {
                tables.add(htd.getNameAsString());
            }
        }
        return tables;
    }

    /**
     * List the tables excluding those named by the
     * hbase.huawei.default.created.tbl in hbase-site.xml
     * 
     * @return
     * @throws IOException
     */
    public List<String> listTblNamesCreatedByUser()
        throws IOException
    {
        // With the key unset, HBASE_SYSTEM and _acl_ are excluded. getSystemTbls reads the same
        // key and default, so both methods agree on which tables count as system tables.
        return listTblsWithConf(conf, "hbase.huawei.default.created.tbl",
            "HBASE_SYSTEM,_acl_", ",");
    }

    /**
     * List the tables excluding those named by the
     * hbase.huawei.backup.exclude.tbl in hbase-site.xml
     * 
     * @return
     * @throws IOException
     */
    public List<String> listTblNamesForBackup()
        throws IOException
    {
        // This key is separate from the one above, and its default excludes only HBASE_SYSTEM, so
        // _acl_ is backed up unless configured otherwise.
        return listTblsWithConf(conf, "hbase.huawei.backup.exclude.tbl",
            "HBASE_SYSTEM", ",");
    }

    /**
     * Get the system tables names
     * 
     * @return
     */
    public List<String> getSystemTbls()
    {
        return getValuesWithDelimiter(conf, "hbase.huawei.default.created.tbl",
            "HBASE_SYSTEM,_acl_", ",");
    }

    /**
     * Returns null when the table listing is null. Excluded names must match table names exactly
     * after trimming, and removeAll drops every occurrence.
     */
    private List<String> listTblsWithConf(Configuration conf, String name,
        String defaultValue, String regex)
        throws IOException
    {
        // List all the tables excluding META table
        List<String> tables = listTblNamesWithoutMETA();
        if (null == tables)
        {
            return null;
        }
        // List the default tables created by HBase
        List<String> defaultExistTbls =
            getValuesWithDelimiter(conf, name, defaultValue, regex);
        // Remove the default tables from the all tables
        tables.removeAll(defaultExistTbls);
        return tables;
    }

    /**
     * Get the values by the delimiter.
     * 
     * @param conf
     * @param name the key name in Configuration
     * @param defaultValue
     * @param regex the delimiter string
     * @return the value split by @regex or the default value
     */
    public static List<String> getValuesWithDelimiter(Configuration conf,
        String name, String defaultValue, String regex)
    {
        // regex is a regular expression for String.split, so a delimiter such as '.' or '|' must
        // be escaped. "HBASE_SYSTEM, _acl_" with "," gives [HBASE_SYSTEM, _acl_]. Split drops
        // trailing empty pieces, but the inner one in "a,,b" stays as an empty name.
        String value = conf.get(name, defaultValue);
        if (!StringUtils.isEmpty(value))
        {
            String[] values = value.split(regex);
            List<String> aList = new ArrayList<String>(2);
            for (String v : values)
            {
                aList.add(v.trim());
            }
            return aList;
        }
        else
        {
            // A value set to an empty string yields an empty, modifiable list, so callers exclude
            // nothing.
            return new ArrayList<String>(1);
        }
    }

    /**
     * Use bulk load to load all file to HBase.
     * 
     * @param hfilePathAndtableName the table name and corresponding hfile path
     * @throws IOException
     */
    public void loadAllTableHFiles(Map<String, String> hfilePathAndtableName)
        throws IOException
    {
        // Rejected before anything is loaded.
        if (null == hfilePathAndtableName || hfilePathAndtableName.size() == 0)
        {
            throw new IOException(
                "The arguments of loadHFile cannot be empty.");
        }
        LOG.info("Starting to load all tables data.");
        Map.Entry<String, String> entry;
        String path;
        // Each key is an HFile directory and each value is the table to load it into. Entries are
        // loaded one at a time in the map's iteration order, and the first failure that propagates
        // stops the rest.
        for (Map.Entry<String, String> tbl : hfilePathAndtableName.entrySet())
        {
            entry = tbl;
            path = entry.getKey();
            try
            {
                this.loadHFiles(path, entry.getValue());
            }
            catch (FileNotFoundException e)
            {
                // The input data directory is not found, we cannot simply throw
                // out an
                // exception. We proceeded to load the next one
                LOG.warn("The data path " + path + " not found, it were loaded.");
                continue;
            }
        }
        LOG.info("Successfully loaded all data.");
    }

    /**
     * Load data
     * 
     * @param dirPath
     * @param tableName
     * @throws IOException
     */
    private void loadHFiles(String dirPath, String tableName)
        throws IOException
    {
        LOG.info(String.format(
            "Starting to load the table %s data, the input is %s .", tableName,
            dirPath));
        Path hfofDir = new Path(dirPath);
        HTable table = null;
        try
        {
            table = new HTable(conf, tableName);
            // Any IOException from opening the table or from the bulk load goes to the existence
            // check below.
            loadHFile.doBulkLoad(hfofDir, table);
        }
        catch (IOException ioe)
        {
            // The failure is only an error if the table still exists; a table
            // deleted in the meantime is skipped.
            if (super.tableExists(tableName))
            {
                // Reached only when the table still exists. The disabled state is logged as a
                // likely cause, and the original exception is rethrown either way, wrapped unless
                // it is a FileNotFoundException.
                if (super.isTableDisabled(tableName))
                    LOG.error("The table " + tableName + " is disabled.");
                if (ioe instanceof FileNotFoundException)
                {
                    throw ioe;
                }
                throw new IOException(ioe);
            }
            else
            {
                LOG.warn("The table " + tableName
                    + " has been deleted. The restoration"
                    + " does not restore this table.");
                // Returning normally lets loadAllTableHFiles go on with the next table.
                return;
            }
        }
        finally
        {
            if (table != null)
            {
                table.close();
            }
        }
    }

    /**
     * Create table with pre-split information.
     * 
     * @param htd
     * @param rowKeys
     * @throws IOException
     */
    public void createTable(HTableDescriptor htd, List<String> rowKeys)
        throws IOException
    {
        if (htd == null)
        {
            throw new IOException(
                "Failed to create table because HTableDescriptor is null.");
        }
        // With no split keys the table is created with a single region.
        if (null == rowKeys || rowKeys.size() == 0)
        {
            super.createTable(htd);
        }
        else
        {
            // Keys keep the list order and are encoded with Bytes.toBytes (UTF-8). For example,
            // [b, m] gives three regions, starting at the empty key, "b" and "m".
            byte[][] splitRowKeys = new byte[rowKeys.size()][];
            // convert String to byte[]
            int index = 0;
            for (String row : rowKeys)
            {
                splitRowKeys[index] = Bytes.toBytesBinary(row);
                index++;
            }
            super.createTable(htd, splitRowKeys);
        }
    }

    /**
     * Get the table region information
     * 
     * @param tables
     * @throws IOException
     */
    public Map<String, List<String>> getTablesSplitRowKeys(List<String> tables)
        throws IOException
    {
        // A repeated table name is looked up again and overwrites its earlier entry. A table with
        // one region maps to an empty list.
        Map<String, List<String>> tableRegionInfoMap =
            new HashMap<String, List<String>>(16);

        for (String tableName : tables)
        {
            tableRegionInfoMap.put(tableName, getTableSplitRowKeys(tableName));
        }
        return tableRegionInfoMap;
    }

    /**
     * @param tableName
     * @return
     * @throws IOException
     */
    private List<HRegionInfo> getTableRegionInfo(String tableName)
        throws IOException
    {
        HTable ht = new HTable(conf, tableName);
        // Region infos come out in the key order of the returned map.
        NavigableMap<HRegionInfo, ServerName> regionLocations;
        try
        {
            regionLocations = ht.getRegionLocations();
        }
        finally
        {
            ht.close();
        }
        List<HRegionInfo> list =
            new ArrayList<HRegionInfo>(regionLocations.size());
        for (HRegionInfo regionInfo : regionLocations.keySet())
        {
            list.add(regionInfo);
        }
        return list;
    }

    /**
     * @param tableName
     * @throws IOException
     */
    private List<String> getTableSplitRowKeys(String tableName)
        throws IOException
    {
        List<HRegionInfo> regionInfos = getTableRegionInfo(tableName);
        List<String> rowKeys = new ArrayList<String>(10);
        for (HRegionInfo regioninfo : regionInfos)
        {
            byte[] key = regioninfo.getStartKey();
            // The first region's start key is empty and is not a split point, so it is left out.
            // Regions starting at "", "b" and "m" give [b, m], which createTable turns back into
            // the same three regions.
            if (!Bytes.equals(key, HConstants.EMPTY_BYTE_ARRAY))
            {
                rowKeys.add(Bytes.toStringBinary(key));
            }
        }
        return rowKeys;
    }

    /**
     * Get all region servers min timestamp
     * 
     * @return
     * @throws KeeperException
     * @throws IOException
     */
    public EndTimeStampPair getRSClusterMinTimeStamp()
        throws KeeperException, IOException
    {
        // List all region servers in the zookeeper ensemble
        List<String> serverNameList = BackupZooKeeper.listRSChildren(watcher);
        // A null or empty child list fails here; each listed znode name is parsed as a ServerName.
        if (null == serverNameList || serverNameList.isEmpty())
        {
            throw new IOException("No available RegionServer.");
        }

        // Starting at the opposite extremes lets the first server's timestamp set both bounds.
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        long timestamp = 0;
        ServerName sn = null;
        for (String serverName : serverNameList)
        {
            sn = ServerName.parseServerName(serverName);
            timestamp = getRegionServerTimestamp(sn);
            min = Math.min(min, timestamp);
            max = Math.max(max, timestamp);
        }
        // The constructor takes the maximum first and the minimum second.
        return new EndTimeStampPair(max, min);
    }

    /**
     * Whether the user has full permission or not. If the authentication
     * mechanism is not kerberos, this method returns true
     * 
     * @return
     * @throws IOException
     */
    public boolean isAdminAuthority()
        throws IOException
    {
        return this.isSuperUser();
    }

    /**
     * Check the validity of the table name, including the existence of the table
     * and whether it is enabled.
     * 
     * @param tableName
     * @throws IOException
     */
    public void checkTableValid(String tableName)
        throws IOException
    {
        // Checked in this order, and the first failing check throws, so a missing table is never
        // reported as disabled.
        if (StringUtils.isEmpty(tableName))
        {
            throw new IOException("The table name cannot be empty.");
        }
        if (!super.tableExists(tableName))
        {
            throw new IOException("The table " + tableName
                + " does not exist.");
        }
        if (super.isTableDisabled(tableName))
        {
            throw new IOException("The table " + tableName + " is disabled.");
        }
    }

    /**
     * Get the regionServer timestamp
     * 
     * @param sn
     * @return
     * @throws IOException
     */
    private long getRegionServerTimestamp(ServerName sn)
        throws IOException
    {
        // The counter is raised before the test, so the call runs at most numRetries - 1 times,
        // and at least once.
        // With the default of 31, the 30th failure throws.
        int tries = 0;
        while (true)
        {
            try
            {
                // Get Hbase RegionServer interface
                AdminProtos.AdminService.BlockingInterface server =
                    connection.getAdmin(sn);
                return ProtobufUtil.getRSTimestamp(server);
            }
            catch (IOException ioe)
            {
                if (++tries >= numRetries - 1)
                {
                    String msg =
                        "Get RegionServer" + " timestamp attempt " + tries
                            + " of " + numRetries
                            + " failed; no more retrying.";
                    LOG.error(msg);
                    throw new IOException(msg);
                }
                else
                {
                    LOG.warn("Get RegionServer" + " timestamp attempt " + tries
                        + " of " + numRetries
                        + " failed; retrying after sleep of "
                        + BackupUtil.getPauseTime(tries) + ". e ");
                }
                // sleep
                try
                {
                    // The pause depends on the attempt number through BackupUtil.getPauseTime.
                    Thread.sleep(BackupUtil.getPauseTime(tries));
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep stops the retries; the interrupt flag is kept for the
                    // caller.
                    LOG.warn("Thread was interrupted. InterruptedException occured!");
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException(
                        "Interrupted while retrying to get RegionServer timestamp.");
                }
            }
        }
    }

    /**
     * Checks if the current user is a super user. If HBase security is not
     * enabled every user is treated as a super user; otherwise the super users
     * are the users of the kerberos principals of HBase Master and
     * RegionServer.
     * 
     * @return true if the current user is a super user one, otherwise false
     * @throws IOException
     */
    public boolean isSuperUser()
        throws IOException
    {
        // With HBase security off, every user counts as a super user. This reads the configuration
        // held by IndexAdmin, while the principals below come from the conf field.
        if (!User.isHBaseSecurityEnabled(this.getConfiguration()))
        {
            return true;
        }
        // The super users are the first components of the Master and
        // RegionServer kerberos principals.
        String[] masterComponents =
            getComponents(conf.get("hbase.master.kerberos.principal"));
        String[] rsComponents =
            getComponents(conf.get("hbase.regionserver.kerberos.principal"));
        // A missing principal on either side is an error, not a false result.
        if (null == masterComponents || masterComponents.length == 0
            || null == rsComponents || rsComponents.length == 0)
        {
            throw new IOException(
                "Unable to obtain the hbase.master.kerberos.principal user,"
                    + " authorization checks for internal operations will not work correctly!");
        }
        // For "hbase/host@REALM" the super user is "hbase", compared with the current user's short
        // name.
        List<String> superusers =
            Lists.newArrayList(masterComponents[0], rsComponents[0]);
        User currentUser = User.getCurrent();
        return superusers.contains(currentUser.getShortName());
    }

    /**
     * Split a Kerberos principal such as hbase.master.kerberos.principal or
     * hbase.regionserver.kerberos.principal into its components.
     * 
     * @param principalConfig
     * @return the parts of the principal separated by '/' and '@', or null if
     *         the principal is not configured.
     */
    private static String[] getComponents(String principalConfig)
    {
        if (principalConfig == null)
        {
            return null;
        }
        // Splits on either '/' or '@': "hbase/host@REALM" gives [hbase, host, REALM] and
        // "hbase@REALM" gives [hbase, REALM]. An empty string gives one empty component, which
        // passes the length check in isSuperUser.
        return principalConfig.split("[/@]");
    }

}
