/*
 * Manages HBase access-control permissions for a permission-management plugin. It lists resources
 * and each user's effective permissions over a tree of global scope, namespaces, tables, column
 * families and qualifiers, grants or revokes them (including a superuser switch), and writes or
 * removes tenant-role entries directly in the hbase:acl table. Each operation that reaches HBase
 * first calls initPlugin, which reads configuration through the plugin utility and, on a secure
 * cluster, fetches the keytab, krb5.conf and jaas.conf and logs in from the keytab. It then
 * confirms that the access controller is running and opens an Admin through createAdmin; that
 * Admin owns its own connection and is released by revokeResource. Permission views merge each
 * level with its ancestors, flag inherited rights as non-alterable, sort by name and return one
 * page, while login state, the install path and the utility are static and shared by all instances
 * and client configurations are cached per cluster and service.
 */
package com.huawei.hadoop.fm.security.aos.plugin;

import org.apache.hbase.thirdparty.com.google.common.collect.ListMultimap;
import com.huawei.hadoop.om.model.security.aos.plugin.AbstractResourcePermissionManager;
import com.huawei.hadoop.om.model.security.aos.plugin.Description;
import com.huawei.hadoop.om.model.security.aos.plugin.IdentityType;
import com.huawei.hadoop.om.model.security.aos.plugin.PermissionViewDetail;
import com.huawei.hadoop.om.model.security.aos.plugin.PluginCommonResponse;
import com.huawei.hadoop.om.model.security.aos.plugin.Resource;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourceDependPermission;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourceList;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourcePermission;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourcePermissionList;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourceProperty;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourceSetPermission;
import com.huawei.hadoop.om.model.security.aos.plugin.Tenant;
import com.huawei.hadoop.om.model.security.aos.plugin.TenantService;
import com.huawei.hadoop.om.model.security.aos.plugin.TenantSynResource;
import com.huawei.hadoop.om.model.security.aos.plugin.UserIdentity;
import com.huawei.hadoop.om.model.security.aos.plugin.IAuthomPluginUtil;
import com.huawei.hadoop.hbase.tools.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.hbase.security.access.AccessControllerUtils;
import org.apache.hadoop.hbase.security.access.Permission;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.huawei.hadoop.hbase.tools.bulkload.ContentUtil;

/**
 * Subclasses must implement setSuffix and may override getComponent, getRoleHMster and
 * getRoleRegionServer; all permission, tenant and login logic is shared here.
 */
public abstract class AbstractHBasePermissionManager extends AbstractResourcePermissionManager {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractHBasePermissionManager.class);
    /**
     * Return codes of initPlugin. Callers compare the result with INIT_SUCCESS and log an error
     * for anything else, and most of them then stop with an empty, null or failure result.
     */
    private static final int INIT_SUCCESS = 1;
    private static final int INIT_FAILURE = 0;

    /**
     * Shared by every instance in the JVM. It is set once a keytab login succeeds in
     * setSecurityConf and cleared by initPlugin when the current user is not the expected
     * principal, which forces a fresh login.
     */
    private static boolean hasLoggedIn = false;
    /**
     * Starts true, but the fast path in initPlugin also requires hasLoggedIn, so the first call in
     * the JVM always takes the full configuration path, which decides the real value.
     */
    private static boolean isSecurity = true;
    /**
     * Install directory and plugin utility captured by setDefaultValue on a full initPlugin run.
     * Later operations pass these same static values back into initPlugin, and getConf reads
     * pluginUtil, so one full initialization must happen before any connection is built.
     */
    private static String installationDirPath;
    private static IAuthomPluginUtil pluginUtil;
    /**
     * Filled by setSecurityConf. principal is the keytab login identity and is also written into
     * jaas.conf; hbasePrincipal is the master principal that getConf puts into each new
     * configuration and that initPlugin compares with the current user; zookeeperPrincipal is
     * exported as a system property.
     */
    private String principal = "";
    private String hbasePrincipal = "";
    private String zookeeperPrincipal = "";
    //components name of hbase external model
    protected String hbaseComponent = "HBase";
    protected String roleHMaster = "HMaster";
    protected String roleRegionServer = "RegionServer";
    /**
     * Appended to the default component and role names by getComponent and its siblings. It must
     * be set by setSuffix, and when it is left empty initPlugin overwrites hbaseComponent with the
     * service name it is given.
     */
    protected String suffix = "";
    // Add for kerberos support
    private static final String KERBEROS_COMPONENT = "KrbClient";
    /**
     * Component and role whose krb5.conf setSecurityConf copies into the install directory.
     */
    private static final String ROLE_KERBEROS_CLIENT = "KerberosClient";
    private static final String KRB5_CONF_FILE = "krb5.conf";
    /**
     * File names under which the plugin utility looks up single configuration keys of the HMaster
     * role.
     */
    private static final String HBASE_SITE_XML = "hbase-site.xml";
    private static final String CORE_SITE_XML = "core-site.xml";

    /** resource type */
    private static final String SUPERUSERGROUP_RESOURCE_TYPE = "superusergroup";
    private static final String GLOBAL_RESOURCE_TYPE = "global";
    private static final String NAMESPACE_RESOURCE_TYPE = "namespace";
    private static final String TABLE_RESOURCE_TYPE = "table";
    private static final String COLUMN_FAMILY_RESOURCE_TYPE = "columnFamily";
    private static final String QUALIFIER_RESOURCE_TYPE = "qualifier";

    /** permission type */
    private static final String ADMIN = "admin";
    private static final String CREATE = "create";
    private static final String READ = "read";
    private static final String WRITE = "write";
    private static final String EXECUTE = "execute";
    private static final String ENABLE = "enable";

    /**
     * Tables whose names begin with this prefix are hidden from table listings and permission
     * views, as are tables ending in INDEX_TABLE_SUFFIX; a table named t1_idx, for example, is
     * skipped.
     */
    private static final String HBASE_TEMP_TABLE = "hbase:availabilityCheck";
    private static final String INDEX_TABLE_SUFFIX = "_idx";
    /** a flag used to separate the full table and column names */
    private static final String TABLE_COLUMN_SEPARATOR = "=";

    /**
     * Separates a column family from its qualifiers in full names, e.g. ns:t1=cf:q1. HBase also
     * uses ':' inside table names, so the code splits on '=' first and only then on ':'.
     */
    private static final String QUALIFIER_SEPARATOR = ":";

    /**
     * Lets one qualifier resource carry several qualifiers: the full name ns:t1=cf:q1,q2 is
     * treated as q1 and q2 by setResourcePermission and setPermission.
     */
    private static final String MULTIPLE_QUALIFIER_SEPARATOR = ",";

    /**
     * Substituted by initPlugin when hadoop.rpc.protection or hbase.rpc.protection is configured
     * but blank.
     */
    private static final String DEFAULT_RPC_PROTECTION = "authentication";

    /**
     * Compared case-insensitively. A blank or simple hadoop authentication turns security off,
     * while simple HBase authentication makes setSecurityConf fail.
     */
    private static final String SIMPLE_SEC_AUTHENTICATION = "simple";

    /**
     * In the hbase namespace, getResources and setTablePermission offer or show only the meta
     * table below.
     */
    private static final String HBASE_SYSTEM_NAMESPACE_NAME = "hbase";

    private static final String HBASE_META_TABLE = "hbase:meta";

    /**
     * Used as the resource name of the placeholder qualifier row that setColumnPermission adds
     * before any real qualifier.
     */
    private static final String MODEL_CODE = "#h@b#a#s@e#";
    /**
     * Placeholder at the end of hbase.rootdir. getConf replaces it with the service's index, which
     * is the service name with its HBase prefix removed.
     */
    private static final String SERVICE_INDEX_PARAM_NAME = "${SERVICE_INDEX}";
    /**
     * Cache of built client configurations keyed by clusterId followed by serviceName. Entries are
     * only ever added, so values read from the utility are fixed at first use.
     */
    private Map<String, Configuration> confMap = new HashMap<String, Configuration>();

    /**
     * Maps the numeric error codes used with setErrorMsg to description resource IDs. Codes 1 and
     * 2 come from checkTenantService, 3 from association and recovery failures, 4 from setup
     * failures in deleteRolePermission and 5 from a failed deletion there.
     */
    private static Map<String, String> resIDMapping = new HashMap<String, String>();
    static {
        resIDMapping.put("1", "RESID_HBASE_TENANT_0001");
        resIDMapping.put("2", "RESID_HBASE_TENANT_0002");
        resIDMapping.put("3", "RESID_HBASE_TENANT_0003");
        resIDMapping.put("4", "RESID_HBASE_TENANT_0004");
        resIDMapping.put("5", "RESID_HBASE_TENANT_0005");
    }

    /**
     * setSuffix runs before the names are derived, so the suffix is in place for them. Because
     * this happens during construction, a subclass's setSuffix executes before that subclass's own
     * field initializers and must not depend on them. For suffix "2" the names become HBase2,
     * HMaster2 and RegionServer2.
     */
    public AbstractHBasePermissionManager() {
        // set suffix for new model
        setSuffix();

        // set component name
        hbaseComponent = getComponent();
        roleHMaster = getRoleHMster();
        roleRegionServer = getRoleRegionServer();
    }

    /**
     * Prepares the plugin for one cluster and service and returns INIT_SUCCESS or INIT_FAILURE. A
     * secure cluster that is already logged in takes a fast path that only renews the Kerberos
     * ticket or redoes setSecurityConf. Otherwise the method stores the install path and utility,
     * reads the authentication and RPC protection settings, and runs the secure setup when
     * security is on. Every setting is read from the HMaster role of hbaseComponent.
     */
    @Override
    public int initPlugin(int clusterId, String serviceName, String installPath, IAuthomPluginUtil util) {
        LOG.info("Entering initPlugin, install path [" + installPath + "] and for serivice [" + serviceName
                + "] of cluster [" + clusterId + "] .");
        // With no suffix the component is taken from the caller, so one instance serves whichever
        // service name it is asked about; with a suffix, the name set by the constructor stays.
        if (StringUtils.isEmpty(suffix)) {
            hbaseComponent = serviceName;
        }
        try {
            // Fast path: it skips re-reading configuration and returns once login is confirmed.
            // setDefaultValue is not called here, so this path relies on an earlier full run.
            if (isSecurity && hasLoggedIn) {
                String currentUser = UserGroupInformation.getCurrentUser().getUserName();
                // When the logged-in user matches the HBase master principal, the existing login
                // is kept and Hadoop renews the ticket from the keytab only when it is near
                // expiry.
                if (currentUser.equals(hbasePrincipal)) {
                    UserGroupInformation.getCurrentUser().checkTGTAndReloginFromKeytab();
                } else {
                    // Any other current user means the login belongs to a different principal. The
                    // flag is cleared and the JAAS configuration reset before setSecurityConf logs
                    // in again.
                    hasLoggedIn = false;
                    // reset the LoginConfiguration to make HMaster login by other principal
                    javax.security.auth.login.Configuration.setConfiguration(null);

                    if (!setSecurityConf(clusterId,
                            util.getComponentConfiguration(clusterId, hbaseComponent, roleHMaster,
                                    CORE_SITE_XML, "hadoop.security.authentication"),
                            util, serviceName)) {
                        return INIT_FAILURE;
                    }
                }
                LOG.info("Exiting initPlugin.");
                return INIT_SUCCESS;
            }
        }
        catch (IOException e) {
            IOException re = new IOException(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Cluster is secure mode, error occurred while authenticating with keytab file and kerberos principal.", re);
            return INIT_FAILURE;
        }
        // Must run before anything that calls getConf, because getConf reads the static pluginUtil
        // stored here.
        setDefaultValue(installPath, util);
        String hadoopSecureAuth = util.getComponentConfiguration(clusterId, hbaseComponent, roleHMaster,
                CORE_SITE_XML, "hadoop.security.authentication");
        LOG.info("hadoop.security.authentication: " + hadoopSecureAuth);
        // isSecurity is static and is set again on every full initialization, so it follows the
        // service whose configuration was read last.
        if (null == hadoopSecureAuth || hadoopSecureAuth.trim().isEmpty()
                || hadoopSecureAuth.equalsIgnoreCase(SIMPLE_SEC_AUTHENTICATION)) {
            LOG.info("Failed to retrieve hadoop.security.authentication. HBase plugin will be hidden from UI.");
            isSecurity = false;
        } else {
            isSecurity = true;
        }
        String hadoopRPCProtection = util.getComponentConfiguration(clusterId, hbaseComponent, roleHMaster,
                CORE_SITE_XML, "hadoop.rpc.protection");
        LOG.info("hadoop.rpc.protection: " + hadoopRPCProtection);
        // Only a missing key fails initialization; a value that is present but blank falls back to
        // DEFAULT_RPC_PROTECTION. The same rule applies to hbase.rpc.protection below.
        if (null == hadoopRPCProtection) {
            LOG.error("Failed to retrieve hadoop.rpc.protection.");
            return INIT_FAILURE;
        }
        if (hadoopRPCProtection.trim().isEmpty()) {
            hadoopRPCProtection = DEFAULT_RPC_PROTECTION;
        }
        String hbaseRPCProtection = util.getComponentConfiguration(clusterId, hbaseComponent, roleHMaster,
                HBASE_SITE_XML, "hbase.rpc.protection");
        LOG.info("hbase.rpc.protection: " + hbaseRPCProtection);
        if (null == hbaseRPCProtection) {
            LOG.error("Failed to retrieve hbase.rpc.protection.");
            return INIT_FAILURE;
        }
        if (hbaseRPCProtection.trim().isEmpty()) {
            hbaseRPCProtection = DEFAULT_RPC_PROTECTION;
        }
        //check cluster security
        if (isSecurity) {
            // Secure setup runs only when hadoop authentication is neither blank nor simple; a
            // non-secure cluster succeeds without any login.
            if (!setSecurityConf(clusterId, hadoopSecureAuth, util, serviceName)) {
                return INIT_FAILURE;
            }
        }
        LOG.info("Exiting initPlugin.");
        return INIT_SUCCESS;
    }
    /**
     * Builds the HBase client configuration for one cluster and service from the HMaster role's
     * settings, or returns it from confMap. A cached object is returned as is, so later changes to
     * the utility's values or to hbasePrincipal do not reach an existing entry.
     */
    private Configuration getConf(final int clusterId, final String serviceName) {
        // The key is the cluster id followed by the service name; cluster 1 and service HBase2
        // give "1HBase2".
        String confKey = String.valueOf(clusterId) + serviceName;
        if (confMap.containsKey(confKey)) {
            LOG.info("hbase.zookeeper.quorum: " + confMap.get(confKey).get("hbase.zookeeper.quorum"));
            LOG.info("hbase.zookeeper.property.clientPort: " + confMap.get(confKey).get("hbase.zookeeper.property.clientPort"));
            return confMap.get(confKey);
        }
        String zookeeperQuorum = pluginUtil.getComponentConfiguration(clusterId, serviceName, roleHMaster,
                HBASE_SITE_XML, "hbase.zookeeper.quorum");
        String zookeeperClientPort = pluginUtil.getComponentConfiguration(clusterId, serviceName, roleHMaster,
                HBASE_SITE_XML, "hbase.zookeeper.property.clientPort");
        String hadoopRPCProtection = pluginUtil.getComponentConfiguration(clusterId, serviceName, roleHMaster,
                CORE_SITE_XML, "hadoop.rpc.protection");
        String hbaseRPCProtection = pluginUtil.getComponentConfiguration(clusterId, serviceName, roleHMaster,
                HBASE_SITE_XML, "hbase.rpc.protection");
        String hadoopSecureAuth = pluginUtil.getComponentConfiguration(clusterId, serviceName, roleHMaster,
                CORE_SITE_XML, "hadoop.security.authentication");
        String hbaseSecureAuth = pluginUtil.getComponentConfiguration(clusterId, serviceName, roleHMaster,
                HBASE_SITE_XML, "hbase.security.authentication");
        String hadoopSecAuthorization = pluginUtil.getComponentConfiguration(clusterId, serviceName, roleHMaster,
                CORE_SITE_XML, "hadoop.security.authorization");
        String hbaseSecAuthorization = pluginUtil.getComponentConfiguration(clusterId, serviceName, roleHMaster,
                HBASE_SITE_XML, "hbase.security.authorization");
        String hbaseRootdir = pluginUtil.getComponentConfiguration(clusterId, serviceName, roleHMaster,
                HBASE_SITE_XML, "hbase.rootdir");
        String znodeParent = pluginUtil.getComponentConfiguration(clusterId, serviceName, roleHMaster,
                HBASE_SITE_XML, "zookeeper.znode.parent");
        // Multi-instance services keep an index placeholder in their paths. For service HBase2
        // with a rootdir ending in ${SERVICE_INDEX}, the suffix "2" replaces the placeholder in
        // both hbase.rootdir and zookeeper.znode.parent. znodeParent must therefore be present
        // whenever rootdir carries the placeholder.
        if (hbaseRootdir != null && hbaseRootdir.endsWith(SERVICE_INDEX_PARAM_NAME)) {
            String suffix = serviceName.replaceAll("HBase", "");
            hbaseRootdir = hbaseRootdir.replace(SERVICE_INDEX_PARAM_NAME, suffix);
            znodeParent = znodeParent.replace(SERVICE_INDEX_PARAM_NAME, suffix);
        }
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.rootdir", hbaseRootdir);
        conf.set("zookeeper.znode.parent", znodeParent);
        conf.set("hadoop.rpc.protection", hadoopRPCProtection);
        conf.set("hbase.rpc.protection", hbaseRPCProtection);
        // ZooKeeper is contacted with SASL, which matches the Kerberos login done in
        // setSecurityConf.
        conf.setBoolean("zookeeper.sasl.client", true);
        conf.set("hbase.zookeeper.quorum", zookeeperQuorum);
        conf.set("hbase.zookeeper.property.clientPort", zookeeperClientPort);
        // Two client retries keep calls against an unreachable cluster short, which matters
        // because createAdmin waits at most one minute for a connection.
        conf.setInt("hbase.client.retries.number", 2);
        conf.set("hadoop.security.authentication", hadoopSecureAuth);
        conf.set("hbase.security.authentication", hbaseSecureAuth);
        conf.set("hadoop.security.authorization", hadoopSecAuthorization);
        conf.set("hbase.security.authorization", hbaseSecAuthorization);
        // Both server principals take the master principal, so hbasePrincipal must be assigned
        // before getConf first builds an entry for a key. setSecurityConf does this before it
        // calls UserGroupInformation.setConfiguration.
        conf.set("hbase.master.kerberos.principal", hbasePrincipal);
        conf.set("hbase.regionserver.kerberos.principal", hbasePrincipal);
        confMap.put(confKey, conf);
        return conf;
    }

    /**
     * Opens a throwaway connection, asks whether the HBase AccessController coprocessor is active,
     * and closes the connection again; it returns false when ACLs are disabled. Failures are
     * logged and the IOException is rethrown, and each caller turns that into its own error
     * result.
     */
    private boolean checkAccessController(final int clusterId, final String serviceName)
            throws IOException {
        try (Connection conn = ConnectionFactory.createConnection(getConf(clusterId, serviceName))) {
            if (!AccessControlClient.isAccessControllerRunning(conn)) {
                LOG.info("HBase ACL is disabled.");
                return false;
            }
            return true;
        } catch (IOException e) {
            IOException ne = new IOException(e.getCause());
            LOG.error("Failed to check access controller status.", ne);
            throw e;
        }
    }

    /**
     * Returns one sorted page of the user's effective permissions on the children of rootResource;
     * a null root means the top level, which holds just the global entry. An unfilled list comes
     * back when uid is null, ACLs are off or initialization fails. An IOException while collecting
     * is logged and the method still returns normally.
     */
    @Override
    public ResourcePermissionList getResourcePermission(int clusterId, String serviceName, String modelName,
                                                        Resource rootResource, UserIdentity uid,
                                                        boolean recursive, long startNum, long resCount,
                                                        String filter) {
        ResourcePermissionList resourcePermissionList = new ResourcePermissionList();
        if(null == uid){
            LOG.error("uid is empty.");
            return resourcePermissionList;
        }
        LOG.info("Entering getResourcePermission, modelName [" + modelName + "], rootResource ["
                + rootResource + "], uid [" + uid.getName() + ']');
        List<ResourcePermission> resourcePermission = new ArrayList<ResourcePermission>(10);
        // initPlugin runs first because checkAccessController and createAdmin both need the
        // configuration it prepares. Its result is examined only after the admin has been created.
        int ret = initPlugin(clusterId, serviceName, installationDirPath, pluginUtil);

        try {
            if (!checkAccessController(clusterId, serviceName)) {
                LOG.info("HBase ACL disabled and no permission data avaliable.");
                return resourcePermissionList;
            }
        } catch (IOException e) {
            IOException ex = new IOException(e);
            LOG.error("Failed to check access controller status.", ex);
            return resourcePermissionList;
        }

        Admin admin = createAdmin(clusterId, serviceName);
        if (INIT_SUCCESS == ret) {
            if (null != admin) {
                try {
                    //case1: global scope
                    if (null == rootResource) {
                        setGlobalPermission(uid, filter, admin, resourcePermission, serviceName, clusterId);
                    } else {
                        // Dispatches on the parent's type, and each branch lists one level below
                        // it: superusergroup gives the superuser switch, global gives namespaces,
                        // namespace gives tables, table gives column families and columnFamily
                        // gives qualifiers. Any other type adds nothing.
                        if (SUPERUSERGROUP_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            setHBaseScope(rootResource, uid, filter, admin, resourcePermission, serviceName, clusterId);
                        } else if (GLOBAL_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            setNamespacePermission(uid, filter, admin, resourcePermission, serviceName, clusterId);
                        } else if (NAMESPACE_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            setTablePermission(rootResource, uid, filter, admin, resourcePermission, serviceName, clusterId);
                        } else if (TABLE_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            setFamilyPermission(rootResource, uid, filter, admin, resourcePermission, serviceName, clusterId);
                        } else if (COLUMN_FAMILY_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            setColumnPermission(rootResource, uid, filter, admin, resourcePermission, serviceName, clusterId);
                        }
                    }
                    List<ResourcePermission> paginatedResourcePermissionList = new ArrayList<ResourcePermission>(10);
                    // The list is sorted in place before paging, so pages stay consistent across
                    // calls that see the same data.
                    List<ResourcePermission> sortedPermissionList = sortingPermissions(resourcePermission);
                    // Page bounds: with 12 entries, startNum 10 and resCount 5, endNum is min(12,
                    // 15) = 12 and items 10 and 11 are returned. A startNum at or past the size
                    // gives an empty page.
                    long endNum = (sortedPermissionList.size() <= resCount + startNum) ?
                            sortedPermissionList.size() : (resCount + startNum);
                    for (long index = startNum ; index < endNum ; index++) {
                        int srcIndex = (int) index;
                        paginatedResourcePermissionList.add(sortedPermissionList.get(srcIndex));
                    }
                    resourcePermissionList.setResourceList(paginatedResourcePermissionList);
                    resourcePermissionList.setTotalSubResourceNumber(sortedPermissionList.size());
                } catch (IOException e) {
                    IOException re = new IOException(e.getCause());
                    re.setStackTrace(e.getStackTrace());
                    LOG.error("Error occurred while getting resource permission.", re);
                } finally {
                    // Closes the admin and its connection on every path out of the try.
                    revokeResource(admin);
                }
            } else {
                LOG.error("Error occurred while initializing the plugin.");
                return resourcePermissionList;
            }
        } else {
            LOG.error("Error occurred while initializing the plugin.");
            // The admin was created even though initialization failed, so it has to be released on
            // this path as well.
            revokeResource(admin);
            return resourcePermissionList;
        }
        LOG.info("Exiting getResourcePermission.");
        return resourcePermissionList;
    }

    /*----------------------------------------------FETCHING RESOURCE PERMISSIONS--------------------------------------------*/
    /**
     * Configure ResourcePermission view.
     *
     * @param permissionMap
     * @param alterable
     *            ,if the permission is can be modified
     * @param deepPerm
     *            ,a flag whether the permission is inherited
     * @return ResourcePermissionView value as a map
     */
    private Map<String, PermissionViewDetail> setPermissionViewDetails(Map<String, Boolean> permissionMap,
                                                                       boolean alterable, boolean deepPerm) {
        // Only entries whose value is true get a detail, so a map of five false flags yields an
        // empty view. For example, {read=true, write=false} becomes a single read entry carrying
        // the given alterable and deepPerm flags.
        Map<String, PermissionViewDetail> permissionViewDetailMap = new HashMap<String, PermissionViewDetail>();

        // Permission Map is empty then return empty permission view Details
        if (CollectionUtils.isEmpty(permissionMap.entrySet())) {
            return permissionViewDetailMap;
        } else {
            for (Map.Entry<String, Boolean> entry : permissionMap.entrySet()) {
                if (entry.getValue()) {
                    PermissionViewDetail pvd = new PermissionViewDetail();
                    pvd.setAlterable(alterable);
                    pvd.setDeepPerm(deepPerm);
                    permissionViewDetailMap.put(entry.getKey(), pvd);
                }
            }
            return permissionViewDetailMap;
        }
    }
    /**
     * Sets all the permissions for the user.
     *
     * @param permissions permission to be added
     * @return permissionMap
     */
    private Map<String, Boolean> combinePermissions(Map<String, Boolean>... permissions) {
        // The first map is copied whole, false entries included, and each later map can only
        // switch keys to true, never back to false. For example, table {read=false, write=true}
        // combined with namespace {read=true} gives {read=true, write=true}. At least one map must
        // be passed, because permissions[0] is read unconditionally.
        Map<String, Boolean> totalPermissions = new HashMap<String, Boolean>(permissions[0]);

        for (int i = 1 ; i < permissions.length ; i++) {
            // Only append permissions if input map is not empty and its value is true
            if (!CollectionUtils.isEmpty(permissions[i].entrySet())) {
                for (Map.Entry<String, Boolean> entry : permissions[i].entrySet()) {
                    if (entry.getValue()) {
                        totalPermissions.put(entry.getKey(), true);
                    }
                }
            }
        }
        return totalPermissions;
    }

    /**
     * set enable or disable if user is a HBase superuser.
     *
     * @param rootResource
     * @param uid
     * @param filter name filter
     * @param admin
     * @param resourcePermissions
     * @param serviceName
     * @param clusterId
     * @throws IOException
     */
    private void setHBaseScope(Resource rootResource, UserIdentity uid, String filter,
                               Admin admin, List<ResourcePermission> resourcePermissions, String serviceName, int clusterId)
            throws IOException {
        // HBase super user scope should be a special one of many cases.
        Map<String, Boolean> permissionMap = new HashMap<String, Boolean>(16);
        // The switch is on only when the user holds all five global actions. The enabled row is
        // named SetAsSuperUser, while the disabled row reuses the root's name.
        if (isSuperUser(uid, serviceName, clusterId)) {
            // if user is HBase super user enable super user permission
            permissionMap.put(ENABLE, true);
            resourcePermissions.add(new ResourcePermission(
                    new Resource("SetAsSuperUser", "SetAsSuperUser", SUPERUSERGROUP_RESOURCE_TYPE), permissionMap));
        } else {
            // if user is not HBase super user disable
            permissionMap.put(ENABLE, false);
            resourcePermissions.add(new ResourcePermission(new Resource(rootResource.getResourceName(),
                    rootResource.getResourceName(), SUPERUSERGROUP_RESOURCE_TYPE), permissionMap));
        }
    }

    /**
     * Get the default permission tree.
     *
     * @param uid
     * @param filter name filter
     * @param admin
     * @param resourcePermissions
     * @param serviceName
     * @param clusterId
     * @throws IOException
     */
    private void setGlobalPermission(UserIdentity uid, String filter,
                                     Admin admin, List<ResourcePermission> resourcePermissions, String serviceName, int clusterId)
            throws IOException {
        // Reads the user's global actions through the cached configuration and converts them to
        // the five-key map used by every view.
        Permission.Action[] globalActions =
                AccessControllerUtils.getGlobalUserPermission(getConf(clusterId, serviceName), uid.getName());
        Map<String, Boolean> globalPermssions = parsePermissionAction(globalActions);

        // Get subscope permission
        if(StringUtils.containsIgnoreCase(GLOBAL_RESOURCE_TYPE, filter)) {
            // The filter is matched against the word global itself. An empty filter or "glo" keeps
            // the entry, while a null filter drops it, because commons-lang containsIgnoreCase
            // returns false when either argument is null.
            resourcePermissions.add(new ResourcePermission(new Resource(GLOBAL_RESOURCE_TYPE,
                    GLOBAL_RESOURCE_TYPE, GLOBAL_RESOURCE_TYPE), globalPermssions));
        }
    }
    /**
     * Get the permissions of all namespaces.
     *
     * @param uid
     * @param filter name filter
     * @param admin
     * @param resourcePermissions
     * @param serviceName
     * @param clusterId
     * @throws IOException
     */
    private void setNamespacePermission(UserIdentity uid, String filter,
                                        Admin admin, List<ResourcePermission> resourcePermissions, String serviceName, int clusterId)
            throws IOException {
        // Global rights are looked up once and reused for every namespace. Each row carries
        // namespace plus global rights, and its view marks only the globally held ones as
        // inherited.
        Permission.Action[] globalActions =
                AccessControllerUtils.getGlobalUserPermission(getConf(clusterId, serviceName), uid.getName());
        Map<String, Boolean> globalPermssions = parsePermissionAction(globalActions);
        Map<String, PermissionViewDetail> globalPermissionView =
                setPermissionViewDetails(globalPermssions, false, true);

        // Lists every namespace, the system ones included. The filter is a case-insensitive
        // substring match on the namespace name.
        NamespaceDescriptor[] listNamespaceDescriptors = admin.listNamespaceDescriptors();

        for (NamespaceDescriptor namespaceDesc : listNamespaceDescriptors) {
            // filter by name
            if(null != namespaceDesc.getName()
                    && StringUtils.containsIgnoreCase(namespaceDesc.getName(), filter)) {
                Permission.Action[] namespaceActions =
                        AccessControllerUtils.getNamespacePermissions(getConf(clusterId, serviceName),
                                uid.getName(), namespaceDesc.getName());
                Map<String, Boolean> nameapcePermissions = parsePermissionAction(namespaceActions);

                // Example: global read plus namespace write give a row with read and write true.
                // Its view holds only read, so read is shown as inherited and non-alterable.
                ResourcePermission resourcePermission =new ResourcePermission(
                        new Resource(namespaceDesc.getName(), namespaceDesc.getName(),
                                NAMESPACE_RESOURCE_TYPE),
                        combinePermissions(nameapcePermissions, globalPermssions));

                resourcePermission.setPermissionViewDetails(globalPermissionView);
                resourcePermissions.add(resourcePermission);
            }
        }
    }

    /**
     * Get the permissions of the tables in a namespace.
     *
     * @param rootResource
     * @param uid
     * @param filter name filter
     * @param admin
     * @param resourcePermissions
     * @param serviceName
     * @param clusterId
     * @throws IOException
     */
    private void setTablePermission(Resource rootResource, UserIdentity uid, String filter,
                                    Admin admin, List<ResourcePermission> resourcePermissions, String serviceName, int clusterId)
            throws IOException {
        // Each table row combines table, namespace and global rights, and its view holds the
        // namespace and global rights as inherited.
        Permission.Action[] globalActions =
                AccessControllerUtils.getGlobalUserPermission(getConf(clusterId, serviceName), uid.getName());
        Map<String, Boolean> globalPermssions = parsePermissionAction(globalActions);
        Map<String, PermissionViewDetail> globalPermissionView =
                setPermissionViewDetails(globalPermssions, false, true);

        String namespace = rootResource.getResourceName();
        Permission.Action[] namespaceActions =
                AccessControllerUtils.getNamespacePermissions(getConf(clusterId, serviceName), uid.getName(), namespace);
        Map<String, Boolean> nameapcePermissions = parsePermissionAction(namespaceActions);
        Map<String, PermissionViewDetail> namespacePermissionView =
                setPermissionViewDetails(nameapcePermissions, false, true);
        // After this merge the view describes everything inherited from above the table level. The
        // same map object is attached to every table row.
        namespacePermissionView.putAll(globalPermissionView);
        TableName[] tableNames = admin.listTableNamesByNamespace(rootResource.getResourceName());

        // The hbase namespace shows only hbase:meta, whatever the filter and the listed tables
        // are.
        if (HBASE_SYSTEM_NAMESPACE_NAME.equals(namespace)) {
            Permission.Action[] tableActions = AccessControllerUtils.getTablePermissions(getConf(clusterId, serviceName),
                    uid.getName(), TableName.valueOf(HBASE_META_TABLE));
            Map<String, Boolean> tablePermissions = parsePermissionAction(tableActions);
            ResourcePermission resourcePermission = new ResourcePermission(
                    new Resource(HBASE_META_TABLE, HBASE_META_TABLE, TABLE_RESOURCE_TYPE),
                    combinePermissions(tablePermissions, nameapcePermissions, globalPermssions));
            resourcePermission.setPermissionViewDetails(namespacePermissionView);
            resourcePermissions.add(resourcePermission);
        } else {
            for (TableName tName : tableNames) {
                // not display HBase temp table and index table
                if (tName.getNameAsString().startsWith(HBASE_TEMP_TABLE) ||
                        tName.getNameAsString().endsWith(INDEX_TABLE_SUFFIX)) {
                    continue;
                }
                // filter by name
                if (null != tName.getNameAsString() &&
                        StringUtils.containsIgnoreCase(tName.getNameAsString(), filter)) {
                    Permission.Action[] tableActions =
                            AccessControllerUtils.getTablePermissions(getConf(clusterId, serviceName),
                                    uid.getName(), tName);
                    Map<String, Boolean> tablePermissions = parsePermissionAction(tableActions);
                    // The resource name is the table name as HBase prints it, which omits the
                    // default namespace, while the full name always carries the namespace; a
                    // default-namespace table gives t1 and default:t1.
                    ResourcePermission resourcePermission = new ResourcePermission(
                            new Resource(tName.getNameAsString(), tName.getNameWithNamespaceInclAsString(), TABLE_RESOURCE_TYPE),
                            combinePermissions(tablePermissions, nameapcePermissions, globalPermssions));
                    namespacePermissionView.putAll(globalPermissionView);
                    resourcePermission.setPermissionViewDetails(namespacePermissionView);
                    resourcePermissions.add(resourcePermission);
                }
            }
        }
    }

    /**
     * Get the permissions of the column families of a table.
     *
     * @param rootResource
     * @param uid
     * @param filter name filter
     * @param admin
     * @param resourcePermissions
     * @param serviceName
     * @param clusterId
     * @throws IOException
     */
    private void setFamilyPermission(Resource rootResource, UserIdentity uid,
                                     String filter, Admin admin, List<ResourcePermission> resourcePermissions,
                                     String serviceName, int clusterId) throws IOException {

        // Each family row combines family, table, namespace and global rights, with the three
        // higher levels shown as inherited.
        Permission.Action[] globalActions = AccessControllerUtils.getGlobalUserPermission(
                getConf(clusterId, serviceName), uid.getName());
        Map<String, Boolean> globalPermssions = parsePermissionAction(globalActions);
        Map<String, PermissionViewDetail> globalPermissionView =
                setPermissionViewDetails(globalPermssions, false, true);

        // The root's full name is parsed as a table name, so it must be a full table name such as
        // default:t1 or ns:t1.
        TableName table = TableName.valueOf(rootResource.getResourceFullName());
        String namespace = table.getNamespaceAsString();

        Permission.Action[] namespaceActions =
                AccessControllerUtils.getNamespacePermissions(getConf(clusterId, serviceName),
                        uid.getName(), namespace);
        Map<String, Boolean> nameapcePermissions = parsePermissionAction(namespaceActions);
        Map<String, PermissionViewDetail> namespacePermissionView =
                setPermissionViewDetails(nameapcePermissions, false, true);

        Permission.Action[] tableActions =
                AccessControllerUtils.getTablePermissions(getConf(clusterId, serviceName),
                        uid.getName(), table);
        Map<String, Boolean> tablePermissions = parsePermissionAction(tableActions);
        Map<String, PermissionViewDetail> tablePermissionView = setPermissionViewDetails(tablePermissions, false, true);
        // The per-level views are merged so a family row shows table, namespace and global rights
        // as inherited. A key held at several levels keeps a single detail.
        tablePermissionView.putAll(namespacePermissionView);
        tablePermissionView.putAll(globalPermissionView);

        // Column families come from the table descriptor, so every family is listed even when the
        // user has no rights on it.
        HTableDescriptor tableDescriptor = admin.getTableDescriptor(table);
        Collection<HColumnDescriptor> families = tableDescriptor.getFamilies();

        for (HColumnDescriptor hColDesc : families) {
            // filter by name
            if(null != hColDesc.getName() && StringUtils.containsIgnoreCase(hColDesc.getNameAsString(), filter)) {
                Permission.Action[] familyActions =
                        AccessControllerUtils.getColumnFamilyPermissions(getConf(clusterId, serviceName),
                                uid.getName(), table, hColDesc.getName());
                Map<String, Boolean> familyPermissions = parsePermissionAction(familyActions);
                // The full name joins the table's full name and the family with '=', e.g.
                // default:t1=cf. setColumnPermission and setPermission later split it again.
                ResourcePermission resourcePermission = new ResourcePermission(
                        new Resource(hColDesc.getNameAsString(), rootResource.getResourceFullName()
                                + TABLE_COLUMN_SEPARATOR + hColDesc.getNameAsString(), COLUMN_FAMILY_RESOURCE_TYPE),
                        combinePermissions(familyPermissions, tablePermissions, nameapcePermissions, globalPermssions));
                resourcePermission.setPermissionViewDetails(tablePermissionView);
                resourcePermissions.add(resourcePermission);
            }
        }
    }

    /**
     * Get a colum family's qualifiers.
     *
     * @param rootResource
     * @param uid
     * @param filter name filter
     * @param admin
     * @param resourcePermissions
     * @param serviceName
     * @param clusterId
     * @throws IOException
     */
    private void setColumnPermission(Resource rootResource, UserIdentity uid, String filter,
                                     Admin admin, List<ResourcePermission> resourcePermissions,
                                     String serviceName, int clusterId) throws IOException {
        // A placeholder qualifier row is added before anything else: it is named by MODEL_CODE,
        // its full name is the family full name plus ":c1", and it has an empty permission map. It
        // is therefore present even when the method returns early or finds no qualifiers.
        resourcePermissions.add(new ResourcePermission(
                new Resource(MODEL_CODE, rootResource.getResourceFullName() + QUALIFIER_SEPARATOR + "c1",
                        QUALIFIER_RESOURCE_TYPE),
                new HashMap<String, Boolean>()));


        Permission.Action[] globalActions = AccessControllerUtils.getGlobalUserPermission(getConf(clusterId, serviceName),
                uid.getName());
        Map<String, Boolean> globalPermssions = parsePermissionAction(globalActions);
        Map<String, PermissionViewDetail> globalPermissionView = setPermissionViewDetails(globalPermssions, false, true);
        // The root full name has the form table=family; ns:t1=cf gives table ns:t1 here and family
        // cf below.
        String[] ntAndFq = rootResource.getResourceFullName().split(TABLE_COLUMN_SEPARATOR);

        TableName tableName = TableName.valueOf(ntAndFq[0]);
        String namespace = tableName.getNamespaceAsString();
        Permission.Action[] namespaceActions = AccessControllerUtils.getNamespacePermissions(
                getConf(clusterId, serviceName), uid.getName(), namespace);
        Map<String, Boolean> namespcePermissions = parsePermissionAction(namespaceActions);
        Map<String, PermissionViewDetail> namespacePermissionView =
                setPermissionViewDetails(namespcePermissions, false, true);

        Permission.Action[] tableActions = AccessControllerUtils.getTablePermissions(
                getConf(clusterId, serviceName), uid.getName(), tableName);
        Map<String, Boolean> tablePermissions = parsePermissionAction(tableActions);
        Map<String, PermissionViewDetail> tablePermissionView =
                setPermissionViewDetails(tablePermissions, false, true);

        // without this check, accessing the family part would throw ArrayIndexOutOfBoundsException
        if (2 != ntAndFq.length) {
            LOG.warn("Table has not family, this should not happen.", rootResource.getResourceFullName());
            return;
        }

        // Anything after a ':' in the family part is dropped, so ns:t1=cf:q still yields family
        // cf.
        byte[] family = Bytes.toBytes(ntAndFq[1].split(String.valueOf(QUALIFIER_SEPARATOR))[0]);
        Permission.Action[] familyActions = AccessControllerUtils.getColumnFamilyPermissions(
                getConf(clusterId, serviceName), uid.getName(), tableName, family);
        Map<String, Boolean> familyPermissions = parsePermissionAction(familyActions);
        Map<String, PermissionViewDetail> familyPermissionView =
                setPermissionViewDetails(familyPermissions, false, true);
        // The family view gathers rights from the family, table, namespace and global levels, all
        // marked inherited and non-alterable on the qualifier rows.
        familyPermissionView.putAll(tablePermissionView);
        familyPermissionView.putAll(namespacePermissionView);
        familyPermissionView.putAll(globalPermissionView);

        // get qualifier permission
        ListMultimap<String, Permission.Action[]> actions = AccessControllerUtils.getQualifierPermissions(
                getConf(clusterId, serviceName), uid.getName(), tableName, family);
        // Each multimap entry produces one row, so a qualifier that appears under two entries
        // yields two rows. The filter is a case-insensitive substring match on the qualifier.
        for (Map.Entry<String, Permission.Action[]> entry : actions.entries()) {
            String qualifier = entry.getKey();
            if (null != qualifier && StringUtils.containsIgnoreCase(qualifier, filter)) {
                Permission.Action[] qualifierActions = entry.getValue();
                Map<String, Boolean> qualifierPermissions = parsePermissionAction(qualifierActions);
                // The row's full name appends the qualifier to the family full name, e.g.
                // ns:t1=cf:q1, which is the form setResourcePermission parses when granting.
                ResourcePermission resourcePermission = new ResourcePermission(
                        new Resource(qualifier, rootResource.getResourceFullName() + QUALIFIER_SEPARATOR + qualifier, QUALIFIER_RESOURCE_TYPE),
                        combinePermissions(qualifierPermissions, familyPermissions,
                                tablePermissions, namespcePermissions, globalPermssions));
                resourcePermission.setPermissionViewDetails(familyPermissionView);
                resourcePermissions.add(resourcePermission);
            }
        }
    }

    /*----------------------------------------------FETCHING RESOURCES--------------------------------------------*/

    @Override
    public ResourceList getResources(int clusterId, String serviceName, String modelName,
                                     Resource rootResource, long startNum, long resCount, String filter) {
        // Lists one sorted page of child resources below rootResource, without permission data,
        // using the same type hierarchy as getResourcePermission. Unlike the permission reads, it
        // returns null when the access-controller check throws or initialization fails, and an
        // empty ResourceList when ACLs are off.
        LOG.info("Entering getResources, cluster [" + clusterId + "], service [" + serviceName
                + "], modelName [" + modelName + "], rootResource [" + rootResource
                + "], filter ["+ filter +"].");
        List<Resource> resourceList = new ArrayList<Resource>(10);
        int ret = initPlugin(clusterId, serviceName, installationDirPath, pluginUtil);
        try {
            if (!checkAccessController(clusterId, serviceName)) {
                LOG.info("HBase ACL disabled and resoures are not avaliable.");
                return new ResourceList();
            }
        } catch (IOException e) {
            IOException ex = new IOException(e);
            LOG.error("Failed to check access controller status.", ex);
            return null;
        }
        Admin admin = createAdmin(clusterId, serviceName);
        if (INIT_SUCCESS == ret) {
            if (null != admin) {
                try {
                    if (null == rootResource) {
                        // At the top level the single global entry is offered when the filter is a
                        // case-insensitive substring of the word global.
                        if (StringUtils.containsIgnoreCase(GLOBAL_RESOURCE_TYPE, filter)) {
                            resourceList.add(new Resource(GLOBAL_RESOURCE_TYPE,
                                    GLOBAL_RESOURCE_TYPE, GLOBAL_RESOURCE_TYPE));
                        }
                    } else {
                        if (GLOBAL_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            NamespaceDescriptor[] listNamespaceDescriptors
                                    = admin.listNamespaceDescriptors();
                            for (NamespaceDescriptor namespaceDesc : listNamespaceDescriptors) {
                                // filter by name
                                if (null != namespaceDesc.getName()
                                        && StringUtils.containsIgnoreCase(namespaceDesc.getName(), filter)) {
                                    resourceList.add(new Resource(namespaceDesc.getName(), namespaceDesc.getName(), NAMESPACE_RESOURCE_TYPE));
                                }
                            }
                        } else if (NAMESPACE_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            TableName[] tableNames = admin.listTableNamesByNamespace(rootResource.getResourceName());
                            // only meta table can be authorized permission in hbase namespace
                            if (HBASE_SYSTEM_NAMESPACE_NAME.equals(rootResource.getResourceName())) {
                                // In the hbase namespace only the first table that starts with
                                // hbase:meta and matches the filter is offered, and the loop stops
                                // there.
                                for (TableName tName : tableNames) {
                                    if (tName.getNameAsString().startsWith(HBASE_META_TABLE) &&
                                            StringUtils.containsIgnoreCase(tName.getNameAsString(), filter)) {
                                        resourceList.add(new Resource(tName.getNameAsString(), tName.getNameAsString(), TABLE_RESOURCE_TYPE));
                                        break;
                                    }
                                }
                            } else {
                                for (TableName tName : tableNames) {
                                    // not display HBase temp table and index table
                                    if (tName.getNameAsString().startsWith(HBASE_TEMP_TABLE) ||
                                            tName.getNameAsString().endsWith(INDEX_TABLE_SUFFIX)) {
                                        continue;
                                    }
                                    // filter by name
                                    if (null != tName.getNameAsString() &&
                                            StringUtils.containsIgnoreCase(tName.getNameAsString(), filter)) {
                                        // Here the name and full name are both getNameAsString,
                                        // which omits the default namespace (t1, or ns:t1 for
                                        // another namespace). The table branch below feeds this
                                        // name straight to TableName.valueOf.
                                        resourceList.add(new Resource(tName.getNameAsString(), tName.getNameAsString(), TABLE_RESOURCE_TYPE));
                                    }
                                }
                            }
                        } else if (TABLE_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            // The root's resource name is parsed as the table name, so the form
                            // produced by the namespace branch above round-trips.
                            HTableDescriptor tableDescriptor =
                                    admin.getTableDescriptor(TableName.valueOf(rootResource.getResourceName()));
                            Collection<HColumnDescriptor> families = tableDescriptor.getFamilies();
                            for (HColumnDescriptor hColDesc : families) {
                                // filter by name
                                if (null != hColDesc.getNameAsString() &&
                                        StringUtils.containsIgnoreCase(hColDesc.getNameAsString(), filter)) {
                                    // A family's full name is table=family, e.g. ns:t1=cf, which
                                    // is the form setPermission splits when granting on a family.
                                    resourceList.add(new Resource(hColDesc.getNameAsString(),
                                            rootResource.getResourceName() + TABLE_COLUMN_SEPARATOR + hColDesc.getNameAsString(),
                                            COLUMN_FAMILY_RESOURCE_TYPE));
                                }
                            }
                        } else if (COLUMN_FAMILY_RESOURCE_TYPE.equals(rootResource.getResourceType())
                                && !"hbase:meta=info".equals(rootResource.getResourceFullName())) {
                            //hbase:meta table can not be authorized permission fine grain to qualifier
                            resourceList.add(new Resource("c1", rootResource.getResourceFullName() + QUALIFIER_SEPARATOR + "c1",
                                    QUALIFIER_RESOURCE_TYPE));
                        }
                    }
                } catch (IOException e) {
                    IOException re = new IOException(e.getCause());
                    re.setStackTrace(e.getStackTrace());
                    LOG.error("Exception occurred while getting resources.", re);
                } finally {
                    revokeResource(admin);
                }
            } else {
                LOG.error("Error occurred while initializing the plugin.");
                return null;
            }
        } else {
            LOG.error("Error occurred while initializing the plugin.");
            revokeResource(admin);
            return null;
        }

        // Paging uses the same bounds as getResourcePermission. An IOException while listing still
        // reaches this point and pages whatever was collected before it.
        List<Resource> paginatedResourceList = new ArrayList<Resource>(10);
        List<Resource> sortedResourcesList = sortingResources(resourceList);
        long endNum = (sortedResourcesList.size() <= resCount + startNum) ?
                sortedResourcesList.size() : (resCount + startNum);
        for (long index = startNum ; index < endNum ; index++) {
            int srcIndex = (int) index;
            paginatedResourceList.add(sortedResourcesList.get(srcIndex));
        }
        LOG.info("Exiting getResources, resourceList size." + paginatedResourceList.size());
        return new ResourceList(paginatedResourceList, sortedResourcesList.size());
    }
    /*------------------------------------SETTING RESOURCE PERMISSIONS-------------------------------------*/

    @Override
    public List<ResourceSetPermission> setResourcePermission(int clusterId, String serviceName,
                                                             List<ResourceSetPermission> permissions, UserIdentity uid) {
        // Applies each requested permission and returns the requests that failed, so an empty list
        // means success. The whole input comes back when uid is null, the access-controller check
        // throws, initialization fails or a qualifier full name lacks '='. When ACLs are off
        // nothing is granted and an empty list is returned.
        if(null == uid){
            LOG.error("uid is empty.");
            return permissions;
        }
        LOG.info("Entering setResourcePermission, permissions [" + permissions + "]," +
                "  uid [" + uid.getName() + "].");
        int ret = initPlugin(clusterId, serviceName, installationDirPath, pluginUtil);
        List<ResourceSetPermission> failedOperationList = new ArrayList<ResourceSetPermission>();

        try {
            if (!checkAccessController(clusterId, serviceName)) {
                LOG.info("HBase ACL disalbed and no permissions granted for uid [" + uid.getName() + "].");
                return failedOperationList;
            }
        } catch (IOException e) {
            IOException ex = new IOException(e);
            LOG.error("Failed to check access controller status.", ex);
            return permissions;
        }

        Admin admin = createAdmin(clusterId, serviceName);
        if (INIT_SUCCESS == ret) {
            if (null != admin) {
                // The first pass only validates qualifier requests. It expands every qualifier to
                // table=family:qualifier and rejects the batch if any qualifier appears twice,
                // before anything is granted.
                Set<String> qualifiers = new HashSet<String>();
                Set<String> deplicatedQualifiers = new HashSet<String>();
                for (ResourceSetPermission resourceSetPermission : permissions) {
                    ResourcePermission resourcePermission = resourceSetPermission.getResPerm();
                    Resource resource = resourcePermission.getResource();
                    if (QUALIFIER_RESOURCE_TYPE.equals(resource.getResourceType())) {
                        String resourcefullName = resource.getResourceFullName();
                        String tableName = null;
                        String resourceName = null;
                        if (!StringUtils.isEmpty(resourcefullName)
                                && StringUtils.contains(resourcefullName,TABLE_COLUMN_SEPARATOR)) {
                            // Example: ns:t1=cf:q1,q2 splits into table ns:t1 and the rest
                            // cf:q1,q2.
                            tableName = resourcefullName.split(TABLE_COLUMN_SEPARATOR)[0];
                            resourceName = resourcefullName.split(TABLE_COLUMN_SEPARATOR)[1];
                            // A list of qualifiers is expanded, so ns:t1=cf:q1,q2 registers
                            // ns:t1=cf:q1 and ns:t1=cf:q2. A later request for ns:t1=cf:q2 alone
                            // is caught as a duplicate because single names use the same key form.
                            if (resourceName.indexOf(MULTIPLE_QUALIFIER_SEPARATOR) != -1) {
                                String cfName = resourceName.split(QUALIFIER_SEPARATOR)[0];
                                String[] str = resourceName.split(QUALIFIER_SEPARATOR)[1].split(MULTIPLE_QUALIFIER_SEPARATOR);
                                for (int i = 0; i < str.length; i++) {
                                    if (qualifiers.contains(tableName + TABLE_COLUMN_SEPARATOR + cfName
                                            + QUALIFIER_SEPARATOR + str[i])) {
                                        failedOperationList.add(resourceSetPermission);
                                        deplicatedQualifiers.add(
                                                tableName +TABLE_COLUMN_SEPARATOR + cfName + QUALIFIER_SEPARATOR + str[i]);
                                    } else {
                                        qualifiers.add(tableName + TABLE_COLUMN_SEPARATOR + cfName + QUALIFIER_SEPARATOR + str[i]);
                                    }
                                }
                            } else {
                                if (qualifiers.contains(resourcefullName)) {
                                    failedOperationList.add(resourceSetPermission);
                                    deplicatedQualifiers.add(resourcefullName);
                                } else {
                                    qualifiers.add(resourcefullName);
                                }
                            }
                        } else {
                            // A qualifier without a table part cannot be granted, so the admin is
                            // released and every request is reported as failed.
                            LOG.error("Resource full name is not illegal.");
                            revokeResource(admin);
                            return permissions;
                        }
                    }
                }
                // Any duplicate aborts the whole batch, and the failed list holds the requests
                // that carried the repeated qualifiers; nothing is granted.
                if (deplicatedQualifiers.size() != 0) {
                    LOG.error("Qualifier " + deplicatedQualifiers.toString() + " duplicated.");
                    revokeResource(admin);
                    return failedOperationList;
                }
                // The second pass grants in request order and stops at the first failure, so
                // requests after it are not attempted.
                for (ResourceSetPermission resourceSetPermission : permissions) {
                    ResourcePermission resourcePermission = resourceSetPermission.getResPerm();
                    Resource resource = resourcePermission.getResource();
                    Permission.Action[] actions = parseToPermissionActions(resourcePermission.getPermissions());
                    if (!setPermission(admin, uid, resource, resourcePermission, actions)) {
                        failedOperationList.add(resourceSetPermission);
                        break;
                    }
                }
            } else {
                LOG.error("Error occurred while initializing the plugin.");
                return permissions;
            }
        } else {
            LOG.error("Error occurred while initializing the plugin.");
            revokeResource(admin);
            return permissions;
        }
        // close the admin object
        revokeResource(admin);
        LOG.info("Exiting setResourcePermission.");
        return failedOperationList;
    }
    /*------------------------------------GETTING DEPENDENT PERMISSIONS-------------------------------------*/

    @Override
    public List<ResourceDependPermission> getDependentPermission(int clusterId, String serviceName,
                                                                 List<ResourceSetPermission> permissions) {
        // HBase permissions have no dependencies here, so the input is only logged.
        LOG.info("Entering getDependentPermission, permissions [" + permissions + "].");
        // Always hbase return 0 length
        LOG.info("Exiting getDependentPermission.");
        return new ArrayList<ResourceDependPermission>(0);
    }

    @Override
    public boolean cleanupPlugin(int clusterId, String serviceName) {
        // Nothing is released: login state, cached configurations and the static utility stay in
        // place, and success is reported.
        LOG.info("Entering getDependentPermission.");
        //cleanup success
        return true;
    }

    @Override
    public boolean deleteResourcePermission(int clusterId, String serviceName, UserIdentity uid) {
        // Removes every HBase permission of uid. It returns true when ACLs are off, since there is
        // nothing to revoke, and false when uid is null, the check throws, initialization fails or
        // HBase reports an error.
        if(uid == null) {
            LOG.error("UserIdentity is null.");
            return false;
        }
        LOG.info("Entering deleteResourcePermission, permissions for uid ["
                + uid.getName() + "].");
        int ret = initPlugin(clusterId, serviceName, installationDirPath, pluginUtil);

        try {
            if (!checkAccessController(clusterId, serviceName)) {
                LOG.info("HBase ACL disabled and skip revoke permission for uid [" + uid.getName() + "].");
                return true;
            }
        } catch (IOException e) {
            IOException ex = new IOException(e);
            LOG.error("Failed to check access controller status.", ex);
            return false;
        }

        Admin admin = createAdmin(clusterId, serviceName);
        if (INIT_SUCCESS == ret && admin != null) {
            try {
                // A superuser's five global actions are revoked first. A failure there is only
                // logged, and deletePermission still runs and decides the result.
                if (isSuperUser(uid, serviceName, clusterId)){
                    boolean revokeSuperUser = revokeSuperUser(admin, uid);
                    if(!revokeSuperUser) {
                        LOG.error("Revoking super user permission failed for user [" + uid.getName() + "]");
                    }
                }
                return AccessControllerUtils.deletePermission(getConf(clusterId, serviceName),admin,uid.getName());
            } catch (IOException e) {
                IOException re = new IOException(e.getCause());
                re.setStackTrace(e.getStackTrace());
                LOG.error("Exception occurred while deleting permssion for role "
                        + uid.getName() + ". ", re);
                return false;
            } finally {
                revokeResource(admin);
                LOG.info("Exiting deleteResourcePermission.");
            }
        } else {
            LOG.error("Error occurred while initializing the plugin or a non-secure cluster.");
            revokeResource(admin);
            return false;
        }

    }

    /**
     * Close admin object.
     *
     * @param admin the admin to close
     */
    protected void revokeResource(Admin admin) {
        // Each Admin from createAdmin has a connection of its own, so closing that connection is
        // what frees the cluster resources. A null admin, as returned when creation fails, is
        // ignored.
        if (admin != null) {
            try {
                // The connection is fetched and closed before the admin is closed. Errors are
                // logged rather than thrown, so callers can use this method in finally blocks.
                admin.getConnection().close();
                admin.close();
            } catch (IOException e) {
                IOException re = new IOException(e.getCause());
                re.setStackTrace(e.getStackTrace());
                LOG.error("Close admin failed.", re);
            }
        }
    }

    /**
     * Null-tolerant close for tables and scanners in finally blocks; an IOException is logged
     * rather than propagated.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOG.error("Close resource failed.", e);
            }
        }
    }

    /**
     * set suffix of this hbase new model.
     */
    protected abstract void setSuffix();

    /**
     * get the name of component.
     */
    protected String getComponent() {
        // With suffix "2" this yields HBase2. With an empty suffix it is HBase, which initPlugin
        // may still replace with the service name.
        return "HBase" + suffix;
    }

    /**
     * get the name of HMaster role.
     */
    protected String getRoleHMster() {
        return "HMaster" + suffix;
    }

    /**
     * get the name of RegionServer role.
     */
    protected String getRoleRegionServer() {
        return "RegionServer" + suffix;
    }

    /*------------------------------------Utils-------------------------------------*/
    /**
     * to create the object of hbase admin.
     *
     * @param clusterId the id of cluster
     * @param serviceName the name of hbase service
     *
     * @return Admin
     */
    private Admin createAdmin(final int clusterId, final String serviceName) {
        // Connects to HBase with a one-minute limit and returns an Admin only when the cluster's
        // system tables are usable. A timeout, execution failure, interruption or IOException is
        // logged and yields null. The caller owns the result and must pass it to revokeResource.
        Connection connection = null;
        Callable<Connection> call = new Callable<Connection>() {
            @Override
            public Connection call() throws Exception {
                LOG.info("Creating the connection for cluster  [" + clusterId + "] service  [" + serviceName + "].");
                return ConnectionFactory.createConnection(getConf(clusterId, serviceName));
            }
        };
        // Connecting runs on a dedicated single-thread pool so that future.get can enforce the
        // timeout; the pool is discarded after each call.
        ExecutorService exec = Executors.newFixedThreadPool(1);
        Future<Connection> future = exec.submit(call);
        try {
            // 60 seconds to time out
            connection = future.get(1000 * 60, TimeUnit.MILLISECONDS);
            // A connected but unhealthy cluster is treated like a failure. Its connection is
            // closed here because no Admin will carry it back to the caller.
            if (connection != null && !isHBaseOK(connection)) {
                LOG.error("HBase is not available.");
                connection.close();
                return null;
            }
            return connection == null ? null : connection.getAdmin();
        } catch (TimeoutException | ExecutionException | InterruptedException | IOException e) {
            IOException re = new IOException(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occurred while initializing HBase Admin.", re);
            return null;
        } finally {
            // shutdownNow interrupts the worker if it is still connecting after a timeout, and
            // ends the pool thread in every case.
            exec.shutdownNow();
        }
    }

    /**
     * The cluster counts as healthy when hbase:meta, the namespace table and hbase:acl are all
     * enabled; the checks short-circuit. The temporary Admin is closed while the connection stays
     * open.
     */
    private boolean isHBaseOK(final Connection connection) throws IOException {
        try (Admin admin = connection.getAdmin()) {
            return admin.isTableEnabled(TableName.META_TABLE_NAME)
                    && admin.isTableEnabled(TableName.NAMESPACE_TABLE_NAME)
                    && admin.isTableEnabled(TableName.valueOf(NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR, "acl"));
        }
    }

    /**
     * grant certain rights to users.
     *
     * @param admin HBase admin
     * @param uid Users who need to grant permissions
     * @param resource The resource for granting permissions
     * @param resourcePermission permission
     * @param actions permission actions
     *
     * @return true/false
     */
    private boolean setPermission(Admin admin, UserIdentity uid,
                                  Resource resource, ResourcePermission resourcePermission,
                                  Permission.Action[] actions) {
        // Starts true, so a resource type that matches no branch counts as success.
        boolean isSuccessfull = true;
        // For superusergroup the permission map must contain an enable entry, because its value is
        // unboxed directly; true grants all five global actions and false revokes them.
        if (SUPERUSERGROUP_RESOURCE_TYPE.equals(resource.getResourceType())) {
            // Enable/disable super permission of uid
            if ((Boolean) resourcePermission.getPermissions().get(ENABLE)) {
                isSuccessfull = setSuperUser(admin, uid);
            } else {
                isSuccessfull = revokeSuperUser(admin, uid);
            }
        } else if (GLOBAL_RESOURCE_TYPE.equals(resource.getResourceType())) {
            isSuccessfull = AccessControllerUtils.grantGlobal(admin, uid.getName(), actions);
        } else if (NAMESPACE_RESOURCE_TYPE.equals(resource.getResourceType())) {
            isSuccessfull = AccessControllerUtils.grantOnNamespace(admin, uid.getName(),
                    resource.getResourceName(), actions);
        } else if (TABLE_RESOURCE_TYPE.equals(resource.getResourceType())) {
            // null column & qualifier params mean granting permission on the whole table
            isSuccessfull = AccessControllerUtils.grantOnTable(admin, uid.getName(),
                    TableName.valueOf(resource.getResourceFullName()), null, null, actions);
        } else if (COLUMN_FAMILY_RESOURCE_TYPE.equals(resource.getResourceType())) {
            // The full name default:t1=cf yields table default:t1; without '=', the resource name
            // is used as the table. The family itself always comes from the resource name.
            String[] strArr = resource.getResourceFullName().split(TABLE_COLUMN_SEPARATOR);
            String tableName = strArr.length > 1 ? strArr[0] : resource.getResourceName();
            isSuccessfull = AccessControllerUtils.grantOnTable(admin, uid.getName(),
                    TableName.valueOf(tableName), Bytes.toBytes(resource.getResourceName()), null, actions);
        } else if (QUALIFIER_RESOURCE_TYPE.equals(resource.getResourceType())) {
            String[] strArr = resource.getResourceFullName().split(TABLE_COLUMN_SEPARATOR);
            String tableName = strArr[0];
            String columnFamily = null;
            if (strArr.length > 1) {
                columnFamily = strArr[1].split(QUALIFIER_SEPARATOR)[0];

                // The resource name may list several qualifiers, e.g. q1,q2. &= does not
                // short-circuit, so every qualifier is attempted and a single failure makes the
                // result false.
                String[] qualifiers = resource.getResourceName().split(MULTIPLE_QUALIFIER_SEPARATOR);
                for (String qualifier : qualifiers) {
                    isSuccessfull &= AccessControllerUtils.grantOnTable(admin, uid.getName(),
                            TableName.valueOf(tableName), Bytes.toBytes(columnFamily),
                            Bytes.toBytes(qualifier), actions);
                }
            }
        }
        return isSuccessfull;
    }

    /**
     * This method judge whether the user is a super user.
     *
     * @param uid
     * @param serviceName
     * @param clusterId
     *
     * @return true/false
     */
    private boolean isSuperUser(UserIdentity uid, String serviceName, int clusterId)  {
        if(uid == null) {
            return false;
        }
        Permission.Action[] globalUserPermission =
                AccessControllerUtils.getGlobalUserPermission(getConf(clusterId, serviceName), uid.getName());

        // no global permission means the user is not a super user
        if(globalUserPermission == null || globalUserPermission.length == 0) {
            return false;
        }

        // Prepare a set of all the actions.
        Set<Permission.Action> permissionSet = new HashSet<Permission.Action>();
        // Duplicates collapse in the set, so only the presence of each of the five actions
        // matters, not how often or in what order they appear.
        CollectionUtils.addAll(permissionSet, globalUserPermission);

        // a super user has all five global permissions: ADMIN CREATE EXEC WRITE READ
        return (permissionSet.contains(Permission.Action.ADMIN) && permissionSet.contains(Permission.Action.CREATE)
                && permissionSet.contains(Permission.Action.EXEC) && permissionSet.contains(Permission.Action.WRITE)
                && permissionSet.contains(Permission.Action.READ));
    }

    /**
     * Grants the five global actions that isSuperUser tests for, so a successful call makes
     * isSuperUser true for the same user. A null argument returns false without calling HBase.
     */
    private boolean setSuperUser(Admin admin, UserIdentity uid) {
        if (uid != null && admin != null) {
            return AccessControllerUtils.grantGlobal(admin, uid.getName(),
                    Permission.Action.ADMIN, Permission.Action.CREATE,
                    Permission.Action.READ, Permission.Action.WRITE,
                    Permission.Action.EXEC);
        } else {
            return false;
        }
    }

    /**
     * Mirror of setSuperUser: revokes the same five global actions and returns false without
     * calling HBase when either argument is null.
     */
    private boolean revokeSuperUser(Admin admin, UserIdentity uid) {
        if (uid != null && admin != null) {
            return AccessControllerUtils.revokeGlobal(admin, uid.getName(),
                    Permission.Action.ADMIN, Permission.Action.CREATE,
                    Permission.Action.READ, Permission.Action.WRITE,
                    Permission.Action.EXEC);
        } else {
            return false;
        }
    }

    /**
     * Converts a UI permission map into HBase actions, keeping only true entries with a known key;
     * execute maps to EXEC, and keys such as enable are ignored. For example, {read=true,
     * write=false, execute=true} gives READ and EXEC in the map's iteration order.
     */
    private static Permission.Action[] parseToPermissionActions(
            Map<String, Boolean> permissions) {
        // if permissions is empty then the user does not have permissions
        if (MapUtils.isEmpty(permissions)) {
            return new Permission.Action[0];
        } else {
            //Permission Map is empty then zero permission
            if (CollectionUtils.isEmpty(permissions.entrySet())) {
                return new Permission.Action[0];
            }
        }
        List<Permission.Action> permissionActionList = new ArrayList<Permission.Action>(10);
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            // Entries set to false are dropped rather than turned into anything, so an all-false
            // map gives an empty array.
            if (!entry.getValue()) {
                continue;
            }
            if (ADMIN.equals(entry.getKey())) {
                permissionActionList.add(Permission.Action.ADMIN);
            } else if (CREATE.equals(entry.getKey())) {
                permissionActionList.add(Permission.Action.CREATE);
            } else if (READ.equals(entry.getKey())) {
                permissionActionList.add(Permission.Action.READ);
            } else if (WRITE.equals(entry.getKey())) {
                permissionActionList.add(Permission.Action.WRITE);
            } else if (EXECUTE.equals(entry.getKey())) {
                permissionActionList.add(Permission.Action.EXEC);
            }
        }
        return permissionActionList.toArray(new Permission.Action[permissionActionList.size()]);
    }

    /**
     * Returns all five keys, each preset to false, so combinePermissions and
     * setPermissionViewDetails always see a complete map; actions must not be null. For example,
     * [READ, EXEC] gives read=true and execute=true with the rest false.
     */
    public static Map<String, Boolean> parsePermissionAction(
            Permission.Action[] actions) {
        Map<String, Boolean> permMap = new HashMap<String, Boolean>(16);
        permMap.put(ADMIN, false);
        permMap.put(CREATE, false);
        permMap.put(READ, false);
        permMap.put(WRITE, false);
        permMap.put(EXECUTE, false);

        // Action names are compared case-insensitively with the key names, except EXEC, whose name
        // differs from the key execute; any other action leaves the map unchanged.
        for (Permission.Action action : actions) {
            if (ADMIN.equalsIgnoreCase(action.name())) {
                permMap.put(ADMIN, true);
            } else if (CREATE.equalsIgnoreCase(action.name())) {
                permMap.put(CREATE, true);
            } else if (READ.equalsIgnoreCase(action.name())) {
                permMap.put(READ, true);
            } else if (WRITE.equalsIgnoreCase(action.name())) {
                permMap.put(WRITE, true);
            } else if ("EXEC".equalsIgnoreCase(action.name())) {
                permMap.put(EXECUTE, true);
            }
        }
        return permMap;
    }

    /**
     * Assigns static fields, so the most recent full initPlugin call decides the path and utility
     * used by every instance.
     */
    private static void setDefaultValue(String installPath, IAuthomPluginUtil util) {
        installationDirPath = installPath;
        pluginUtil = util;
    }

    /**
     * Sorts the given list in place by lower-cased name and returns the same list. A null or empty
     * list is returned as is, and a list that cannot be modified or compared is logged and
     * returned unsorted.
     */
    public List<Resource> sortingResources(List<Resource> resourcelist) {
        LOG.info("Sorting Resource List");
        try {
            // In case of empty or null
            if (CollectionUtils.isEmpty(resourcelist)) {
                return resourcelist;
            }
            Collections.sort(resourcelist, new ResourceComparator());
        } catch (ClassCastException | UnsupportedOperationException
                | IllegalArgumentException e) {
            LOG.error("Sorting Resource List Failed : "
                    + ContentUtil.fixExceptionToIOE(e));
        }
        return resourcelist;
    }

    /**
     * Applies the same in-place ordering to permission rows, comparing the names of their
     * resources.
     */
    public List<ResourcePermission> sortingPermissions(List<ResourcePermission> resourcePermissionList) {
        LOG.info("Sorting ResorucePermissions");
        try {
            // In case of empty or null
            if (CollectionUtils.isEmpty(resourcePermissionList)) {
                return resourcePermissionList;
            }

            Collections.sort(resourcePermissionList, new ResourcePermissionComparator());
        } catch (ClassCastException | UnsupportedOperationException
                | IllegalArgumentException e) {
            LOG.error("Sorting Resource List Failed : "
                    + ContentUtil.fixExceptionToIOE(e));
        }
        return resourcePermissionList;
    }

    /**
     * Rewrites a text file so that every line starting with findStr becomes findStr followed by
     * the quoted replacement. Returns false if the file is missing or cannot be read or written.
     * The whole file is held in memory between reading and writing.
     */
    private boolean findAndReplace(final String filePath, final String findStr, final String replaceStr) {
        List<String> lines = new ArrayList<String>(10);
        File file = new File(filePath);
        try (InputStream inputStream = new FileInputStream(file);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
             BufferedReader buffReader = new BufferedReader(inputStreamReader)) {
            LineIterator lineIterator = new LineIterator(buffReader);
            while (lineIterator.hasNext()) {
                String line = lineIterator.next();
                // Only lines that begin exactly with findStr are changed, so indented entries are
                // left alone. For example, keyTab="/old" with replacement /opt/p/hbase.keytab
                // becomes keyTab="/opt/p/hbase.keytab", and anything after the value on that line
                // is dropped.
                if (line.startsWith(findStr)) {
                    line = findStr + '\"' + replaceStr + '\"';
                }
                lines.add(line);
            }
        } catch (FileNotFoundException f) {
            LOG.error("File [" + filePath + "] not found.");
            return false;
        } catch (IOException ioe) {
            IOException re = new IOException(ioe.getCause());
            re.setStackTrace(ioe.getStackTrace());
            LOG.error("Exception occurred file reading file content.",  re);
            return false;
        }

        // make sure the file exists with the default file attributes
        if (!modifyAclRead(file)) {
            return false;
        }

        // Files.newOutputStream with no options creates or truncates the file, so the old content
        // is replaced; each line is ended with the platform separator.
        try (OutputStream fout = Files.newOutputStream(file.toPath());
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fout, "UTF-8");
             BufferedWriter out = new BufferedWriter(outputStreamWriter)) {
            for (String s: lines){
                out.write(s);
                out.write(System.getProperty("line.separator"));
            }
            out.flush();
            return true;
        } catch (IOException ioe) {
            IOException re = new IOException(ioe.getCause());
            re.setStackTrace(ioe.getStackTrace());
            LOG.error("Exception occurred while modifying jaas conf file.", re);
            return false;
        }
    }

    /**
     *  Compare two resources in {@link ResourcePermissionList}
     * */
    private static final class ResourcePermissionComparator implements
            Comparator<ResourcePermission>,Serializable {

        private static final long serialVersionUID = 6830250096696729743L;

        /**
         * Orders rows case-insensitively by resource name only, so names that differ only in case
         * compare equal. Both resources must have a name.
         */
        @Override
        public int compare(ResourcePermission rsrc1, ResourcePermission rsrc2) {
            String resourceName1 = rsrc1.getResource().getResourceName()
                    .toLowerCase(Locale.ENGLISH);
            String resourceName2 = rsrc2.getResource().getResourceName()
                    .toLowerCase(Locale.ENGLISH);
            return resourceName1.compareTo(resourceName2);
        }
    }

    /**
     *  Compare two {@link Resource}
     * */
    private static final class ResourceComparator implements
            Comparator<Resource>,Serializable {

        private static final long serialVersionUID = -7990545530019657062L;
        /**
         * Same case-insensitive comparison, applied to bare resources.
         */
        @Override
        public int compare(Resource rsrc1, Resource rsrc2) {
            String resourceName1 = rsrc1.getResourceName().toLowerCase(Locale.ENGLISH);
            String resourceName2 = rsrc2.getResourceName().toLowerCase(Locale.ENGLISH);

            return resourceName1.compareTo(resourceName2);
        }
    }


    /*----------------------------------------------Add for tenant association--------------------------------------------*/

    @Override
    public PluginCommonResponse createResources(int clusterId, String serviceName,
                                                Map<Resource, List<ResourceProperty>> resources,
                                                UserIdentity uid, String role, Tenant tenant) {
        // HBase don't need to create resource,just mock status.
        // Reports code 1 without touching HBase.
        return new PluginCommonResponse(1, null);
    }

    /**
     * Links a tenant's role to this HBase service. It first checks the requested association type
     * against the service's existing one and, if that is allowed, grants the role base rights
     * through initRolePermission. A non-zero code from the check is returned without touching
     * HBase.
     */
    @Override
    public PluginCommonResponse associateTenantService(int clusterId, String serviceName,
                Tenant tenant, Map<Resource, List<ResourceProperty>> resources,
                String associateType, UserIdentity uid, String role) {
        LOG.info("Entering associateTenantService: " + serviceName + '.');
        PluginCommonResponse pluginCommonResponse = new PluginCommonResponse(0, null);
        checkTenantService(clusterId, serviceName, associateType, pluginCommonResponse);
        if (pluginCommonResponse.getReturnCode() != 0) {
            return pluginCommonResponse;
        }
        // The role is treated as a group identity, so its ACL entries are written under '@' plus
        // the role name.
        return initRolePermission(clusterId, serviceName, getUidByRoleName(role), pluginCommonResponse);
    }

    /**
     * Decides from the first tenant service registered for the service name. An existing share
     * association rejects an exclusive request with code 1, and an existing exclusive association
     * rejects any request with code 2. No existing association, or a share request against share,
     * leaves code 0.
     */
    private void checkTenantService(int clusterId, String serviceName,
                                    String associateType, PluginCommonResponse pluginCommonResponse) {
        List<TenantService> tenantServiceList = pluginUtil.getTenantServicesByServiceName(clusterId, serviceName);
        if (tenantServiceList == null || tenantServiceList.size() == 0) {
            return;
        }
        TenantService obj = tenantServiceList.get(0);
        if ("share".equals(obj.getAssociateType())) {
            if ("exclusive".equals(associateType)) {
                setErrorMsg(pluginCommonResponse, "1", serviceName);
            }
        } else {
            if ("exclusive".equals(obj.getAssociateType())) {
                setErrorMsg(pluginCommonResponse, "2", serviceName);
            }
        }
    }

    /**
     * Gives a role group the base rights a tenant needs by writing "CA" on the hbase:acl row and
     * "X" on the hbase:meta row straight into the hbase:acl table. Failures set code 3, and
     * disabled ACLs return the response unchanged.
     */
    protected PluginCommonResponse initRolePermission(int clusterId, String serviceName,
                                                      UserIdentity uid, PluginCommonResponse pluginCommonResponse) {
        LOG.info("Start init role permission.");
        int ret = initPlugin(clusterId, serviceName, installationDirPath, pluginUtil);

        try {
            // if acl is disable, role can not operate file by permission.
            if (!checkAccessController(clusterId, serviceName)) {
                LOG.info("HBase ACL disabled and skip init role permission of HBase.");
                return pluginCommonResponse;
            }
        } catch (IOException e) {
            IOException ex = new IOException(e);
            LOG.error("Failed to check access controller status.", ex);
            setErrorMsg(pluginCommonResponse, "3");
            return pluginCommonResponse;
        }

        // An initialization failure is only logged. The method still tries createAdmin and reports
        // code 3 only if no admin is obtained.
        if (INIT_SUCCESS != ret) {
            LOG.error("Error occurred while initializing the plugin.");
        }

        Admin admin = createAdmin(clusterId, serviceName);
        if (null != admin && admin.getConnection() != null) {
            // The write goes into the ACL table itself rather than through the grant API. The
            // table is closed by try-with-resources and the admin in finally.
            try (Table table = admin.getConnection().getTable(TableName.valueOf("hbase:acl"))) {
                // make puts
                List<Put> puts = new ArrayList<Put>();
                Map<String, Put> putMap = new HashMap<String, Put>();
                makePuts(putMap, uid.getName());
                puts.addAll(putMap.values());
                table.put(puts);
            } catch (IOException e) {
                IOException re = new IOException(e.getCause());
                re.setStackTrace(e.getStackTrace());
                LOG.error("Exception occurred while initializing role of tenant.", re);
                setErrorMsg(pluginCommonResponse, "3");
            } finally {
                revokeResource(admin);
            }
            LOG.info("Exiting associateTenantService: " + serviceName + '.');
            return pluginCommonResponse;
        } else {
            setErrorMsg(pluginCommonResponse, "3");
            return pluginCommonResponse;
        }
    }

    /**
     * Removes every ACL entry of the role's group identity from hbase:acl through
     * deleteRolePermission.
     */
    @Override
    public PluginCommonResponse disassociateTenantService(int clusterId, String serviceName,
              Tenant tenant, Map<Resource, List<ResourceProperty>> resources,
              List<String> options, UserIdentity uid, String role, boolean force) {
        LOG.info("Entering disassociateTenantService: " + serviceName + '.');
        PluginCommonResponse pluginCommonResponse = new PluginCommonResponse(0, null);
        return deleteRolePermission(clusterId, serviceName, getUidByRoleName(role), pluginCommonResponse);
    }

    /**
     * Wraps a role name as a GROUP identity; the tenant helpers prefix that name with '@' when
     * they address ACL entries.
     */
    private UserIdentity getUidByRoleName(String roleName) {
        UserIdentity uid = new UserIdentity();
        uid.setName(roleName);
        uid.setType(IdentityType.GROUP);
        return uid;
    }

    /**
     * Make sure the file exists, creating it with the default file attributes if needed.
     *
     * @param file the file to check
     * @return true if successful
     * */
    private boolean modifyAclRead(final File file) {
        // Creates the file, if missing, with the attributes from Utils.getDefaultFileAttribute.
        // NIO applies those attributes only on creation, so an existing file keeps its
        // permissions. The channel is closed at once because only the creation side effect is
        // wanted.
        try {
            FileAttribute<Set<PosixFilePermission>> attr = Utils.getDefaultFileAttribute(file, true);
            EnumSet<StandardOpenOption> localEnumSet = EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            Files.newByteChannel(file.toPath(), localEnumSet, attr).close();
        } catch (IOException e) {
            IOException re = new IOException(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Exception occurred file reading file content while getting output stream.", re);
            return false;
        }
        return true;
    }


    /**
     * Restores tenant role entries in hbase:acl for a list of tenants. If the first tenant is
     * exclusive, only that tenant's role is wiped and rewritten; otherwise every listed role whose
     * entries are not exactly the expected pair is cleaned and rewritten. Errors set code 3.
     */
    public PluginCommonResponse associateAllTenantService(final int clusterId, final String serviceName,
                                                          final List<TenantSynResource> listTenant) {
        LOG.info("Entering to associateAllTenantService of " + getComponent());
        PluginCommonResponse pluginCommonResponse = new PluginCommonResponse(0, null);
        // An empty or null list is a successful no-op and does not initialize the plugin.
        if (listTenant == null || listTenant.size() == 0) {
            LOG.info("Exiting associateAllTenantService of " + getComponent());
            return pluginCommonResponse;
        }
        int ret = initPlugin(clusterId, serviceName, installationDirPath, pluginUtil);
        try {
            if (!checkAccessController(clusterId, serviceName)) {
                LOG.info("HBase ACL disabled and skip grant permission for tenant.");
                return pluginCommonResponse;
            }
        } catch (IOException e) {
            IOException ex = new IOException(e);
            LOG.error("Failed to check access controller status.", ex);
            setErrorMsg(pluginCommonResponse, "3");
            return pluginCommonResponse;
        }
        final Admin admin = createAdmin(clusterId, serviceName);
        // Unlike initRolePermission, an initialization failure here stops the work with code 3.
        if (INIT_SUCCESS == ret && admin != null && admin.getConnection() != null) {
            Table table = null;
            ResultScanner rs = null;
            // A null first element skips all work and still reports success.
            if (listTenant.get(0) != null) {
                TenantSynResource tenantSynResource = listTenant.get(0);
                if ("exclusive".equals(tenantSynResource.getAssociateType())) {
                    try {
                        // clear dirty data
                        table = admin.getConnection().getTable(
                                TableName.valueOf("hbase:acl"));
                        List<byte[]> dels = new ArrayList<byte[]>();
                        // The role's column qualifier is '@' plus the role name, so role r1
                        // becomes @r1.
                        dels.add(Bytes.toBytes('@' + tenantSynResource.getRole()));
                        deleteDirtyData(table, dels);
                        // make puts
                        List<Put> puts = new ArrayList<Put>();
                        Map<String, Put> putMap = new HashMap<String, Put>();
                        makePuts(putMap, tenantSynResource.getRole());
                        puts.addAll(putMap.values());
                        table.put(puts);
                    } catch (IOException e) {
                        IOException re = new IOException(e.getCause());
                        re.setStackTrace(e.getStackTrace());
                        LOG.error("Exception occurred while recoverying tenant.", re);
                        setErrorMsg(pluginCommonResponse, "3");
                    } finally {
                        closeQuietly(table);
                        revokeResource(admin);
                    }
                    LOG.info("Exiting associateAllTenantService of " + getComponent());
                    return pluginCommonResponse;
                }
                try {
                    table = admin.getConnection().getTable(
                            TableName.valueOf("hbase:acl"));
                    Scan scan = new Scan();
                    List<String> listRecoveryTenant = new ArrayList<String>();
                    for (TenantSynResource tsr : listTenant) {
                        // One scan covers the ACL-family columns of every listed role, and each
                        // role starts out assumed to need recovery.
                        scan.addColumn(PermissionConstants.ACL_LIST_FAMILY, Bytes.toBytes('@' + tsr.getRole()));
                        listRecoveryTenant.add('@' + tsr.getRole());
                    }
                    rs = table.getScanner(scan);
                    Map<String, List<String>> allTenantPermission = new HashMap<String, List<String>>();
                    if (rs != null) {
                        // Results are grouped by qualifier (the role) into row_value strings; a
                        // cell in row hbase:acl with value CA becomes hbase:acl_CA.
                        for (Result r = rs.next(); r != null; r = rs.next()) {
                            for (Cell cell : r.rawCells()) {
                                if (allTenantPermission.get(Bytes.toString(CellUtil.cloneQualifier(cell))) == null) {
                                    List<String> list = new ArrayList<String>();
                                    list.add(Bytes.toString(CellUtil.cloneRow(cell)) + "_"
                                            + Bytes.toString(CellUtil.cloneValue(cell)));
                                    allTenantPermission.put(Bytes.toString(CellUtil.cloneQualifier(cell)), list);
                                } else {
                                    allTenantPermission.get(Bytes.toString(CellUtil.cloneQualifier(cell))).add(
                                            Bytes.toString(CellUtil.cloneRow(cell)) + "_"
                                                    + Bytes.toString(CellUtil.cloneValue(cell)));
                                }
                            }

                        }
                        rs.close();
                    }
                    Iterator<Map.Entry<String, List<String>>> it = allTenantPermission.entrySet().iterator();
                    if (allTenantPermission.size() != 0) {
                        while (it.hasNext()) {
                            Map.Entry<String, List<String>> entry = it.next();
                            // A role counts as intact, and is dropped from recovery, only when it
                            // has exactly the two entries makePuts writes, hbase:acl_CA and
                            // hbase:meta_X. One extra or missing entry sends it to recovery.
                            if (entry.getValue() != null && entry.getValue().size() == 2 &&
                                    entry.getValue().contains("hbase:acl_CA") &&
                                    entry.getValue().contains("hbase:meta_X")) {
                                listRecoveryTenant.remove(entry.getKey());
                            }
                        }
                    }
                    // Roles still listed have their old cells deleted before fresh puts are
                    // written, so their old entries are replaced by the two base entries.
                    List<byte[]> deleteOlds = new ArrayList<byte[]>();
                    // make puts
                    List<Put> puts = new ArrayList<Put>();
                    Map<String, Put> putMap = new HashMap<String, Put>();
                    for (TenantSynResource obj : listTenant) {
                        if (listRecoveryTenant.contains('@' + obj.getRole())) {
                            deleteOlds.add(Bytes.toBytes('@' + obj.getRole()));
                            makePuts(putMap, obj.getRole());
                        }
                    }
                    puts.addAll(putMap.values());
                    // Deletes run before puts. The reverse order would remove the cells just
                    // written, because both touch the same rows and qualifiers.
                    deleteDirtyData(table, deleteOlds);
                    table.put(puts);
                } catch (IOException e) {
                    IOException re = new IOException(e.getCause());
                    re.setStackTrace(e.getStackTrace());
                    LOG.error("Exception occurred while recoverying tenant.", re);
                    setErrorMsg(pluginCommonResponse, "3");
                } finally {
                    closeQuietly(rs);
                    closeQuietly(table);
                    revokeResource(admin);
                }
            }
        } else {
            LOG.error("Error occurred while initializing the plugin.");
            revokeResource(admin);
            setErrorMsg(pluginCommonResponse, "3");
            return pluginCommonResponse;
        }
        LOG.info("Exiting associateAllTenantService of " + getComponent());
        return pluginCommonResponse;
    }


    /**
     * Delete the role's entries in the rows of the acl table.
     *
     * @param table the acl table
     * @param qualifiers the qualifiers to delete
     *
     * @throws IOException
     * */
    protected void deleteDirtyData(Table table, List<byte[]> qualifiers) throws IOException {
        // Finds the cells of the given qualifiers in the ACL family with a scan, then groups them
        // into one Delete per row so each row changes in a single mutation.
        LOG.info("Delete dirty data.");
        Scan scan = new Scan();
        for (byte[] qualifier : qualifiers) {
            scan.addColumn(PermissionConstants.ACL_LIST_FAMILY, qualifier);
        }
        ResultScanner rs = table.getScanner(scan);
        // Row and qualifier are copied out of each cell, so they stay valid after the scanner is
        // closed.
        List<Pair<byte[], byte[]>> delList = new ArrayList<Pair<byte[], byte[]>>();
        if (rs != null) {
            for (Result r = rs.next(); r != null; r = rs.next()) {
                for (Cell cell : r.rawCells()) {
                    delList.add(new Pair<byte[], byte[]>(CellUtil.cloneRow(cell), CellUtil.cloneQualifier(cell)));
                }
            }
            rs.close();
        }
        List<Delete> deletes = new ArrayList<Delete>();
        Delete delete = null;
        // Deletes are keyed by the row's string form, so two cells in row hbase:acl for roles @a
        // and @b end up as two columns of one Delete.
        Map<String, Delete> deleteMap = new HashMap<String, Delete>();
        for (Pair<byte[], byte[]> rowkey : delList) {
            String rowKeyString = Bytes.toString(rowkey.getFirst());
            delete = deleteMap.get(rowKeyString);
            if (null == delete) {
                delete = new Delete(rowkey.getFirst());
                deleteMap.put(rowKeyString, delete);
            }
            delete.addColumn(PermissionConstants.ACL_LIST_FAMILY, rowkey.getSecond());
        }
        deletes.addAll(deleteMap.values());
        table.delete(deletes);
    }

    /**
     * Prepare puts granting the role "CA" on "hbase:acl" and "X" on "hbase:meta".
     *
     * @param putMap the puts to do, keyed by row
     * @param uid the role who need to authorize permission
     * */
    protected void makePuts(Map<String, Put> putMap, String uid) {
        // putMap gathers puts per row, so calling this for several roles adds columns to the same
        // two Puts: roles a and b give one Put on hbase:acl holding @a and @b, and one on
        // hbase:meta. The values use HBase's one-letter action codes (C create, A admin, X exec).
        // The caller must pass a non-null map to receive the puts.
        LOG.info("Generate put list.");
        if (null == putMap) {
            putMap = new HashMap<String, Put>();
        }
        Put adminCreatePermissionInAcl = putMap.get("hbase:acl");
        if (null == adminCreatePermissionInAcl) {
            adminCreatePermissionInAcl = new Put(Bytes.toBytes("hbase:acl"));
            putMap.put("hbase:acl", adminCreatePermissionInAcl);
        }
        adminCreatePermissionInAcl.addColumn(PermissionConstants.ACL_LIST_FAMILY, Bytes.toBytes('@' + uid),
                Bytes.toBytes("CA"));
        Put excutePermissionInMeta = putMap.get("hbase:meta");
        if (null == excutePermissionInMeta) {
            excutePermissionInMeta = new Put(Bytes.toBytes("hbase:meta"));
            putMap.put("hbase:meta", excutePermissionInMeta);
        }
        excutePermissionInMeta.addColumn(PermissionConstants.ACL_LIST_FAMILY, Bytes.toBytes('@' + uid),
                Bytes.toBytes("X"));
    }

    /**
     * Deletes every hbase:acl cell in the role's '@' column. Disabled ACLs return success, a
     * failed check or failed initialization gives code 4, and a failed deletion gives code 5 with
     * the role name as its argument.
     */
    private PluginCommonResponse deleteRolePermission(int clusterId, String serviceName,
                                    UserIdentity uid, PluginCommonResponse pluginCommonResponse) {
        int ret = initPlugin(clusterId, serviceName, installationDirPath, pluginUtil);

        try {
            // if acl is disable, role can not operate file by permission.
            if (!checkAccessController(clusterId, serviceName)) {
                LOG.info("HBase ACL disabled and skip revoke permission for uid ["
                        + uid.getName() + "].");
                return pluginCommonResponse;
            }
        } catch (IOException e) {
            IOException ex = new IOException(e);
            LOG.error("Failed to check access controller status.", ex);
            setErrorMsg(pluginCommonResponse, "4");
            return pluginCommonResponse;
        }

        Admin admin = createAdmin(clusterId, serviceName);
        if (INIT_SUCCESS == ret && admin != null) {
            Table table = null;
            try {
                // clear dirty data
                table = admin.getConnection().getTable(
                        TableName.valueOf("hbase:acl"));
                List<byte[]> dels = new ArrayList<byte[]>();
                dels.add(Bytes.toBytes('@' + uid.getName()));
                deleteDirtyData(table, dels);
            } catch (IOException e) {
                IOException re = new IOException(e.getCause());
                re.setStackTrace(e.getStackTrace());
                LOG.error("Exception occurred while deleting permssion for role "
                        + uid.getName() + ". " + re);
                setErrorMsg(pluginCommonResponse, "5", uid.getName());
                return pluginCommonResponse;
            } finally {
                revokeResource(admin);
                LOG.info("Exiting disassociateTenantService: " + serviceName + '.');
            }
            return pluginCommonResponse;
        } else {
            LOG.error("Error occurred while initializing the plugin or a non-secure cluster.");
            revokeResource(admin);
            setErrorMsg(pluginCommonResponse, "4");
            return pluginCommonResponse;
        }
    }

    /**
     * Stores the code as the return code and a single description whose ID comes from
     * resIDMapping; args, when given, become the description's parameters. Codes must be numeric
     * strings, since they are parsed as integers.
     */
    private void setErrorMsg(PluginCommonResponse pluginCommonResponse,
                             String resMappingID, Object...args) {
        pluginCommonResponse.setReturnCode(new Integer(resMappingID));
        Description description = null;
        // The one-argument overload passes a null array, which selects the description without
        // parameters. Calls with extra arguments, such as a service or role name, use the
        // parameter form.
        if (null == args) {
            description = new Description(resIDMapping.get(resMappingID));
        } else {
            description = new Description(resIDMapping.get(resMappingID), Arrays.asList(args));
        }
        List<Description> errorDesList = new ArrayList<Description>();
        errorDesList.add(description);
        pluginCommonResponse.setErrorDescription(errorDesList);
    }

    // set error message
    private void setErrorMsg(PluginCommonResponse pluginCommonResponse, String resMappingID) {
        setErrorMsg(pluginCommonResponse,  resMappingID, (Object[]) null);
    }

    /**
     * Set keytab and principal for cluster, and initialize config file.
     */
    private boolean setSecurityConf(final int clusterId,
                                    final String hadoopSecureAuth,
                                    final IAuthomPluginUtil util,
                                    final String serviceName) {
        // Prepares Kerberos client state. It checks that HBase authentication is secure, downloads
        // the keytab, krb5.conf and jaas.conf into the install directory, points jaas.conf at the
        // keytab and principal, reads the authorization settings and server principals, and then
        // logs in. It returns false at the first step that fails, and the login at the end needs
        // every earlier file and property to be in place.
        String hbaseSecureAuth = util.getComponentConfiguration(clusterId, hbaseComponent, roleHMaster,
                HBASE_SITE_XML, "hbase.security.authentication");
        LOG.info("hbase.security.authentication: " + hbaseSecureAuth);
        if (null == hbaseSecureAuth || hbaseSecureAuth.trim().isEmpty()) {
            LOG.error("Failed to retrieve hbase.security.authentication.");
            return false;
        }
        // Simple HBase authentication cannot be combined with a Kerberos login, so the secure
        // setup is refused.
        if (hbaseSecureAuth.equalsIgnoreCase(SIMPLE_SEC_AUTHENTICATION)) {
            LOG.warn("hbase.security.authentication is 'simple', set it to kerberos");
            return false;
        }
        String keyTabPath = installationDirPath + "/hbase.keytab";
        principal = util.getComponentConfiguration(clusterId, hbaseComponent, roleHMaster,
                CORE_SITE_XML, "hbase.kerberos.principal");
        // The keytab is requested for the part of the principal before '@' (user@REALM gives
        // user), so the principal must contain '@'. A non-zero return from the utility means
        // failure.
        int ret = util.getUserKeytab(clusterId, principal.substring(0, principal.indexOf('@')), keyTabPath);
        if (ret != 0) {
            LOG.error("Failed to get keytab file for principal: " + principal.substring(0, principal.indexOf('@'))
                    + " to path: " + keyTabPath);
            return false;
        }

        // Support kerberos
        String krb5Path = installationDirPath + "/krb5.conf";
        ret = util.getConfigFile(clusterId, KERBEROS_COMPONENT, ROLE_KERBEROS_CLIENT,
                KRB5_CONF_FILE, krb5Path);
        if (ret != 0) {
            LOG.error("Failed to get kerberos configuration file to path: " + krb5Path);
            return false;
        }
        String jaasConfPath = installationDirPath + "/jaas.conf";
        ret = util.getConfigFile(clusterId, hbaseComponent, roleHMaster, "hadoop/jaas.conf", jaasConfPath);
        if (ret != 0) {
            LOG.error("Failed to get jaas conf file to path: " + jaasConfPath);
            return false;
        }

        // The downloaded jaas.conf is edited in place so its keyTab and principal entries name the
        // local keytab and the configured principal; both edits must succeed.
        boolean result = findAndReplace(jaasConfPath, "keyTab=", keyTabPath);
        if (!result) {
            LOG.error("Error occurred while modifying the jaas.conf file.");
            return false;
        }

        result = findAndReplace(jaasConfPath, "principal=", principal);
        if (!result) {
            LOG.error("Error occurred while modifying the jaas.conf file.");
            return false;
        }
        // Check the authorization settings of hbase client in security mode
        String hadoopSecAuthorization = util.getComponentConfiguration(clusterId, hbaseComponent, roleHMaster,
                CORE_SITE_XML, "hadoop.security.authorization");
        LOG.info("hadoop.security.authorization: " + hadoopSecAuthorization);
        // The authorization settings only need to exist here; getConf reads their values again
        // when it builds a configuration.
        if (null == hadoopSecAuthorization) {
            LOG.error("Failed to retrieve hadoop.security.authorization.");
            return false;
        }
        String hbaseSecAuthorization = util.getComponentConfiguration(clusterId, hbaseComponent, roleHMaster,
                HBASE_SITE_XML, "hbase.security.authorization");
        LOG.info("hbase.security.authorization: " + hbaseSecAuthorization);
        if (null == hbaseSecAuthorization) {
            LOG.error("Failed to retrieve hbase.security.authorization.");
            return false;
        }

        // principals of HBase and ZooKeeper servers
        hbasePrincipal = util.getComponentConfiguration(clusterId, hbaseComponent, roleHMaster,
                HBASE_SITE_XML, "hbase.master.kerberos.principal");
        // The server principals are read before the login, so getConf, called next, builds its
        // configuration with them.
        zookeeperPrincipal = util.getComponentConfiguration(clusterId, hbaseComponent, roleHMaster,
                CORE_SITE_XML, "zookeeper.kerberos.principal");
        LOG.info("hbasePrincipal: " + hbasePrincipal);
        LOG.info("zookeeperPrincipal: " + zookeeperPrincipal);

        // Set jaas conf file to system, it will be used by login process
        System.setProperty("java.security.auth.login.config", jaasConfPath);
        // These are JVM-wide properties, so they affect every JAAS and ZooKeeper client in the
        // process.
        System.setProperty("zookeeper.server.principal", zookeeperPrincipal);
        // login with krb5.conf and jaas.conf
        try {
            // Hadoop security is configured from the cached client configuration. The first call
            // then logs in from the keytab, and later calls only renew the ticket when needed.
            UserGroupInformation.setConfiguration(getConf(clusterId, serviceName));
            if (isSecurity) {
                if (!hasLoggedIn) {
                    UserGroupInformation.loginUserFromKeytab(principal, keyTabPath);
                    hasLoggedIn = true;
                } else {
                    UserGroupInformation.getCurrentUser().checkTGTAndReloginFromKeytab();
                }
            }
        }
        catch (IOException e) {
            IOException re = new IOException(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Cluster is secure mode, error occurred while authenticating with keytab file and kerberos principal.", re);
            return false;
        }
        return true;
    }

    /**
     * Lists, as one sorted page, the namespaces (under a global root) or tables (under a namespace
     * root) on which the user holds ADMIN at table level. Other root types only log that they are
     * unsupported and give an empty page. Each row carries a null permission map.
     */
    @Override
    public ResourcePermissionList getResourcePermissionbyUser(int clusterId, String serviceName,
                                                           String modelName, Resource rootResource,
                                                           UserIdentity uid, boolean recursive,
                                                           long startNum, long resCount, String filter) {
        ResourcePermissionList resourcePermissionList = new ResourcePermissionList();
        if(null == uid){
            LOG.error("uid is empty.");
            return resourcePermissionList;
        }
        LOG.info("Entering getResourcePermissionbyUser, modelName [" + modelName + "], rootResource ["
                + rootResource + "], uid [" + uid.getName() + ']');
        List<ResourcePermission> resourcePermission = new ArrayList<ResourcePermission>();
        int ret = initPlugin(clusterId, serviceName, installationDirPath, pluginUtil);

        try {
            if (!checkAccessController(clusterId, serviceName)) {
                LOG.info("HBase ACL disabled and no permission data avaliable.");
                return resourcePermissionList;
            }
        } catch (IOException e) {
            IOException ex = new IOException(e);
            LOG.error("Failed to check access controller status.", ex);
            return resourcePermissionList;
        }

        Admin admin = createAdmin(clusterId, serviceName);
        if (INIT_SUCCESS == ret) {
            if (null != admin) {
                StringBuilder sb = new StringBuilder("Only support to get permission ");
                sb.append("of resource type ");
                sb.append(NAMESPACE_RESOURCE_TYPE).append(" or ");
                sb.append(TABLE_RESOURCE_TYPE);
                try {
                    //case1: global scope
                    if (null == rootResource) {
                        LOG.error(sb.toString());
                    } else {
                        if (SUPERUSERGROUP_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            LOG.error(sb.toString());
                        } else if (GLOBAL_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            setResourcePermissionForUser(rootResource, uid, filter, admin, resourcePermission);
                        } else if (NAMESPACE_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            setResourcePermissionForUser(rootResource, uid, filter, admin, resourcePermission);
                        } else if (TABLE_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            LOG.error(sb.toString());
                        } else if (COLUMN_FAMILY_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                            LOG.error(sb.toString());
                        }
                    }
                    List<ResourcePermission> paginatedResourcePermissionList = new ArrayList<ResourcePermission>();
                    List<ResourcePermission> sortedPermissionList = sortingPermissions(resourcePermission);
                    long endNum = (sortedPermissionList.size() <= resCount + startNum) ?
                            sortedPermissionList.size() : (resCount + startNum);
                    for (long index = startNum ; index < endNum ; index++) {
                        int srcIndex = (int) index;
                        paginatedResourcePermissionList.add(sortedPermissionList.get(srcIndex));
                    }
                    resourcePermissionList.setResourceList(paginatedResourcePermissionList);
                    resourcePermissionList.setTotalSubResourceNumber(sortedPermissionList.size());
                } catch (Throwable e) {
                    IOException re = new IOException(e.getCause());
                    re.setStackTrace(e.getStackTrace());
                    LOG.error("Error occurred while getting resource permission.", re);
                } finally {
                    revokeResource(admin);
                }
            } else {
                LOG.error("Error occurred while initializing the plugin.");
                return resourcePermissionList;
            }
        } else {
            LOG.error("Error occurred while initializing the plugin.");
            revokeResource(admin);
            return resourcePermissionList;
        }
        LOG.info("Exiting getResourcePermissionbyUser.");
        return resourcePermissionList;
    }

    /**
     * Checks ADMIN on each table in scope and records what the user administers. Under a global
     * root each namespace appears once if at least one of its tables qualifies; under a namespace
     * root each qualifying table appears by full name. For example, tables ns1:a and ns1:b with
     * ADMIN and ns2:c without give a single row for ns1.
     */
    private void setResourcePermissionForUser(Resource rootResource, UserIdentity uid, String filter,
                      Admin admin, List<ResourcePermission> resourcePermissions) throws Throwable {
        TableName[] tables = null;
        // Scope is every table for a global root or for a root without a name, and otherwise the
        // tables of the named namespace.
        if (GLOBAL_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
            tables = admin.listTableNames();
        } else if (StringUtils.isNotEmpty(rootResource.getResourceName())) {
            tables = admin.listTableNamesByNamespace(rootResource.getResourceName());
        } else {
            tables = admin.listTableNames();
        }
        LOG.info("List all tables: " + (tables == null ? 0 : tables.length));
        if (tables == null || tables.length == 0) {
            LOG.warn("No user table found.");
            return;
        }
        List<String> filterList = new ArrayList<String>();
        for (TableName t : tables) {
            // Empty family and qualifier ask about the whole table, and only ADMIN is tested.
            boolean result = AccessControlClient.hasPermission(admin.getConnection(), t.getNameAsString(),
                    "", "", uid.getName(), new Permission.Action[]{Permission.Action.ADMIN});
            if (result) {
                if (GLOBAL_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                    if (!filterList.contains(t.getNamespaceAsString())) {
                        filterList.add(t.getNamespaceAsString());
                        ResourcePermission resourcePermission = new ResourcePermission(
                                new Resource(t.getNamespaceAsString(), t.getNamespaceAsString(),
                                NAMESPACE_RESOURCE_TYPE),
                                null);
                        resourcePermissions.add(resourcePermission);
                    }
                } else if (NAMESPACE_RESOURCE_TYPE.equals(rootResource.getResourceType())) {
                    ResourcePermission resourcePermission = new ResourcePermission(
                            new Resource(t.getNameWithNamespaceInclAsString(), t.getNameWithNamespaceInclAsString(),
                            TABLE_RESOURCE_TYPE),
                            null);
                    resourcePermissions.add(resourcePermission);
                }
            }
        }
    }
}
