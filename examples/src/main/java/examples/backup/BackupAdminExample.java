/*
 * Dispatches on the first argument to one BackupAdmin operation (backup, restore, stop, list or
 * remove) and prints its outcome. Then, for every command except list, it prints each backup
 * result the admin reports. The admin is opened with try-with-resources, so it is closed before
 * System.exit(0) ends the JVM. An unknown command falls to the empty default branch, but its
 * results are still listed.
 */
package examples.backup;

import com.huawei.hadoop.hbase.backup.BackupResult;
import com.huawei.hadoop.hbase.backup.client.BackupAdmin;
import com.huawei.hadoop.hbase.backup.client.RestoreDescriptor;

import java.util.ArrayList;

import org.apache.hadoop.hbase.HBaseConfiguration;

/**
 * Backs up and restores all HBase tables through BackupAdmin.
 * Usage: backup full|inc [output] | restore label [dataPath] [deleteIfTblExist] | stop backup|restore | list [limit] | remove name
 */
public class BackupAdminExample {
    public static void main(String[] args) throws Exception {
        try (BackupAdmin admin = new BackupAdmin(HBaseConfiguration.create())) {
            switch (args[0]) {
                case "backup":
                    // With a third argument the two-argument overload receives it as the output;
                    // otherwise only the mode is passed.
                    System.out.println("backup: " + (args.length > 2 ? admin.backup(args[1], args[2]) : admin.backup(args[1])));
                    break;
                case "restore":
                    RestoreDescriptor des = new RestoreDescriptor();
                    if (args.length > 2) {
                        des.setDataPath(args[2]);
                    }
                    // Only a fourth argument that parses as true switches the descriptor from
                    // failing on an existing table to deleting it. An absent argument or any other
                    // value leaves the descriptor's defaults.
                    if (args.length > 3 && Boolean.parseBoolean(args[3])) {
                        des.setFailIfTblExist(false);
                        des.setDeleteIfTblExist(true);
                    }
                    System.out.println("restore: " + admin.restore(args[1], des));
                    break;
                case "stop":
                    // Any second argument other than restore, including backup, stops a backup.
                    if ("restore".equals(args[1])) {
                        admin.stopRestore();
                    } else {
                        admin.stopBackup();
                    }
                    break;
                case "list":
                    for (String record : args.length > 1 ? admin.list(Integer.parseInt(args[1])) : admin.list()) {
                        System.out.println(record);
                    }
                    break;
                case "remove":
                    admin.removeBackupRecord(args[1]);
                    break;
                default:
                    break;
            }
            // For list an empty list is iterated, so the record listing is not followed by the
            // result listing.
            for (BackupResult result : "list".equals(args[0]) ? new ArrayList<BackupResult>() : admin.listBackupResult()) {
                System.out.println(result.getBackupName() + " " + result.getBackupPath() + " " + result.isSuccess());
            }
        }
        System.exit(0);
    }
}
