/*
 * Starts a secured HBase mini cluster, writes its settings into a test directory, and creates the
 * permission plug-in by reflection from that directory before any test runs. The tests call the
 * plug-in through its AbstractResourcePermissionManager methods and check the results two ways:
 * through the plug-in's own queries, and directly through AccessControlClient and the hbase:acl
 * table. All tests share one static plug-in and the table t1 with family f, so a grant made in one
 * test stays visible to the others until it is removed.
 */
package com.huawei.hadoop.fm.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.om.model.security.aos.plugin.AbstractResourcePermissionManager;
import com.huawei.hadoop.om.model.security.aos.plugin.IdentityType;
import com.huawei.hadoop.om.model.security.aos.plugin.RecursiveType;
import com.huawei.hadoop.om.model.security.aos.plugin.Resource;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourcePermission;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourceProperty;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourceSetPermission;
import com.huawei.hadoop.om.model.security.aos.plugin.Tenant;
import com.huawei.hadoop.om.model.security.aos.plugin.UserIdentity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.hbase.security.access.SecureTestUtil;
import org.apache.hadoop.hbase.security.access.UserPermission;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.om.LocalAuthomPluginUtil;

/**
 * The HBase permission plug-in, loaded by class name and driven as the authorization service
 * does, against a mini cluster with HBase's AccessController (simple authentication).
 */
public class HBasePermissionPluginTest {
    private static final String PLUGIN = "com.huawei.hadoop.fm.security.aos.plugin.HBasePermissionManager";

    private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

    private static AbstractResourcePermissionManager plugin;

    @BeforeClass
    public static void startCluster() throws Exception {
        // Loading the class before anything else makes a missing plug-in fail before the mini
        // cluster is started.
        Class<?> type = Class.forName(PLUGIN);
        Configuration conf = UTIL.getConfiguration();
        // These settings must be in conf before startMiniCluster, because the servers read them
        // only when they start.
        SecureTestUtil.enableSecurity(conf);
        conf.set("hbase.rpc.protection", "authentication");
        UTIL.startMiniCluster();
        // the AccessController counts as running once hbase:acl is available
        UTIL.waitTableAvailable(AccessControlClient.ACL_TABLE_NAME);
        UTIL.createTable(TableName.valueOf("t1"), "f").close();
        // The site files are written after the cluster starts, so they hold the values
        // startMiniCluster fills in, such as the ports the plug-in must connect to.
        File confDir = new File(UTIL.getDataTestDir("authom").toString());
        confDir.mkdirs();
        // Both files get the same full configuration, so the plug-in sees the same cluster
        // settings whichever file it reads.
        for (String site : new String[] {"core-site.xml", "hbase-site.xml"}) {
            try (OutputStream out = new FileOutputStream(new File(confDir, site))) {
                UTIL.getConfiguration().writeXml(out);
            }
        }
        // The plug-in is assigned before initPlugin is checked, so stopCluster still cleans it up
        // and stops the cluster if initialization returns something other than 1.
        plugin = (AbstractResourcePermissionManager) type.getDeclaredConstructor().newInstance();
        // The map marks the HBase service as share-only, which the tenant test depends on when an
        // exclusive association is refused.
        assertEquals(1, plugin.initPlugin(1, "HBase", confDir.getPath(),
            new LocalAuthomPluginUtil(confDir, Collections.singletonMap("HBase", "share"))));
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        // plugin stays null only if loading or constructing the class failed; the cluster shutdown
        // is skipped in that case too.
        if (plugin != null) {
            assertTrue(plugin.cleanupPlugin(1, "HBase"));
            UTIL.shutdownMiniCluster();
        }
    }

    /**
     * Asks for page 0, up to 100 entries, of the children of root that match filter, and returns
     * their names; a null root means the top level.
     */
    private static List<String> names(Resource root, String filter) {
        List<String> names = new ArrayList<String>();
        for (Resource resource : plugin.getResources(1, "HBase", "", root, 0, 100, filter).getResourceList()) {
            names.add(resource.getResourceName());
        }
        return names;
    }

    @Test
    public void resourcesAtEachLevel() {
        // The levels go global, then namespace, then table, then column family: t1 has exactly one
        // child, its family f.
        assertEquals(Collections.singletonList("global"), names(null, "global"));
        assertTrue(names(new Resource("global", "global", "global"), "").contains("default"));
        assertTrue(names(new Resource("default", "default", "namespace"), "").contains("t1"));
        assertEquals(Collections.singletonList("f"), names(new Resource("t1", "t1", "table"), ""));
    }

    private static UserIdentity role(String name) {
        UserIdentity role = new UserIdentity();
        role.setName(name);
        role.setType(IdentityType.GROUP);
        return role;
    }

    @Test
    public void grantReadAndRevoke() throws Throwable {
        UserIdentity role = role("r1");
        Map<String, Boolean> perms = new HashMap<String, Boolean>();
        perms.put("read", true);
        perms.put("write", false);
        ResourcePermission read = new ResourcePermission(new Resource("t1", "t1", "table"), perms);
        // The same grant goes to r1 and r1x so that the later delete can show whether the role
        // name is matched exactly or only as a prefix.
        for (UserIdentity each : new UserIdentity[] {role, role("r1x")}) {
            plugin.setResourcePermission(1, "HBase", Collections.singletonList(new ResourceSetPermission(read,
                RecursiveType.ONLY_TOP_RESOURCE)), each);
        }
        // Reads the table ACL straight from HBase to prove the plug-in made a real grant, not just
        // one it reports.
        List<UserPermission> acl = AccessControlClient.getUserPermissions(UTIL.getConnection(), "t1");
        assertTrue(acl.toString(), acl.toString().contains("@r1") && acl.toString().contains("READ"));
        // Lists the children of namespace default that match "t1", as seen by role r1; the first
        // entry is table t1 with r1's flags.
        ResourcePermission shown = plugin.getResourcePermission(1, "HBase", "", new Resource("default", "default",
            "namespace"), role, false, 0, 100, "t1").getResourceList().get(0);
        assertEquals(Boolean.TRUE, shown.getPermissions().get("read"));
        // the permissions are set as given: read set to false is revoked
        perms.put("read", false);
        perms.put("write", true);
        plugin.setResourcePermission(1, "HBase", Collections.singletonList(new ResourceSetPermission(read,
            RecursiveType.ONLY_TOP_RESOURCE)), role);
        shown = plugin.getResourcePermission(1, "HBase", "", new Resource("default", "default", "namespace"), role,
            false, 0, 100, "t1").getResourceList().get(0);
        assertEquals(Boolean.FALSE, shown.getPermissions().get("read"));
        assertEquals(Boolean.TRUE, shown.getPermissions().get("write"));
        // Removes every grant the plug-in holds for r1; the ACL is then read again to see which
        // users are left on t1.
        assertTrue(plugin.deleteResourcePermission(1, "HBase", role));
        // deleting r1 leaves the role whose name only begins with r1
        List<String> left = new ArrayList<String>();
        for (UserPermission permission : AccessControlClient.getUserPermissions(UTIL.getConnection(), "t1")) {
            left.add(permission.getUser());
        }
        assertTrue(left.toString(), !left.contains("@r1") && left.contains("@r1x"));
    }

    @Test
    public void tenantAssociationAndOtherOperations() throws Throwable {
        // Associating the tenant role in share mode writes grants for @tenant_role into hbase:acl;
        // the rows hbase:acl and hbase:meta are checked for their exact action letters.
        assertEquals(0, plugin.associateTenantService(1, "HBase", new Tenant(),
            new HashMap<Resource, List<ResourceProperty>>(), "share", null, "tenant_role").getReturnCode());
        assertEquals("CA", aclCell("hbase:acl"));
        assertEquals("X", aclCell("hbase:meta"));
        // a share-only service refuses an exclusive association
        assertEquals(1, plugin.associateTenantService(1, "HBase", new Tenant(),
            new HashMap<Resource, List<ResourceProperty>>(), "exclusive", null, "tenant_role").getReturnCode());
        // Disassociation takes those grants back out, so the cell on the hbase:acl row is gone
        // afterwards.
        assertEquals(0, plugin.disassociateTenantService(1, "HBase", new Tenant(),
            new HashMap<Resource, List<ResourceProperty>>(), new ArrayList<String>(), null, "tenant_role", true)
            .getReturnCode());
        assertEquals(null, aclCell("hbase:acl"));
        // With an empty resource map, createResources returns code 1 here.
        assertEquals(1, plugin.createResources(1, "HBase", new HashMap<Resource, List<ResourceProperty>>(), null, "r",
            new Tenant()).getReturnCode());
        // An empty list of requested permissions yields no dependent permissions.
        assertTrue(plugin.getDependentPermission(1, "HBase", new ArrayList<ResourceSetPermission>()).isEmpty());
    }

    private static String aclCell(String row) throws Exception {
        try (Table acl = UTIL.getConnection().getTable(TableName.valueOf("hbase:acl"))) {
            byte[] value = acl.get(new Get(Bytes.toBytes(row))).getValue(Bytes.toBytes("l"), Bytes.toBytes("@tenant_role"));
            return value == null ? null : Bytes.toString(value);
        }
    }
}
