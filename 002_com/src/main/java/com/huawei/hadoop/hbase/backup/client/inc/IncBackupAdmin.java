package com.huawei.hadoop.hbase.backup.client.inc;

import com.huawei.hadoop.hbase.backup.client.Export;
import com.huawei.hadoop.hbase.backup.exception.MultiBakupException;
import com.huawei.hadoop.hbase.backup.util.BackupUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.mapreduce.Import;
import org.apache.hadoop.mapreduce.Job;

/**
 * Submits the per-table MapReduce jobs of an incremental backup (an export of the cells written
 * between two checkpoints into "/user/hbase/backup/<backupName>/data/<table>") and of its restore
 * (an import of that data into HFiles under "<output>/<table>", bulk loaded afterwards). Every
 * table is tried; the failures are thrown together.
 */
public class IncBackupAdmin {
    private static final String OUTPUT_PATH = "/user/hbase/backup";

    private final Configuration conf;

    public IncBackupAdmin(Configuration conf) {
        this.conf = conf;
    }

    public void backup(Long startTime, Long endTime, String backupName, List<String> tables,
        Map<String, Job> submitted) throws MultiBakupException {
        MultiBakupException failures = new MultiBakupException();
        for (String table : tables) {
            try {
                String output = new Path(OUTPUT_PATH,
                    backupName + Path.SEPARATOR + "data" + Path.SEPARATOR + BackupUtils.fixTableName(table)).toString();
                Job job = Export.createSubmittableJob(new Configuration(conf), null, table, output, startTime, endTime);
                if (null == job) {
                    throw new IOException("Failed to submit the incremental backup job of table " + table + ".");
                }
                submitted.put(table, job);
            } catch (IOException e) {
                failures.addException(e);
            }
        }
        if (!failures.getExceptions().isEmpty()) {
            throw failures;
        }
    }

    public void restore(String tmpBackupName, String input, String output, List<String> tablesWithData,
        List<String> tables, Map<String, Job> submitted) throws MultiBakupException {
        MultiBakupException failures = new MultiBakupException();
        for (String table : tablesWithData) {
            try {
                Configuration jobConf = new Configuration(conf);
                jobConf.set(Import.BULK_OUTPUT_CONF_KEY, output + Path.SEPARATOR + BackupUtils.fixTableName(table));
                Job job = Import.createSubmittableJob(jobConf,
                    // Only the export's output files, or the single file named after the table that a
                    // hbase:acl dump is: the folder also holds the snapshot's manifest.
                    new String[] {table, input + Path.SEPARATOR + "data" + Path.SEPARATOR + BackupUtils.fixTableName(table)
                        + Path.SEPARATOR + "{part-*," + BackupUtils.fixTableName(table) + "}"});
                job.setJobName("IncRestore_" + tmpBackupName + "_" + BackupUtils.fixTableName(table));
                job.submit();
                submitted.put(table, job);
            } catch (IOException e) {
                failures.addException(e);
            } catch (InterruptedException | ClassNotFoundException e) {
                failures.addException(new IOException(e));
            }
        }
        if (!failures.getExceptions().isEmpty()) {
            throw failures;
        }
    }
}
