package examples.nas;

import com.huawei.hadoop.adapter.backup.util.BackupUtil;
import com.huawei.hadoop.adapter.backup.util.HdfsClient;
import com.huawei.hadoop.adapter.backup.util.NasClient;
import com.huawei.hadoop.adapter.backup.util.NasConfig;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * Copies files between the local disk, a NAS (fs.nas.* settings given as -D) and HDFS.
 * Usage: [-Dfs.nas.*=...] verify | nas-up local nasFile keep | nas-down nasFile local
 *        | hdfs-up confDir local hdfsFile nameservice keep | hdfs-down confDir hdfsFile local nameservice
 *        | queues confDir | queue confDir name
 */
public class NasClientExample {
    public static void main(String[] argv) throws Exception {
        Configuration conf = new Configuration();
        String[] a = new GenericOptionsParser(conf, argv).getRemainingArgs();
        switch (a[0]) {
            case "verify":
                NasClient.verifyNasConfig(BackupUtil.getNasConfig(conf));
                break;
            case "nas-up":
                NasClient.uploadFileToNas(nas(conf), a[1], a[2], Integer.parseInt(a[3]));
                break;
            case "nas-down":
                NasClient.downloadFileFromNas(nas(conf), a[1], a[2]);
                break;
            case "hdfs-up":
                new HdfsClient(a[1]).uploadFileToLocalHDFS(a[2], a[3], a[4], Integer.parseInt(a[5]));
                break;
            case "hdfs-down":
                new HdfsClient(a[1]).downloadFileFromLocalHDFS(a[2], a[3], a[4]);
                break;
            case "queues":
                System.out.println(new HdfsClient(a[1]).queryQueueNames());
                break;
            case "queue":
                System.out.println(new HdfsClient(a[1]).checkQueueName(a[2]));
                break;
            default:
                throw new IllegalArgumentException(a[0]);
        }
        System.out.println(a[0] + ": done");
    }

    private static NasConfig nas(Configuration conf) {
        return BackupUtil.getNasConfig(conf);
    }
}
