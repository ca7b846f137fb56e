/*
 * Wraps HBase access control to grant, revoke, look up and bulk-delete permissions at global,
 * namespace, table, column family and qualifier level. Every method prefixes the given name with
 * '@', so all entries are written and read as HBase group entries. Grants and revokes go through
 * Admin and AccessControlClient and report failure as false instead of throwing. Lookups read
 * PermissionStorage directly and return an empty action array when nothing matches or the read
 * fails; the qualifier lookup throws instead. deletePermission scans the ACL table itself and
 * removes every cell belonging to the group.
 */
package org.apache.hadoop.hbase.security.access;

import org.apache.hbase.thirdparty.com.google.common.collect.ArrayListMultimap;
import org.apache.hbase.thirdparty.com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.huawei.hadoop.hbase.tools.bulkload.ContentUtil;

public class AccessControllerUtils {
    
    private static final Logger LOG = LoggerFactory
            .getLogger(AccessControllerUtils.class);
    
    private static final char HBASE_ACL_GROUP_PREFIX = '@';


    /**
     * Sets the group's global actions through Admin.grant; returns false if admin or its
     * connection is null, or if the call fails.
     */
    public static boolean grantGlobal(Admin admin, String user,
            Permission.Action... actions) {
        // An empty action list turns the grant into a revoke, so grantGlobal(admin, "ops")
        // delegates to revokeGlobal with no actions.
        if (actions.length == 0) {
            return revokeGlobal(admin, user);
        }
        try {
            if (admin == null || admin.getConnection() == null) {
                return false;
            }
            // HBase 2's AccessControlClient.grant merges with what is held; the plug-in sets them.
            admin.grant(new UserPermission(HBASE_ACL_GROUP_PREFIX + user,
                    Permission.newBuilder().withActions(actions).build()), false);
            return true;
        } catch (Throwable e) {
            // The logged exception carries the failure's cause and stack trace; the caller only
            // sees false.
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occured while granting global permission.", re);
            return false;
        }
    }


    /**
     * Same flow as grantGlobal, scoped to one namespace; empty actions delegate to
     * revokeFromNamespace.
     */
    public static boolean grantOnNamespace(Admin admin, String user,
            String namespace, Permission.Action... actions) {
        if (actions.length == 0) {
            return revokeFromNamespace(admin, user, namespace);
        }
        try {
            if (admin == null || admin.getConnection() == null) {
                return false;
            }
            admin.grant(new UserPermission(HBASE_ACL_GROUP_PREFIX + user,
                    Permission.newBuilder(namespace).withActions(actions).build()), false);
            return true;
        } catch (Throwable e) {
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occured while granting namespace permission.", re);
            return false;
        }
    }

    /**
     * Same flow for a table; family and qualifier go to the permission builder unchanged, null
     * included, and empty actions delegate to revokeFromTable.
     */
    public static boolean grantOnTable(Admin admin, String user,
            TableName table, byte[] family, byte[] qualifier, Permission.Action... actions) {
        if (actions.length == 0) {
            return revokeFromTable(admin, user, table, family, qualifier);
        }
        try {
            if (admin == null || admin.getConnection() == null) {
                return false;
            }
            admin.grant(new UserPermission(HBASE_ACL_GROUP_PREFIX + user, Permission.newBuilder(table)
                    .withFamily(family).withQualifier(qualifier).withActions(actions).build()), false);
            return true;
        } catch (Throwable e) {
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occured while granting table permission.", re);
            return false;
        }
    }

    /**
     * Returns the actions of the group's first global entry, or an empty array when there is none.
     */
    public static Permission.Action[] getGlobalUserPermission(Configuration conf,
            String userName) {
        LOG.info("Get global user permission of user[{}].",
                ContentUtil.replaceBlank(userName));

        userName = HBASE_ACL_GROUP_PREFIX + userName;
        ListMultimap<String, UserPermission> perms = ArrayListMultimap
                .create();
        // perms starts as an empty multimap, so if the storage read throws, the lookup below finds
        // nothing and an empty array is returned.
        try {
            perms = PermissionStorage.getGlobalPermissions(conf);
        } catch (IOException e) {
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occurred while retrieving the user global permission.", re);
        }
        if (null != perms.get(userName) && !perms.get(userName).isEmpty()) {
            return perms.get(userName).get(0).getPermission().getActions();
        }
        return new Permission.Action[0];
    }


    
	/**
	 * Same lookup for one namespace: the actions of the group's first namespace entry, or an empty
	 * array when that entry is missing or unreadable.
	 */
	public static Permission.Action[] getNamespacePermissions(Configuration conf,
            String userName, String namespace) {
        userName = HBASE_ACL_GROUP_PREFIX + userName;
        ListMultimap<String, UserPermission> perms = ArrayListMultimap
                .create();
        try {
            perms = PermissionStorage
                    .getNamespacePermissions(conf, namespace);
        } catch (IOException e) {
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occurred while retrieving the user namespace permission.", re);
        }
        if (null != perms.get(userName) && !perms.get(userName).isEmpty()) {
            return perms.get(userName).get(0).getPermission().getActions();
        }
        return new Permission.Action[0];
    }


    /**
     * Reads all permissions on the table and returns actions only when the group's first entry has
     * no family, that is, a table-wide grant.
     */
    public static Permission.Action[] getTablePermissions(Configuration conf,
            String userName, TableName tableName) {
        userName =  HBASE_ACL_GROUP_PREFIX + userName;
        ListMultimap<String, UserPermission> perms = ArrayListMultimap
                .create();
        try {
            perms = PermissionStorage.getTablePermissions(conf, tableName);
        } catch (IOException e) {
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occurred while retrieving the user table permission.", re);
        }
        if (null != perms.get(userName) && !perms.get(userName).isEmpty()) {
            // A first entry that names a family gives an empty result here; family entries are
            // read by getColumnFamilyPermissions.
            if (null == ((TablePermission) perms.get(userName).get(0).getPermission()).getFamily()) {
                return perms.get(userName).get(0).getPermission().getActions();
            }
        }
        return new Permission.Action[0];
    }

    /**
     * Returns the actions of the first group entry whose family matches and whose qualifier is
     * null, that is, a grant on the whole column family. A null family, no match or a failed read
     * gives an empty array.
     */
    public static Permission.Action[] getColumnFamilyPermissions(Configuration conf,
            String userName, TableName tableName, byte[] family) {

        userName = HBASE_ACL_GROUP_PREFIX + userName;
        ListMultimap<String, UserPermission> perms = ArrayListMultimap
                .create();
        try {
            perms = PermissionStorage.getTablePermissions(conf, tableName);
        } catch (IOException e) {
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occurred while retrieving the user table permission.", re);
        }
        if (null != family && null != perms.get(userName)
                && !perms.get(userName).isEmpty()) {
            for (UserPermission userPerm : perms.get(userName)) {
                TablePermission tabPerm = (TablePermission) userPerm.getPermission();
                // Families are compared as strings; an entry with a null family converts to null
                // and never equals the requested one.
                if (Bytes.toString(family).equals(Bytes.toString(tabPerm.getFamily()))) {
                    if (tabPerm.getQualifier() == null) {
                        return tabPerm.getActions();
                    }
                }
            }
        }
        return new Permission.Action[0];

    }

    /**
     * Collects the group's qualifier-level grants within one family, keyed by qualifier name, with
     * one action array per entry. Unlike the other lookups, a storage read failure propagates as
     * IOException.
     */
    public static ListMultimap<String, Permission.Action[]> getQualifierPermissions(
            Configuration conf, String userName, TableName tableName,
            byte[] family) throws IOException {

        userName = HBASE_ACL_GROUP_PREFIX + userName;
        ListMultimap<String, UserPermission> perms = ArrayListMultimap
                .create();
        perms = PermissionStorage.getTablePermissions(conf, tableName);
        ListMultimap<String, Permission.Action[]> permlist = ArrayListMultimap.create();
        if (null != family && null != perms.get(userName)
                && !perms.get(userName).isEmpty()) {
            for (UserPermission userPerm : perms.get(userName)) {
                TablePermission tabPerm = (TablePermission) userPerm.getPermission();
                if (Bytes.toString(family).equals(Bytes.toString(tabPerm.getFamily()))) {
                    // Skips entries with a null or empty qualifier, which are family-level grants.
                    // Example: entries (cf, q1, READ), (cf, none, WRITE) and (cf2, q2, READ) with
                    // family cf give {q1=[READ]}.
                    if (StringUtils.isNotEmpty(Bytes.toString(tabPerm.getQualifier()))) {
                        permlist.put(Bytes.toString(tabPerm.getQualifier()),
                                tabPerm.getActions());
                    }
                }
            }
        }
        return permlist;
    }

    /**
     * Revokes the listed global actions from the group via AccessControlClient; returns false when
     * admin or its connection is null, or when the call throws.
     */
    public static boolean revokeGlobal(Admin admin, String user,
            Permission.Action... actions) {
        try {
            if (admin == null || admin.getConnection() == null) {
                return false;
            }
            AccessControlClient.revoke(
                    admin.getConnection(),
                    HBASE_ACL_GROUP_PREFIX + user, actions);
            return true;
        } catch (Throwable e) {
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occured while revoking table permission.", re);
            return false;
        }
    }
    
    /**
     * Same as revokeGlobal for one namespace; grantOnNamespace with empty actions also ends here.
     */
    public static boolean revokeFromNamespace(Admin admin, String user,
            String namespace, Permission.Action... actions) {
        try {
            if (admin == null || admin.getConnection() == null) {
                return false;
            }
            AccessControlClient.revoke(admin.getConnection(), namespace,
                    HBASE_ACL_GROUP_PREFIX + user, actions);
            return true;
        } catch (Throwable e) {
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occured while granting name space permission.", re);
            return false;
        }
    }

    /**
     * Same for a table, family and qualifier; grantOnTable with empty actions ends here.
     */
    public static boolean revokeFromTable(Admin admin, String user,
            TableName table, byte[] family, byte[] qualifier, Permission.Action... actions) {
        try {
            if (admin == null || admin.getConnection() == null) {
                return false;
            }
            AccessControlClient.revoke(admin.getConnection(), table,
                    HBASE_ACL_GROUP_PREFIX + user, family, qualifier, actions);
            return true;
        } catch (Throwable e) {
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occured while revoking table permission.", re);
            return false;
        }
    }

    /**
     * Removes every ACL cell of the group across all rows: it scans the ACL table directly, then
     * deletes in one batch. Returns false when admin or its connection is null, or when any step
     * throws.
     */
    public static boolean deletePermission(Configuration conf, Admin admin,
            String user) throws IOException {

        Table acl = null;
        ResultScanner scanner = null;
        try {

            if (admin == null || admin.getConnection() == null) {
                return false;
            }
            acl = admin.getConnection().getTable(PermissionStorage.ACL_TABLE_NAME);
            // Only column family "l" of the ACL table is scanned. A qualifier matches if it equals
            // the group name or starts with the group name followed by a comma, which covers
            // entries carrying more after the name.
            byte[] aclFamily = Bytes.toBytes("l");
            String tableColumnQualifier = HBASE_ACL_GROUP_PREFIX + user;

            scanner = acl.getScanner(aclFamily);
            Result result = null;

            LOG.info("Deleting permissions for role " + user
                    + " if found any.");

            List<Delete> deletes = new ArrayList<Delete>();

            while ((result = scanner.next()) != null) {

                Delete delete;

                NavigableMap<byte[], byte[]> quailfierMap = result
                        .getFamilyMap(aclFamily);
                if (null == quailfierMap) {
                    continue;
                }
                for (byte[] qualifier : quailfierMap.keySet()) {

                    String qualifierName = Bytes.toString(qualifier);
                    // Example: for user ops, the qualifiers "@ops" and "@ops,cf,q1" are deleted,
                    // while "@ops2" and "ops" are kept because they match neither the exact name
                    // nor the "@ops," prefix.
                    if (!qualifierName.equals(tableColumnQualifier)
                            && !qualifierName.startsWith(tableColumnQualifier + ",")) {
                        continue;
                    }

                    byte[] tableNameAsRowKey = result.getRow();
                    // Each delete targets one row and removes all versions of that single
                    // qualifier, leaving other grantees in the row untouched.
                    delete = new Delete(tableNameAsRowKey);
                    delete.addColumns(aclFamily, qualifier);
                    deletes.add(delete);
                }
            }
            // Skipping the call when nothing matched avoids sending an empty batch; true is
            // returned either way.
            if (!deletes.isEmpty()) {
                acl.delete(deletes);
            }

            LOG.info("Successfully deleted permissions for role " + user);
            return true;
        } catch (Exception e) {
            Exception re = new Exception(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Error occured while deleting role " + user + " permissions.", re);
            return false;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            if (acl != null) {
                acl.close();
            }
        }

    }

}
