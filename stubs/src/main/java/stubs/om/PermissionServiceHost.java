package stubs.om;

import com.huawei.hadoop.fm.security.aos.plugin.AbstractHBasePermissionManager;
import com.huawei.hadoop.om.model.security.aos.plugin.AbstractResourcePermissionManager;
import com.huawei.hadoop.om.model.security.aos.plugin.IdentityType;
import com.huawei.hadoop.om.model.security.aos.plugin.RecursiveType;
import com.huawei.hadoop.om.model.security.aos.plugin.Resource;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourcePermission;
import com.huawei.hadoop.om.model.security.aos.plugin.ResourceSetPermission;
import com.huawei.hadoop.om.model.security.aos.plugin.UserIdentity;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.security.access.AccessControllerUtils;
import org.apache.hadoop.hbase.security.access.Permission;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the authorization service's part (the service is not part of this project): loads
 * a permission plug-in by class name, initialises it with the cluster's configuration folder and
 * runs the operation named on the command line for the HBase service "HBase" of cluster 1.
 *
 * Usage: PermissionServiceHost pluginClass confDir resources [type name] [filter]
 *        PermissionServiceHost pluginClass confDir grant|revoke role type name perm[,perm...]
 *        PermissionServiceHost pluginClass confDir show role type name [filter]
 *        PermissionServiceHost pluginClass confDir delete role
 * (type: global, namespace, table, columnFamily, qualifier; name: the full name that resources lists;
 * perm: read, write, create, admin, execute)
 */
public class PermissionServiceHost {
    private static final int CLUSTER = 1;

    private static final String SERVICE = "HBase";

    public static void main(String[] args) throws Exception {
        AbstractResourcePermissionManager plugin = (AbstractResourcePermissionManager) Class.forName(args[0])
            .getDeclaredConstructor().newInstance();
        File confDir = new File(args[1]);
        int init = plugin.initPlugin(CLUSTER, SERVICE, confDir.getPath(),
            new LocalAuthomPluginUtil(confDir, Collections.singletonMap(SERVICE, "share")));
        System.out.println("initPlugin: " + init);
        String op = args[2];
        if ("resources".equals(op)) {
            Resource root = args.length > 4 ? new Resource(args[4], args[4], args[3]) : null;
            String filter = args.length > 5 ? args[5] : (root == null ? "global" : "");
            for (Resource r : plugin.getResources(CLUSTER, SERVICE, "", root, 0, 1000, filter).getResourceList()) {
                System.out.println(r.getResourceType() + " " + r.getResourceFullName());
            }
        } else if ("grant".equals(op) || "revoke".equals(op)) {
            Resource resource = resource(args[4], args[5]);
            Map<String, Boolean> perms = new HashMap<String, Boolean>();
            if ("revoke".equals(op)) {
                // as the service does: the role's own permissions on that one resource, the listed ones false
                perms.putAll(AbstractHBasePermissionManager.parsePermissionAction(own(confDir, args[3], resource)));
            }
            for (String perm : args[6].split(",")) {
                perms.put(perm, "grant".equals(op));
            }
            ResourcePermission rp = new ResourcePermission(resource, perms);
            System.out.println("not set: " + plugin.setResourcePermission(CLUSTER, SERVICE,
                Collections.singletonList(new ResourceSetPermission(rp, RecursiveType.ONLY_TOP_RESOURCE)),
                role(args[3])).size());
        } else if ("show".equals(op)) {
            for (ResourcePermission rp : plugin.getResourcePermission(CLUSTER, SERVICE, "",
                resource(args[4], args[5]), role(args[3]), false, 0, 1000,
                args.length > 6 ? args[6] : "").getResourceList()) {
                System.out.println(rp.getResource().getResourceFullName() + " " + rp.getPermissions());
            }
        } else if ("delete".equals(op)) {
            System.out.println("deleted: " + plugin.deleteResourcePermission(CLUSTER, SERVICE, role(args[3])));
        }
        plugin.cleanupPlugin(CLUSTER, SERVICE);
    }

    /** The resource as the plug-in lists it: a family or qualifier is named by its last part. */
    private static Resource resource(String type, String fullName) {
        boolean column = "columnFamily".equals(type) || "qualifier".equals(type);
        return new Resource(column ? fullName.substring(Math.max(fullName.lastIndexOf('='),
            fullName.lastIndexOf(':')) + 1) : fullName, fullName, type);
    }

    /** The role's own permissions on the resource alone, as AccessControllerUtils reads them for its scope. */
    private static Permission.Action[] own(File confDir, String role, Resource resource) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        conf.addResource(new Path(new File(confDir, "hbase-site.xml").toURI()));
        String type = resource.getResourceType();
        String fullName = resource.getResourceFullName();
        if ("global".equals(type)) {
            return AccessControllerUtils.getGlobalUserPermission(conf, role);
        } else if ("namespace".equals(type)) {
            return AccessControllerUtils.getNamespacePermissions(conf, role, fullName);
        } else if ("table".equals(type)) {
            return AccessControllerUtils.getTablePermissions(conf, role, TableName.valueOf(fullName));
        }
        TableName table = TableName.valueOf(fullName.substring(0, fullName.indexOf('=')));
        String column = fullName.substring(fullName.indexOf('=') + 1);
        if ("columnFamily".equals(type)) {
            return AccessControllerUtils.getColumnFamilyPermissions(conf, role, table, Bytes.toBytes(column));
        }
        List<Permission.Action[]> qualifier = AccessControllerUtils.getQualifierPermissions(conf, role, table,
            Bytes.toBytes(column.substring(0, column.indexOf(':')))).get(resource.getResourceName());
        return qualifier.isEmpty() ? new Permission.Action[0] : qualifier.get(0);
    }

    private static UserIdentity role(String name) {
        UserIdentity uid = new UserIdentity();
        uid.setName(name);
        uid.setType(IdentityType.GROUP);
        return uid;
    }
}
