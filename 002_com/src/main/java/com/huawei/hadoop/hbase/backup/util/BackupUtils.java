/*
 * Static helpers for an HBase backup and restore tool that work with HBase, HDFS, YARN and a
 * platform redundancy API. Backup names such as "name_checkpoint" and table names flattened by
 * fixTableName into "namespace_table" serve as directory and snapshot names. Restore runs through
 * prepareSnapshot, which rebuilds each table's snapshot metadata and moves its HFiles from a
 * temporary copy into the HBase archive. Finishing a backup runs through completeBackup, which
 * tags checkpoints with "_full" or "_inc", hides or deletes the oldest ones beyond a limit, and
 * moves the ACL, "_ctmeta_" and "backup.info" data into a recovery directory. loadJaasConf sets
 * the JVM-wide Kerberos JAAS property from the platform's per-cluster property files.
 */
package com.huawei.hadoop.hbase.backup.util;

import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPathType;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.hadoop.om.common.utils.EnvUtil;
import com.huawei.hadoop.hbase.tools.TaskType;
import com.huawei.hadoop.hbase.tools.backup.HBaseBackupConstants;
import com.huawei.hadoop.om.hadoop.redundancy.HadoopRedundancyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.SnapshotDescription;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.protobuf.generated.SnapshotProtos;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hbase.snapshot.SnapshotManifest;
import org.apache.hadoop.hbase.snapshot.SnapshotReferenceUtil;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.HFileArchiveUtil;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.hbase.thirdparty.com.google.common.base.Strings;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;

/**
 * Holds no state beyond the logger and constants; methods that build their own FileSystem use
 * FileSystem.newInstance inside try-with-resources, so each closes its own instance and never
 * touches the shared cached one.
 */
public class BackupUtils {
    private static final Log LOG = LogFactory.getLog(BackupUtils.class);

    private static final String PROPERTIES_SUFFIX = ".properties";
    private static final String JAAS_CONF_CONFIG_NAME = "java.security.auth.login.config";
    private static final String JAAS_CONF_FILE_NAME = "jaas.conf";
    /**
     * Key looked up in the agent profile file; DEFAULT_CLUSTER_ID is used when the file is
     * missing, holds no such line, or cannot be read.
     */
    private static final String CLUSTER_ID_ENV = "CLUSTER_ID";
    private static final String DEFAULT_CLUSTER_ID = "1";
    private static final String OM_PROFILE = ".om_profile";

    /**
     * Get all non-system tables from HBase.
     *
     * @param conf Configuration
     * @return all tables
     * @throws IOException any exception
     */
    public static List<String> getAllTablesAsString(Configuration conf) throws IOException {
        // A null configuration fails early as an IOException rather than inside ConnectionFactory.
        if (null == conf) {
            throw new IOException("Failed to get all tables cause the configuration is null.");
        }
        List<String> tables = new ArrayList<>();
        // Connection and Admin are opened per call and closed by try-with-resources, so callers
        // pay a full connection setup each time.
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin()) {
            for (TableName table : admin.listTableNames()) {
                // System tables (those in HBase's system namespace) are excluded; the names come
                // back as "namespace:qualifier" strings in the order the Admin listed them.
                if (!table.isSystemTable()) {
                    tables.add(table.getNameAsString());
                }
            }
        }
        return tables;
    }

    public static String replaceBlank(final String value) {
        // Returns "" for both null and empty input, so callers can concatenate the result into log
        // messages without null checks.
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        // Strips tab, carriage return and newline characters only; spaces stay, e.g. "a\tb c\n"
        // becomes "ab c".
        return value.replaceAll("\t|\r|\n", "");
    }

    /**
     * Create the specified file.
     *
     * @param path       Path
     * @param fileName   File name
     * @param fs         FileSystem
     * @param permission FsPermission
     * @throws IOException any exception
     */
    public static void checkThenCreateFile(final Path path, final String fileName, FileSystem fs,
                                           FsPermission permission) throws IOException {
        if (null == path || StringUtils.isEmpty(fileName) || null == fs || null == permission) {
            throw new IOException("Failed to create file.");
        }
        Path filePath = new Path(path, fileName);
        // An existing file has only its permission reset; createNewFile below then leaves its
        // content untouched.
        if (fs.exists(filePath)) {
            fs.setPermission(filePath, permission);
        }
        // The parent is created with the same permission as the file when it does not exist yet.
        if (!fs.exists(path)) {
            fs.mkdirs(path, permission);
        }
        fs.createNewFile(filePath);
    }

    /**
     * Create a folder in the file system, specifying the path.
     *
     * @param path       Path
     * @param fs         FileSystem
     * @param permission Permission
     * @return true if created successfully, otherwise false
     * @throws IOException any exception
     */
    public static boolean mkdir(final Path path, final FileSystem fs, final FsPermission permission) throws IOException {
        // Returns true for a path that already exists, even if it is a file rather than a
        // directory, so callers cannot tell "created" from "already there".
        if (!fs.exists(path)) {
            return fs.mkdirs(path, permission);
        }
        return true;
    }

    /**
     * Turns any Throwable into an IOException, optionally with a new message built from msg.
     */
    public static IOException fixExceptionToIOE(Throwable e, String... msg) {
        // A null input yields null, so callers that throw the result directly must not pass null.
        if (null == e) {
            return null;
        }
        if (msg == null || msg.length == 0) {
            // With no messages, an IOException is returned unchanged and anything else is wrapped
            // with the original as its cause.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }
        StringBuilder builder = new StringBuilder();
        // Messages are joined with commas, skipping the comma while the builder is still empty:
        // ("a", "b") gives "a,b" and ("", "x") gives "x".
        for (String message : msg) {
            if (builder.length() == 0) {
                builder.append(message);
            } else {
                builder.append(",").append(message);
            }
        }
        // When every message is empty, the original exception's message is used instead.
        IOException ne = new IOException(0 == builder.length() ? e.getMessage() : builder.toString());
        // The new exception takes over the original stack trace and the original's cause, not the
        // original itself, so the original's own type does not appear in the cause chain.
        ne.setStackTrace(e.getStackTrace());
        ne.initCause(e.getCause());
        return ne;
    }

    /**
     * Convert a table name to the form namespace_table, adding the default namespace if none is given.
     * @param tableName table name
     * @return table name
     */
    public static String fixTableName(String tableName) {
        // Null or empty names map to null, which callers pass on into Path construction.
        if (StringUtils.isEmpty(tableName)) {
            return null;
        }
        // In old version, table name format is only table name, must contain namespace, :, and table name.
        if (!tableName.contains(Character.toString(':'))) {
            // A name without a namespace gets "default:", e.g. "t1" becomes "default:t1".
            tableName = NamespaceDescriptor.DEFAULT_NAMESPACE_NAME_STR + ':' + tableName;
        }
        // Every colon becomes an underscore, so "ns:t1" gives "ns_t1" and "t1" gives "default_t1";
        // this flattened form names per-table directories and snapshots.
        return tableName.replace(':', '_');
    }

    /**
     * Analyze all tasks.
     *
     * @param task      Task records in the task file
     * @param separator Separator to divide the task record
     * @param taskType  Type of the tasks to collect
     * @return map with key(first field)-value(second field) of the records of the given task type
     * @throws IOException
     */
    public static Map<String, String> analyzeTask(final List<String> task, final String separator,
                                                  final TaskType taskType) throws IOException {
        // A null list or empty separator is rejected, while an empty list yields an empty map.
        if (null == task || StringUtils.isEmpty(separator)) {
            throw new IOException("Failed to analyze task file cause giving the wrong parm.");
        }
        Map<String, String> taskMap = new HashMap<>();
        for (String line : task) {
            // The separator is a regular expression for String.split, and trailing empty fields
            // are dropped, so "t1@x@" has two fields and is rejected.
            String[] apart = line.split(separator);
            // Every line must have exactly three fields, "key<sep>value<sep>TaskType", and one
            // malformed line fails the whole file.
            if (3 != apart.length) {
                throw new IOException("Failed to analyze task content : " + replaceBlank(line) + " in taskfile.");
            }
            // The third field must exactly match a TaskType constant name; only lines of the
            // requested type are kept, and a later line with the same key overwrites an earlier
            // one.
            if (TaskType.valueOf(apart[2]).equals(taskType)) {
                taskMap.put(apart[0], apart[1]);
            }
        }
        return taskMap;
    }

    /**
     * Make output stream of specified file from HDFS.
     *
     * @param outputDir  Output directory
     * @param fileName   File name
     * @param fs         FileSystem
     * @param permission Permission
     * @return HDFS output stream
     * @throws IOException
     */
    public static FSDataOutputStream getOutStream(final Path outputDir, final String fileName, final FileSystem fs, FsPermission...permission)
            throws IOException {
        // Returns null instead of throwing when a required argument is missing.
        if (null == outputDir || StringUtils.isEmpty(fileName) || null == fs) {
            return null;
        }
        Path fullPath = new Path(outputDir, fileName);
        FSDataOutputStream out = null;
        // An existing regular file is appended to, so repeated calls keep adding records to the
        // same file.
        if (fs.exists(fullPath) && fs.getFileStatus(fullPath).isFile()) {
            out = fs.append(fullPath);
        } else {
            // A new file (or a path that is a directory) goes through FileSystem.create with the
            // first permission, so callers must pass at least one permission when the file may not
            // exist yet.
            out = FileSystem.create(fs, fullPath, permission[0]);
        }
        if (null == out) {
            LOG.error("Failed to file " + replaceBlank(fullPath.toString()) + ".");
            return null;
        }
        LOG.debug("Successfully got HDFS output stream.");
        return out;
    }

    /**
     * Looks up a YARN application report for a MapReduce-style job id.
     */
    public static ApplicationReport getJobMetaByJobId(Configuration conf, String jobId) throws YarnException, IOException {
        if (null == conf || StringUtils.isEmpty(jobId)) {
            LOG.error("The jobID cannot be empty.");
            return null;
        }
        // A fresh YarnClient is created, started and always stopped in the finally block, so no
        // client outlives the call.
        YarnClient client = YarnClient.createYarnClient();
        try {
            client.init(conf);
            client.start();
            // Every "job" substring becomes "application", e.g. "job_1_0001" becomes
            // "application_1_0001", before ConverterUtils parses the id.
            return client.getApplicationReport(ConverterUtils.toApplicationId(jobId.replace("job", "application")));
        } finally {
            client.stop();
        }
    }

    /**
     * setup target path string
     * @param path
     * @param pathString
     * @return
     */
    public static String getTargetPath(BackupPath path, String...pathString) {
        // pathString must hold at least one element; the parts are joined with "/", e.g. ("/bk",
        // "cp1", "backup.info") gives "/bk/cp1/backup.info".
        StringBuilder builder = new StringBuilder(pathString[0]);
        for (int i = 1; i < pathString.length; i ++) {
            builder.append("/").append(pathString[i]);
        }
        // Only DISTCP backup paths get a remote HDFS scheme and authority; other types and a null
        // BackupPath return the plain joined string.
        if (path != null && BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
            return getHDFSXPath(builder.toString(), path);
        }
        return builder.toString();
    }
    
    /**
     * Get HDFS X Path
     *
     * @param path hdfs path
     * @param backupPath backup path
     * @return String
     */
    public static String getHDFSXPath(final String path, BackupPath backupPath) {
        // String.valueOf turns a null path into the string "null" rather than throwing.
        String remotePath = String.valueOf(path);
        if (!remotePath.startsWith("hdfs://haclusterX")) {
            if (backupPath != null && !StringUtils.isEmpty(backupPath.getRemoteHdfsInstance())) {
                if (!remotePath.startsWith("hdfs://")) {
                    remotePath = "hdfs://" + backupPath.getRemoteHdfsInstance() + remotePath;
                }
                
            } else {
                LOG.warn("Remote name service is not specified, use default: hdfs://haclusterX instead.");
                remotePath = "hdfs://haclusterX" + remotePath;
            }
        } else {
            LOG.warn(remotePath + " is already start with remote nameservice, skip add the specified nameservice: " + 
                    ((backupPath != null) ? backupPath.getRemoteHdfsInstance() : "null") + ".");
        }
        return remotePath;
    }

    /**
     * Joins the parts like getTargetPath, then qualifies the result against fs, so
     * "/user/hbase/backup" gains fs's scheme and authority.
     */
    public static String getLocalHDFSPath(FileSystem fs, String...path) {
        StringBuilder builder = new StringBuilder(path[0]);
        for (int i = 1; i < path.length; i ++) {
            builder.append("/").append(path[i]);
        }
        String removePath = builder.toString();
        return fs.makeQualified(new Path(removePath)).toString();
    }

    public static String getSnapshotName(String backupName, String tableName) {
        return backupName + '_' + fixTableName(tableName);
    }

    /**
     * Get the path of temp file.
     *
     * @param fs      File system
     * @param tmpPath Temp path
     * @return Real path
     */
    public static String getRealPath(FileSystem fs, String tmpPath, String snapshotName, Configuration conf) {
        // tmpPath must have at least five levels, laid out as
        // .../namespace/table/region/family/file; each name is read by walking up the parents.
        Path path = new Path(tmpPath);
        String fileName = path.getName();
        String familyName = path.getParent().getName();
        String regionName = path.getParent().getParent().getName();
        String tableName = path.getParent().getParent().getParent().getName();
        String namespace = path.getParent().getParent().getParent().getParent().getName();
        String realPath = null;
        try {
            // The file is first looked for in the HDFS snapshot of the HBase root directory named
            // snapshotName, under the table's directory there.
            Path snapshotPath = getSnapshotPath(CommonFSUtils.getRootDir(conf), snapshotName);
            Path snapshotHFile = getAbsolutePath(fs, snapshotPath, namespace, tableName, regionName, familyName, fileName);
            if (!fs.exists(snapshotHFile)) {
                // When the file is not in the live table layout, the "archive" subtree of the same
                // HDFS snapshot is tried with the same relative layout.
                Path archiveFile = getAbsolutePath(fs, new Path(snapshotPath, "archive"), namespace, tableName, regionName,
                        familyName, fileName);
                if (fs.exists(archiveFile)) {
                    realPath = archiveFile.toString();
                } else {
                    LOG.error("Could not find the snapshot file(s). It should be impossible.");
                }
            } else {
                realPath = snapshotHFile.toString();
            }
        } catch (IOException e) {
            LOG.error("Failed to check the hfile to copy.", fixExceptionToIOE(e));
        }
        return realPath;
    }

    /**
     * Get snapshot path.
     *
     * @param rootDir      Root directory for HBase
     * @param snapshotName Snapshot name
     * @return Snapshot path
     * @throws IOException
     */
    public static Path getSnapshotPath(final Path rootDir, final String snapshotName) throws IOException {
        if (null != rootDir && !StringUtils.isEmpty(snapshotName)) {
            // The HDFS snapshot of the root directory that takeSnapshot makes under the same name.
            return new Path(rootDir,
                    new Path(HdfsConstants.DOT_SNAPSHOT_DIR, snapshotName));
        }
        throw new IOException("Failed to get snapshot path. Must specify root directory and snapshot name.");
    }

    private static Path getAbsolutePath(FileSystem fs, Path baseDir, String ns, String tableName, String regionName,
                                        String familyName, String fileName) {
        // Builds baseDir's table directory for ns:table, appends region/family/file and qualifies
        // it with fs.
        Path snapshotTableDir = CommonFSUtils.getTableDir(baseDir, TableName.valueOf(ns, tableName));
        Path snapshotFile = new Path(snapshotTableDir, new Path(regionName, new Path(familyName, fileName)));
        return fs.makeQualified(snapshotFile);
    }

    /**
     * Get the list of storer files for the snapshot, each element in the list is an Pair.
     *
     * @param conf        Configuration
     * @param fs          FileSystem
     * @param snapshotDir Snapshot directory
     * @return List of each file for the snapshot.
     * @throws IOException
     */
    public static List<Pair<SnapshotProtos.SnapshotFileInfo, Long>> getSnapshotFiles(final Configuration conf,
                                                                                     final FileSystem fs, final Path snapshotDir)
            throws IOException {
        // Reads the snapshot's description from snapshotDir; the table name inside it becomes the
        // table used for every HFile link built below.
        org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDescription snapshotDesc = SnapshotDescriptionUtils
                .readSnapshotInfo(fs, snapshotDir);
        List<Pair<SnapshotProtos.SnapshotFileInfo, Long>> files = new ArrayList<>();
        TableName table = TableName.valueOf(snapshotDesc.getTable());
        LOG.info("Loading Snapshot '" + snapshotDesc.getName() + "' hfile list");
        // Visits every store file that the snapshot manifest references, region by region and
        // family by family.
        SnapshotReferenceUtil.visitReferencedFiles(conf, fs, snapshotDir, snapshotDesc,
                (regionInfo, family, storeFile) -> {
                    // Reference files (half-file pointers left by splits) are skipped; only real
                    // HFiles are listed.
                    if (storeFile.hasReference()) {
                        LOG.debug("Skip copy reference file since the source file copied.");
                    } else {
                        // Each file is recorded as an HFileLink path naming table, encoded region,
                        // family and file, which getFilePath later decodes back to a real path.
                        Path path = HFileLink.createPath(table, regionInfo.getEncodedName(), family, storeFile.getName());
                        SnapshotProtos.SnapshotFileInfo fileInfo = SnapshotProtos.SnapshotFileInfo.newBuilder().
                                setType(SnapshotProtos.SnapshotFileInfo.Type.HFILE).setHfile(path.toString())
                                .build();
                        // The size stored in the manifest is used when present; otherwise the link
                        // is resolved and its file status fetched, which costs one filesystem
                        // lookup per file.
                        long size = storeFile.hasFileSize() ? storeFile.getFileSize() :
                                HFileLink.buildFromHFileLinkPattern(conf, path).getFileStatus(fs).getLen();
                        files.add(new Pair(fileInfo, size));
                    }
                });

        return files;
    }

    /**
     * Get source file path from snapshot.
     *
     * @param inputInfo Snapshot file name info
     * @param conf      Configuration
     * @return Source file path
     * @throws IOException
     */
    public static String getFilePath(SnapshotProtos.SnapshotFileInfo inputInfo, Configuration conf) throws IOException {
        Path path = null;
        // Decodes an HFileLink path made by getSnapshotFiles into the HFile's path under the live
        // table directory of the current HBase root.
        Path rootdir = CommonFSUtils.getRootDir(conf);
        if (SnapshotProtos.SnapshotFileInfo.Type.HFILE.equals(inputInfo.getType())) {
            Path inputPath = new Path(inputInfo.getHfile());
            // The family comes from the link's parent directory, while table, region and HFile
            // name are all parsed out of the link file name itself.
            String family = inputPath.getParent().getName();
            TableName table = HFileLink.getReferencedTableName(inputPath.getName());
            String region = HFileLink.getReferencedRegionName(inputPath.getName());
            String hfile = HFileLink.getReferencedHFileName(inputPath.getName());
            path = new Path(CommonFSUtils.getTableDir(rootdir, table), new Path(region, new Path(family, hfile)));
            // Returns the same path as path.toString(); only HFILE entries are accepted, and any
            // other type throws.
            return path.getParent() + "/" + path.getName();
        }
        throw new IOException("Invalid File Type: " + inputInfo.getType().toString());
    }

    public static void prepareSnapshot(final Path tmpPath, final String backupName, final List<String> tableList,
                                       final Configuration conf)
            throws IOException {
        // One FileSystem instance serves all tables and is closed when the loop ends or fails.
        try (FileSystem fs = FileSystem.newInstance(conf)) {
            for (String table : tableList) {
                // System tables and the "_ctmeta_" table are skipped; completeBackup moves those
                // directories elsewhere, so they are not restored through snapshots.
                if (TableName.valueOf(table).isSystemTable() || "_ctmeta_".equals(table)) {
                    continue;
                }
                // create snapshot directory
                prePareSnapshotInfo(tmpPath, backupName, table, fs, conf);

                Path snapshotDir = SnapshotDescriptionUtils
                        .getCompletedSnapshotDir(getSnapshotName(backupName, table), CommonFSUtils.getRootDir(conf));
                List<Pair<SnapshotProtos.SnapshotFileInfo, Long>> snapshotInfo = getSnapshotFiles(conf, fs, snapshotDir);
                // HFiles for a table are expected flat, directly under tmpPath/namespace_table,
                // keyed by file name.
                Path tmpTablePath = new Path(tmpPath, BackupUtils.fixTableName(table));
                prepareHFile(tmpTablePath, snapshotInfo, fs, conf);
                LOG.debug("Prepare snapshot file to restore successed for table " + table + ".");
            }
        } catch (IOException e) {
            LOG.error("Failed to prepare snapshot file to restore.");
            // Any failure aborts the remaining tables, and the rethrown exception keeps only the
            // original message, not its stack trace.
            throw new IOException("Failed to prepare snapshot file to restore. Details=" + e.getMessage());
        }
    }

    /**
     * Builds a completed HBase snapshot named "backupName_namespace_table" from a backup copy
     * stored under tmpPath.
     */
    private static void prePareSnapshotInfo(Path tmpPath, String backupName, String tableName, FileSystem fs, Configuration conf)
            throws IOException {
        Path fullBackupPath = new Path(tmpPath, fixTableName(tableName));

        // The copied snapshot description is read from tmpPath/namespace_table; its recorded table
        // may differ from the table being restored.
        org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDescription desc = SnapshotDescriptionUtils.readSnapshotInfo(fs, fullBackupPath);
        Path snapshotDir = SnapshotDescriptionUtils.getCompletedSnapshotDir(getSnapshotName(backupName, tableName),
                CommonFSUtils.getRootDir(conf));
        // mkdir also returns true for an existing directory, so an existing snapshot directory is
        // overwritten rather than skipped.
        if (mkdir(snapshotDir, fs, HBaseBackupConstants.DEFAULT_PERMISSION)) {

            TableName originalTable = TableName.valueOf(desc.getTable());
            // The description is rewritten with the new snapshot name and target table, so HBase
            // sees it as a snapshot of tableName.
            SnapshotDescriptionUtils.writeSnapshotInfo(desc.toBuilder().setName(getSnapshotName(backupName, tableName))
                            .setTable(tableName).build(), makeDir(fs, snapshotDir, false), fs);
            Path lastBackupPath = new Path(tmpPath, new Path("data", fixTableName(tableName)));
            // Three cases: an incremental copy under tmpPath/data/namespace_table rebuilds the
            // manifest with its schema; a differing table name rebuilds it only to rename;
            // otherwise the stored data.manifest is moved unchanged into the snapshot directory.
            if (fs.exists(lastBackupPath)) {
                reBuildSnapshotManifest(tmpPath, backupName, tableName, fs, conf, false);
            } else if (!originalTable.equals(TableName.valueOf(tableName))) {
                reBuildSnapshotManifest(tmpPath, backupName, tableName, fs, conf, true);
            } else {
                fs.rename(new Path(fullBackupPath, "data.manifest"),
                        makeDir(fs, snapshotDir, false));
            }
        }
    }

    private static void reBuildSnapshotManifest(Path snapshotPath, String backupName,
                                                String tableName, FileSystem fs, Configuration conf, boolean onlyUpdateName)
            throws IOException {
        // Region manifests always come from snapshotPath/namespace_table.
        SnapshotManifest original = getSnapshotManifest(snapshotPath, tableName, fs, conf);
        Path targetPath = null;
        if (onlyUpdateName) {
            // With onlyUpdateName the schema comes from the same copy as the regions; otherwise it
            // comes from snapshotPath/data/namespace_table.
            targetPath = snapshotPath;
        } else {
            targetPath = new Path(snapshotPath, "data");
        }
        SnapshotManifest target = getSnapshotManifest(targetPath, tableName, fs, conf);
        org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDataManifest.Builder dataManifestBuilder = org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDataManifest
                .newBuilder();
        // The table descriptor is rebuilt under tableName by copying every column family and every
        // descriptor value from the schema source.
        TableDescriptorBuilder tableDescriptorBuilder = TableDescriptorBuilder.newBuilder(TableName.valueOf(tableName));
        Arrays.asList(target.getTableDescriptor().getColumnFamilies())
                .forEach(c -> tableDescriptorBuilder.setColumnFamily(ColumnFamilyDescriptorBuilder.copy(c)));
        target.getTableDescriptor().getValues().entrySet()
                .forEach(c -> tableDescriptorBuilder.setValue(c.getKey(), c.getValue()));
        dataManifestBuilder.setTableSchema(ProtobufUtil.toTableSchema(tableDescriptorBuilder.build()));
        // Point every region manifest at the target table name.
        for (org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotRegionManifest region : original.getRegionManifests()) {
            // Each region's info gets tableName, so region manifests and table schema agree after
            // a rename.
            HBaseProtos.RegionInfo info = region.getRegionInfo().toBuilder()
                    .setTableName(ProtobufUtil.toProtoTableName(TableName.valueOf(tableName))).build();
            dataManifestBuilder.addRegionManifests(region.toBuilder().setRegionInfo(info).build());
        }
        Path snapshotDir = SnapshotDescriptionUtils.getCompletedSnapshotDir(getSnapshotName(backupName, tableName),
                CommonFSUtils.getRootDir(conf));
        // The result replaces data.manifest in the completed snapshot directory for backupName and
        // tableName.
        writeDataManifest(dataManifestBuilder.build(), snapshotDir, fs);
    }

    private static void writeDataManifest(org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDataManifest manifest, Path path,
                                          FileSystem fs) throws IOException {
        // fs.create(Path) overwrites an existing data.manifest; the stream is closed even if
        // writing fails.
        try (FSDataOutputStream stream = fs.create(new Path(path, "data.manifest"))) {
            manifest.writeTo(stream);
        } catch (IOException e) {
            LOG.error("Write data.manifest failed.", fixExceptionToIOE(e));
            // The original exception is rethrown after logging the converted one.
            throw e;
        }
    }

    public static SnapshotManifest getSnapshotManifest(Path snapshotPath, String tableName, FileSystem fs, Configuration conf)
            throws IOException {
        Path snapshotTablePath = snapshotPath;
        // With a table name the manifest is read from snapshotPath/namespace_table; with null or
        // empty it is read from snapshotPath itself.
        if (!Strings.isNullOrEmpty(tableName)) {
            snapshotTablePath = new Path(snapshotPath, fixTableName(tableName));
        }
        org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDescription desc = SnapshotDescriptionUtils.readSnapshotInfo(fs, snapshotTablePath);
        // Description and manifest must both be in that same directory, as SnapshotManifest.open
        // reads them together.
        return SnapshotManifest.open(conf, fs, snapshotTablePath, desc);
    }

    // Creates the path if missing, either as a directory or by creating a "tmp" file inside it.
    private static Path makeDir(FileSystem fs, Path path, boolean createTmpFile) throws IOException {
        if (!fs.exists(path)) {
            boolean createSuccess = false;
            if (createTmpFile) {
                // Creating path/tmp makes the missing parent directories as a side effect; the
                // empty "tmp" file is left in place.
                createSuccess = fs.createNewFile(new Path(path, "tmp"));
            } else {
                createSuccess = fs.mkdirs(path, HBaseBackupConstants.DEFAULT_PERMISSION);
            }
            if (createSuccess) {
                // An existing path is returned as is, whether file or directory; a failed create
                // throws, so callers never get a path that is missing.
                return path;
            }
            throw new IOException("Failed to create specified path.");
        }
        return path;
    }

    private static void prepareHFile(Path tmpPath, List<Pair<SnapshotProtos.SnapshotFileInfo, Long>> snapshotInfo, FileSystem fs,
                                     Configuration conf) throws IllegalArgumentException, IOException {
        // A null or empty list only logs a warning, leaving a snapshot that references no files.
        if (CollectionUtils.isEmpty(snapshotInfo)) {
            LOG.warn("No file to retore.");
            return;
        }
        String archiveRoot = HFileArchiveUtil.getArchivePath(conf).toString();
        for (Pair<SnapshotProtos.SnapshotFileInfo, Long> pair : snapshotInfo) {
            String filePath = getFilePath(pair.getFirst(), conf);
            // replaceFirst treats the root directory string as a regular expression.
            Path destPath = new Path(filePath.replaceFirst(CommonFSUtils.getRootDir(conf).toString(), archiveRoot));
            String fileName = destPath.getName();
            Path srcPath = new Path(tmpPath, fileName);
            if (!fs.exists(destPath)) {
                // The destination parent is ensured first, so rename moves the temporary file into
                // that directory under its own name.
                if (!fs.rename(srcPath, makeDir(fs, destPath.getParent(), true))) {
                    throw new IOException("Failed to rename file(s) to archive path for restore snapshot.");
                }
            } else if (!fs.delete(srcPath, false)) {
                throw new IOException("Failed to rename file(s) to archive path for restore snapshot.");
            }
        }
    }

    /**
     * Returns the part after the last underscore, e.g. "nightly_123" gives "123"; returns null
     * when there is no underscore and the input itself when it is null or empty.
     */
    public static String getBackupTimeStamp(String backupName) {
        if (StringUtils.isEmpty(backupName)) {
            LOG.error("Backup name should not be empty.");
            return backupName;
        }
        if (backupName.contains(String.valueOf('_'))) {
            int startPos = backupName.lastIndexOf(String.valueOf('_')) + 1;
            return backupName.substring(startPos);
        }
        return null;
    }

    public static Map<String, Pair<List<String>, List<String>>> parseBackupInfo(int clusterId, BackupPath backupPath,
                                                                                String relativePath, String backupName) throws IOException {
        // The file is "backup.info", under relativePath when one is given.
        String subPath = StringUtils.isEmpty(relativePath) ? "backup.info" :
                relativePath + "/" + "backup.info";
        OperateResult result = null;
        // Three read routes: DISTCP reads under the backup's full path with backupName passed
        // through; LOCAL_HDFS qualifies the configured path with a filesystem built from the
        // backup settings; any other type reads the joined path full/backupName/subPath.
        if (BackupPathType.DISTCP.getValue().equals(backupPath.getPathType())) {
            result = HadoopRedundancyUtils.readFileInHDFS(clusterId, HadoopRedundancyUtils.getFullPath(backupPath), subPath, backupName);
        } else if (BackupPathType.LOCAL_HDFS.getValue().equals(backupPath.getPathType())) {
            try (FileSystem fs = FileSystem.newInstance(HadoopRedundancyUtils.getConfWithBackupInfo(
                    clusterId, backupPath))) {
                result = HadoopRedundancyUtils.readFileInHDFS(clusterId, fs.makeQualified(new Path(backupPath.getPath())).toString(), subPath, null);
            }
        } else {
            result = HadoopRedundancyUtils.readFileInHDFS(clusterId, getTargetPath(backupPath, HadoopRedundancyUtils.getFullPath(backupPath),
                    backupName, subPath), backupPath);
        }
        String resultString = result == null ? "" : result.getResult();
        // A null result, a FAILURE code or empty content all become one IOException carrying the
        // detail info when available.
        if (result == null || OperateResult.ResultCode.FAILURE.equals(result.getErrorCode()) || StringUtils.isEmpty(resultString)) {
            throw new IOException("Failed to read backup information. Details=" + (result == null ? "Unknown" : result.getDetailInfo()));
        }
        Map<String, Pair<List<String>, List<String>>> backupLastCpMap = new HashMap<>();
        // Entries are separated by ";", each as "lastBackup,table1,table2@index1,index2"; e.g.
        // "cpA,t1,t2@i1;cpB,t3" maps cpA to ([i1], [t1, t2]) and cpB to ([], [t3]).
        String[] parsedBackInfo = resultString.split(";");
        for (String backupInfo : parsedBackInfo) {
            String[] parsedInfo =  backupInfo.split("@");
            String[] userTableInfo = parsedInfo[0].split(",");
            List<String> tables = new ArrayList<>();
            // The first comma field is the map key, and a later entry with the same key replaces
            // an earlier one.
            String lastBackup = userTableInfo[0];
            for (int i = 1; i < userTableInfo.length; i ++) {
                tables.add(userTableInfo[i]);
            }
            List<String> secIndexTables = new ArrayList<>();
            // There are secondary indices , cause the data can not be split, we need to restore the table with the secondary indices
            // together. If this item is old version, it does not contain secondary index.
            if (parsedInfo.length == 2) {
                for (String secIdx : parsedInfo[1].split(",")) {
                    if (StringUtils.isNotEmpty(secIdx)) {
                        secIndexTables.add(secIdx);
                    }
                }
            }
            // The pair holds secondary-index tables first and data tables second, the reverse of
            // their order in the file.
            Pair<List<String>, List<String>> tablePair = new Pair(secIndexTables, tables);
            backupLastCpMap.put(lastBackup, tablePair);
        }
        return backupLastCpMap;
    }

    /**
     * Asks the platform to take an HDFS snapshot of snapshotRoot named snapshotName; tableName
     * appears only in the failure log and conf is not used.
     */
    public static boolean taskSnapshotInHDFS(int clusterId, String snapshotRoot, String snapshotName,
                                             String tableName, Configuration conf) {
        boolean isSuccess = false;

        List<String> snapshotRootList = new ArrayList<>();
        snapshotRootList.add(snapshotRoot);
        OperateResult op = HadoopRedundancyUtils.createSnapshotInHDFS(clusterId, snapshotRootList, snapshotName);

        // Only an explicit SUCCESS code counts; any other code returns false after logging the
        // detail info.
        if (OperateResult.ResultCode.SUCCESS.equals(op.getErrorCode())) {
            isSuccess = true;
        } else {
            LOG.error(String.format(Locale.ROOT, "Take HDFS snapshot %s failed for table %s. Details=%s.",
                    snapshotName, tableName, op.getDetailInfo()));
        }

        return isSuccess;
    }

    public static Path getSingleTableBackupPath(String backupName, String tableName, Configuration conf) {
        Path backupPath = null;
        // Returns null for an empty backup name, an empty table name or a null configuration.
        if (StringUtils.isEmpty(backupName) || StringUtils.isEmpty(tableName) || conf == null) {
            return backupPath;
        }
        // Result is localBackupDir/namespace_table; the FileSystem opened here is closed at once
        // and any IOException is logged, leaving null.
        try (FileSystem fs = FileSystem.newInstance(conf)) {
            backupPath = new Path(getLocalBackupDir(backupName, conf), fixTableName(tableName));
        } catch (IOException e) {
            LOG.error("Failed to get file system object.", fixExceptionToIOE(e));
        }
        return backupPath;
    }

    public static Path getPathForSnapshotRecovery(String backupName, String tableName, Configuration conf) {
        Path path = null;
        if (conf == null || StringUtils.isEmpty(backupName)) {
            return path;
        }
        // Root comes from "hbase.backup.local.dir", default "/user/hbase/localbackup", so the
        // directory is root/.snapshot-recovery/backupName.
        String rootDir = conf.get("hbase.backup.local.dir", "/user/hbase/localbackup");
        path = new Path(new Path(rootDir, ".snapshot-recovery"), backupName);
        try (FileSystem fs = FileSystem.newInstance(conf)) {
            // Only the backup-level directory is created; the table subdirectory added below is
            // not.
            if (!fs.exists(path) && !fs.mkdirs(path)) {
                LOG.error("Failed to create path: " + path);
                throw new IOException("Failed to create path: " + path);
            }
            if (StringUtils.isNotEmpty(tableName)) {
                // A table name adds namespace_table; without one, the backup directory itself is
                // returned, which is how completeBackup gets a rename target.
                path = new Path(path, fixTableName(tableName));
            } else {
                LOG.warn("Not specify table name, the path is: " + path);
            }
            path = fs.makeQualified(path);
        } catch (IOException e) {
            // On failure the error is logged and the path built so far is returned unqualified, or
            // null when the inputs were rejected.
            LOG.error("Failed to get file system object.", fixExceptionToIOE(e));
        }
        return path;
    }

    public static List<String> getTablesFromTaskFile(Path path, FileSystem fs, TaskType taskType) throws IOException {
        if (null == path) {
            LOG.error("Failed to get table(s) from task file because the path is not specified.");
            throw new IOException("Failed to get table(s) from task file because the path is not specified.");
        }
        if (null == fs) {
            LOG.error("Failed to get table(s) from task file because the FileSystem object is null.");
            throw new IOException("Failed to get table(s) from task file because the FileSystem object is null.");
        }
        if (null == taskType) {
            LOG.error("Failed to get table(s) from task file because the task type is not specified.");
            throw new IOException("Failed to get table(s) from task file because the task type is not specified.");
        }

        // Task records use "@" as separator, and only the record keys (table names) are returned,
        // in HashMap order rather than file order.
        Map<String, String> submitedMap = analyzeTask(readTaskFile(path, fs), "@", taskType);
        return Lists.newArrayList(submitedMap.keySet());
    }

    public static List<String> readTaskFile(Path path, FileSystem fs) throws IOException {
        if (null == path) {
            LOG.error("Failed to read task file because the path is not specified.");
            throw new IOException("Failed to read task file because the path is not specified.");
        }
        if (null == fs) {
            LOG.error("Failed to read task file because the FileSystem object is null.");
            throw new IOException("Failed to read task file because the FileSystem object is null.");
        }
        List<String> submitedList = new ArrayList<>();
        LineIterator iterator = null;
        // Reads path/.tasks as UTF-8, one record per line, into memory.
        try (FSDataInputStream in = fs.open(new Path(path, ".tasks"))) {
            iterator = new LineIterator(new InputStreamReader(in, "UTF-8"));
            while (iterator.hasNext()) {
                submitedList.add(iterator.next());
            }
        } catch (IOException e) {
            // Failures are logged and rethrown as the IOException produced by fixExceptionToIOE.
            IOException ne = fixExceptionToIOE(e);
            LOG.error("Failed to read task file.", ne);
            throw ne;
        } finally {
            // Closing the LineIterator closes its reader as well; the stream is also closed by
            // try-with-resources.
            if (null != iterator) {
                iterator.close();
            }
        }
        return submitedList;
    }

    public static String getLocalBackupDir(String backupName, Configuration conf) throws IOException {
        if (conf == null) {
            throw new IOException("Can't get configuration of HBase.");
        }
        try (FileSystem fs = FileSystem.newInstance(conf)) {
            // Returns the qualified path root/backupName, with root from "hbase.backup.local.dir"
            // defaulting to "/user/hbase/localbackup".
            String rootDir = conf.get("hbase.backup.local.dir",
                    "/user/hbase/localbackup");
            return getLocalHDFSPath(fs, rootDir, backupName);
        }
    }

    public static boolean copyFile(String parent, String snapshotName, String relativePath, String fileName,
                                   String destination, FileSystem fs, Configuration conf) throws IOException {
        if (StringUtils.isEmpty(parent)) {
            LOG.error("Failed to copy local file because parent path is empty.");
            throw new IOException("Failed to copy local file because parent path is empty.");
        }
        if (StringUtils.isEmpty(fileName)) {
            LOG.error("Failed to copy local file because file name is empty.");
            throw new IOException("Failed to copy local file because file name is empty.");
        }
        if (StringUtils.isEmpty(destination)) {
            LOG.error("Failed to copy local file because destination path is empty.");
            throw new IOException("Failed to copy local file because destination path is empty.");
        }
        if (null == fs) {
            LOG.error("Failed to copy local file because FileSystem object is empty.");
            throw new IOException("Failed to copy local file because FileSystem object is empty.");
        }
        Path srcFile = new Path(parent);
        // Source is parent[/HBase snapshot dir/snapshotName][/relativePath]/fileName, each
        // optional part used only when non-empty.
        if (StringUtils.isNotEmpty(snapshotName)) {
            srcFile = new Path(srcFile + "/" + HConstants.SNAPSHOT_DIR_NAME
                    + "/" + snapshotName);
        }
        if (StringUtils.isNotEmpty(relativePath)) {
            srcFile = new Path(srcFile, relativePath);
        }
        srcFile = new Path(srcFile, fileName);
        // A missing source or a directory returns false without copying; otherwise the file is
        // copied within fs to destination/fileName and the source is kept.
        if (fs.exists(srcFile) && fs.getFileStatus(srcFile).isFile()) {
            return FileUtil.copy(fs, srcFile, fs, new Path(destination, fileName), false, conf);
        }
        return false;
    }

    /**
     * Waits up to sleep milliseconds on a private lock that nothing else can notify; the loop body
     * runs exactly once.
     */
    public static void sleep(int sleep) throws InterruptedException {
        Object lockObject = new Object();
        synchronized (lockObject) {
            boolean firstPass = true;
            while (firstPass) {
                lockObject.wait(sleep);
                firstPass = !firstPass;
            }
        }
    }

    public static void retrySleep(int retryCount, String message) throws InterruptedException {
        // The wait grows linearly with the retry number: 3600 ms per retry, e.g. retry 3 waits
        // 10800 ms.
        int sleep = 3600 * retryCount;
        LOG.info(message + retryCount + " time before sleep " +  sleep + " ms.");

        // Waits the same way as sleep, on a private lock that nothing notifies.
        Object lockObject = new Object();
        synchronized (lockObject) {
            boolean firstPass = true;
            while (firstPass) {
                lockObject.wait(sleep);
                firstPass = !firstPass;
            }
        }
    }

    public static boolean deleteFile(FileSystem fs, Path parentPath, String fileName) throws IOException {
        if (StringUtils.isEmpty(fileName)) {
            LOG.error("Failed to delete file because fileName is empty.");
            throw new IOException("Failed to delete file because fileName is empty.");
        }
        if (null == parentPath) {
            LOG.error("Failed to delete file because parentPath is empty.");
            throw new IOException("Failed to delete file because parentPath is empty.");
        }

        if (null == fs) {
            LOG.error("Failed to delete file because file system object is empty.");
            throw new IOException("Failed to delete file because file system object is empty.");
        }
        Path filePath = new Path(parentPath, fileName);
        // A missing file counts as deleted and returns true; a directory throws instead of being
        // deleted.
        if (fs.exists(filePath)) {
            if (fs.getFileStatus(filePath).isDirectory()) {
                LOG.error("Failed to delete specified file " + fileName + " because it is a directory.");
                throw new IOException("Failed to delete specified file " + fileName + " because it is a directory.");
            }
            return fs.delete(filePath, false);
        }
        return true;
    }

    public static String getFullBackupPath(String backupName, String tableName, FileSystem fs) throws IOException {
        if (StringUtils.isEmpty(backupName)) {
            LOG.error("Failed to get full backup path because backupName is empty.");
            throw new IOException("Failed to get full backup path because backupName is empty.");
        }
        if (StringUtils.isEmpty(tableName)) {
            LOG.error("Failed to get full backup path because tableName is empty.");
            throw new IOException("Failed to get full backup path because tableName is empty.");
        }
        if (null == fs) {
            LOG.error("Failed to get full backup path because file system object is empty.");
            throw new IOException("Failed to get full backup path because file system object is empty.");
        }
        // Qualified path tmpdir/backupName/namespace_table, tmpdir from
        // "hbase.huawei.restore.tmpdir" defaulting to "/user/hbase/backup"; e.g. "b1" and "t" give
        // .../user/hbase/backup/b1/default_t.
        return getLocalHDFSPath(fs,
                fs.getConf().get("hbase.huawei.restore.tmpdir",
                        "/user/hbase/backup"), backupName, fixTableName(tableName));
    }

    public static String getIncrementalBackupPath(String backupName, String tableName, FileSystem fs) throws IOException {
        if (StringUtils.isEmpty(backupName)) {
            LOG.error("Failed to get full backup path because backupName is empty.");
            throw new IOException("Failed to get full backup path because backupName is empty.");
        }
        if (StringUtils.isEmpty(tableName)) {
            LOG.error("Failed to get full backup path because tableName is empty.");
            throw new IOException("Failed to get full backup path because tableName is empty.");
        }
        if (null == fs) {
            LOG.error("Failed to get full backup path because file system object is empty.");
            throw new IOException("Failed to get full backup path because file system object is empty.");
        }
        // Same as getFullBackupPath with "data" inserted, e.g.
        // .../user/hbase/backup/b1/data/default_t; prePareSnapshotInfo checks this "data" layout
        // to tell a rebuilt manifest from a plain move.
        return getLocalHDFSPath(fs,
                fs.getConf().get("hbase.huawei.restore.tmpdir",
                        "/user/hbase/backup"), backupName,
                "data", fixTableName(tableName));
    }

    public static Map<String, SnapshotDescription> getSnapshotNames(final Admin admin) throws IOException {
        if (null == admin) {
            throw new IOException("Failed to get snapshot names cause Admin is null.");
        }
        List<SnapshotDescription> snapshotList = admin.listSnapshots();
        if (null == snapshotList) {
            throw new IOException("Failed to get snapshot names cause the return is null.");
        }

        // Keyed by snapshot name; if names repeat, the last listed description wins.
        Map<String, SnapshotDescription> snapshotNames = new HashMap<>();
        Iterator<SnapshotDescription> itx = snapshotList.iterator();
        while (itx.hasNext()) {
            SnapshotDescription sd = itx.next();
            snapshotNames.put(sd.getName(), sd);
        }
        return snapshotNames;
    }

    /**
     * Remove the table which is not exist from the full back up data
     * @param tables
     * @param conf
     * @return all tables exist from the full back up data
     * @throws IOException
     */
    public static List<String> removeNotExistsTable(List<String> tables, Configuration conf) throws IOException {
        // Keeps input order and drops tables the cluster does not have; each check is one Admin
        // call over a connection opened for this method.
        List<String> fixedTables = new ArrayList<>();
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin()) {
            for (String table : tables) {
                if (admin.tableExists(TableName.valueOf(table))) {
                    fixedTables.add(table);
                }
            }
        }
        return fixedTables;
    }

    /**
     * Get the check point time from the backup name
     * @param backupName
     * @return long value
     */
    public static long getCheckPoint(String backupName) {
        // The text after the last underscore must be a plain number, e.g. "cp_123" gives 123;
        // otherwise Long.parseLong throws.
        return Long.parseLong(backupName.substring(backupName.lastIndexOf("_") + 1));
    }

    public static long convertDateToMills(long date, Configuration conf) throws IOException {
        // Pattern from "hbase.backup.datetime.format", default "yyyyMMddHHmmss", so a 14-digit
        // value is read field by field in the JVM's default time zone.
        SimpleDateFormat format = new SimpleDateFormat(conf.get("hbase.backup.datetime.format",
                "yyyyMMddHHmmss"));
        // A fresh SimpleDateFormat per call keeps concurrent callers from sharing one formatter.
        long mills = 0;
        try {
            mills = format.parse(String.valueOf(date)).getTime();
        } catch (ParseException e) {
            LOG.error("Failed to convert date string.");
            throw BackupUtils.fixExceptionToIOE(e);
        }
        return mills;
    }

    /**
     * Get the visible checkpoints, sorted in ascending order.
     *
     * @param checkPointList checkpoint list.
     * @param filterSuffix   whether filter suffix (_full, _inc).
     * @return subset of input checkPointList.
     */
    public static List<String> filterCheckPoint(List<String> checkPointList, boolean filterSuffix) {
        // A null or empty input is returned as is, not copied.
        if (CollectionUtils.isEmpty(checkPointList)) {
            return checkPointList;
        }
        List<String> filterList = new ArrayList<>();
        for (String checkPoint : checkPointList) {
            // Filter file with . is a hidden file.
            if (!checkPoint.startsWith(".")) {
                // With filterSuffix, only names ending in "_full" or "_inc" are kept: [".x_full",
                // "b_inc", "a_full", "c"] gives [a_full, b_inc].
                if (filterSuffix && !checkPoint.endsWith("_full")
                        && !checkPoint.endsWith("_inc")) {
                    LOG.warn(checkPoint + " should be a temporary checkpoint created by running backup task, ignore it.");
                    continue;
                }
                filterList.add(checkPoint);
            }
        }

        // Sorting is by plain string order, which matches time order only when checkpoint names
        // share one fixed-width format.
        Collections.sort(filterList);
        return filterList;
    }

    /**
     * Drops one leading dot and one "_full" or "_inc" suffix, e.g. ".cp1_full" gives "cp1".
     */
    public static String getRealCheckPoint(String checkPointForNas) {
        if (StringUtils.isEmpty(checkPointForNas)) {
            return checkPointForNas;
        }
        String resultString = checkPointForNas;

        if (checkPointForNas.startsWith(".")) {
            resultString = checkPointForNas.substring(1);
        }

        if (resultString.endsWith("_full")) {
            resultString = resultString.substring(0, resultString.lastIndexOf("_full"));
        } else if (resultString.endsWith("_inc")) {
            resultString = resultString.substring(0, resultString.lastIndexOf("_inc"));
        }

        return resultString;
    }

    /**
     * Complete backup action when finish backup.
     *
     * @param curCheckPoint curCheckPoint
     * @param maxCopies     Max copies of backup data
     * @param isIncremental is Incremental
     * @param path          Backup Path
     * @param conf          Configuration
     */
    public static void completeBackup(int clusterId, String curCheckPoint, int maxCopies, boolean isIncremental, BackupPath path, Configuration conf) throws IOException {
        if (path == null || StringUtils.isEmpty(path.getPathType())) {
            LOG.error("Backup path is empty.");
            throw new IOException("Backup path is empty.");
        }
        if (StringUtils.isEmpty(curCheckPoint)) {
            LOG.error("Checkpoint is empty.");
            throw new IOException("Checkpoint is empty.");
        }
        // Any non-DISTCP path first has its checkpoint directory renamed and old checkpoints
        // hidden or deleted.
        if (!BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
            completeBackupForNas(clusterId, curCheckPoint, maxCopies, isIncremental, path);
        }

        // Move the ACL and ctmeta table data and the backup info into the snapshot recovery directory.
        Path aclPath = BackupUtils.getSingleTableBackupPath(curCheckPoint,
                AccessControlClient.ACL_TABLE_NAME.getNameAsString(), conf);
        Path ctmetaPath =  BackupUtils.getSingleTableBackupPath(curCheckPoint,
                "_ctmeta_", conf);
        Path backupInfoPath = new Path(BackupUtils.getLocalBackupDir(curCheckPoint, conf),
                "backup.info");
        try (FileSystem fs = FileSystem.newInstance(conf)) {
            if (fs.exists(aclPath)) {
                // Each rename target is the recovery directory for curCheckPoint, so the ACL and
                // "_ctmeta_" directories keep their names inside it.
                fs.rename(aclPath, BackupUtils.getPathForSnapshotRecovery(curCheckPoint, null, conf));
            }
            if (fs.exists(ctmetaPath)) {
                fs.rename(ctmetaPath, BackupUtils.getPathForSnapshotRecovery(curCheckPoint, null, conf));
            }
            // A missing backup.info throws only after the ACL and "_ctmeta_" data were already
            // moved.
            if (!fs.exists(backupInfoPath)) {
                LOG.error("Backupinfo file is not found.");
                throw new IOException("Backupinfo file is not found.");
            }
            fs.rename(backupInfoPath, BackupUtils.getPathForSnapshotRecovery(curCheckPoint, null, conf));
        }
    }

    public static void completeBackupForNas(int clusterId, String curCheckPoint, int maxCopies, boolean isIncremental, BackupPath path) throws IllegalArgumentException, IOException {
        String fullPath = HadoopRedundancyUtils.getFullPath(path);
        // The filesystem is built for the backup's full path URI with configuration derived from
        // the backup settings.
        try (FileSystem fs = FileSystem.newInstance(new Path(fullPath).toUri(), HadoopRedundancyUtils.getConfWithBackupInfo(clusterId, path))) {
            // The finished checkpoint gets a suffix marking its type, e.g. "cp7" becomes "cp7_inc"
            // or "cp7_full"; later cleanup depends on these suffixes.
            String targetName = curCheckPoint + (isIncremental ? "_inc" : "_full");
            fs.rename(new Path(fullPath, curCheckPoint), new Path(fullPath, targetName));

            // Archive check points more than maximum.
            archiveCheckPointForNas(clusterId, maxCopies, path);
        }
    }

    /**
     * Rename backup data if the checkpoint count over maxCopies for nas.
     */
    private static void archiveCheckPointForNas(int clusterId, int maxCopies, BackupPath path) throws IOException {
        // Lists the checkpoints under the backup root, including hidden ones.
        List<String> allCheckPoint = HadoopRedundancyUtils.getSubFilesInHDFS(clusterId, HadoopRedundancyUtils.getFullPath(path), true, path);

        // Sorted ascending, walked from the newest for rename.
        List<String> filterCheckPoint = filterCheckPoint(allCheckPoint, false);
        // Nothing happens when there are at most maxCopies visible checkpoints; hidden ones are
        // not counted here.
        if (CollectionUtils.isEmpty(filterCheckPoint) || filterCheckPoint.size() <= maxCopies) {
            return;
        }

        ListIterator<String> itx = filterCheckPoint.listIterator(filterCheckPoint.size());
        int count = 0;

        String parentPath = HadoopRedundancyUtils.getFullPath(path);
        try (FileSystem fs = FileSystem.newInstance(new Path(parentPath).toUri(),
                HadoopRedundancyUtils.getConfWithBackupInfo(clusterId, path))) {
            // Walking newest first, the first maxCopies entries stay visible and every older one
            // is renamed with a leading dot: maxCopies 2 and [a_full, b_inc, c_full] hide only
            // a_full as ".a_full".
            while (itx.hasPrevious()) {
                String checkPoint = itx.previous();
                if (count < maxCopies || checkPoint.startsWith(".")) {
                    count++;
                    continue;
                }
                LOG.info("Archive backup data for checkpoint: " + checkPoint + ".");
                fs.rename(new Path(parentPath, checkPoint), new Path(parentPath, "." + checkPoint));
                count++;
            }
        }

        // Delete checkpoints more than maximum.
        deleteCheckPoint(clusterId, maxCopies, path);
    }

    /**
     * Delete checkpoint count over maxCopies.
     */
    private static int deleteCheckPoint(int clusterId, int maxCopies, BackupPath path) throws IOException {
        // The checkpoints must under the backup root
        String fullPath = HadoopRedundancyUtils.getFullPath(path);
        List<String> allCheckPoint = HadoopRedundancyUtils.getSubFilesInHDFS(clusterId, fullPath, true, path);
        // Ascending order for delete
        if (CollectionUtils.isEmpty(allCheckPoint) || allCheckPoint.size() <= maxCopies) {
            return 0;
        }
        // Everything beyond the newest maxCopies names in sorted order is a deletion candidate,
        // and the first kept name decides how many may go.
        Collections.sort(allCheckPoint);
        int endPos = allCheckPoint.size() - maxCopies;
        List<String> exceededCheckPoint = allCheckPoint.subList(0, endPos);
        String firstLeftCheckPoint = allCheckPoint.get(endPos);

        // If first checkpoint left is full backup, then delete all exceeded checkpoint directly.
        // Otherwise, delete until find first full backup checkpoint.
        if (!firstLeftCheckPoint.endsWith("_full")) {
            exceededCheckPoint = getDeletableCheckPoint(exceededCheckPoint);
        }

        if (CollectionUtils.isEmpty(exceededCheckPoint)) {
            LOG.info("No backup data can be deleted.");
            return 0;
        }
        List<String> fullPathList = new ArrayList<>();
        for (String checkPoint: exceededCheckPoint) {
            // Delete backup directory for hdfs in x cluster
            fullPathList.add(getTargetPath(path, fullPath, checkPoint));
            LOG.info("Delete checkpoint " + checkPoint + ".");
        }
        // All directories are deleted in one platform call; a non-SUCCESS result throws with its
        // detail info.
        OperateResult result = HadoopRedundancyUtils.deleteDirInHDFS(clusterId, fullPathList, path);
        if (!OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode())) {
            LOG.error("Failed to delete checkpoint exceeds the max copies. Details=" + result.getDetailInfo());
            throw new IOException(result.getDetailInfo());
        }
        // Returns how many checkpoint directories were requested for deletion.
        return fullPathList.size();
    }

    // Skip recently exceeded checkpoint cause the next one is not a full backup.
    private static List<String> getDeletableCheckPoint(List<String> checkPointList) {
        // Removes entries from the newest end up to and including the newest "_full" one, editing
        // the list in place; with no "_full" entry the list ends up empty.
        ListIterator<String> itx = checkPointList.listIterator(checkPointList.size());
        while (itx.hasPrevious()) {
            String checkPoint = itx.previous();
            if (checkPoint.endsWith("_full")) {
                itx.remove();
                break;
            } else {
                itx.remove();
            }
        }

        return checkPointList;
    }

    /**
     * Null counts as empty for maps, and the Collection overload below does the same.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
    
    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
    
    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    private static String getClusterIdEnv() {
        // Reads the ".om_profile" file in the OM agent home directory given by EnvUtil.
        String agentProfilePath = EnvUtil.getOMAgentHome() + File.separator + OM_PROFILE;
        File agentProfile = new File(agentProfilePath);
        if (!agentProfile.exists()) {
            LOG.warn(String.format(Locale.ROOT, "Failed to load %s. Using default cluster ID:%s",
                    OM_PROFILE, DEFAULT_CLUSTER_ID));
            return DEFAULT_CLUSTER_ID;
        }
        try (InputStream inputStream = Files.newInputStream(agentProfile.toPath());
             InputStreamReader inputStreamReader =
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader buffReader = new BufferedReader(inputStreamReader)) {
            LineIterator lineIterator = new LineIterator(buffReader);
            while (lineIterator.hasNext()) {
                String line = lineIterator.next();
                // The first line containing "CLUSTER_ID" wins, and the text between its first and
                // second "=" is returned, e.g. "CLUSTER_ID=3" gives "3".
                if (line.contains(CLUSTER_ID_ENV)) {
                    String[] lineArr = line.split("=");
                    return lineArr[1];
                }
            }
        } catch (IOException e) {
            LOG.error("Failed to load " + CLUSTER_ID_ENV, fixExceptionToIOE(e));
        }
        return DEFAULT_CLUSTER_ID;
    }

    /**
     * Load jaas.conf to support for kerberos auth.
     *
     * @param serviceName component name (e.g. HBASE)
     * @throws IOException failure to register conf for klient.
     */
    public static void loadJaasConf(String serviceName) throws IOException {

        // Searches the component watch directory for this cluster, including subdirectories, for
        // ".properties" files.
        String aosClusterPath = EnvUtil.getAosCompoWatchDir()
                + File.separator + getClusterIdEnv();
        @SuppressWarnings("unchecked")
        Collection<File> propertiesFiles = FileUtils.listFiles(new File(aosClusterPath),
                FileFilterUtils.suffixFileFilter(PROPERTIES_SUFFIX), TrueFileFilter.INSTANCE);

        if (!CollectionUtils.isEmpty(propertiesFiles)) {
            for (File f : propertiesFiles) {
                // Only a file named exactly serviceName plus ".properties" is used, e.g.
                // "HBASE.properties"; the first match found ends the search.
                if ((serviceName + PROPERTIES_SUFFIX).equals(f.getName())) {
                    Properties prop = new Properties();
                    try (InputStream in = Files.newInputStream(f.toPath())) {
                        prop.load(in);
                        // The "path" property names the directory holding jaas.conf, and the
                        // canonical path of that file becomes the JVM-wide JAAS login config
                        // property.
                        String jaasPath = prop.getProperty("path");
                        File jaasFile = FileUtils.getFile(jaasPath + File.separator
                                + JAAS_CONF_FILE_NAME);
                        if (jaasFile == null) {
                            throw new IOException("Failed to locate jaas.conf.");
                        }
                        System.setProperty(JAAS_CONF_CONFIG_NAME,
                                jaasFile.getCanonicalPath());
                    } catch (IOException e) {
                        LOG.error("Failed to load " + JAAS_CONF_FILE_NAME + ".",
                                fixExceptionToIOE(e));
                        throw e;
                    }
                    LOG.info("Load " + JAAS_CONF_FILE_NAME + " succeed.");
                    break;
                }
            }
        }

        // Succeeds whenever the JAAS property is set afterwards, even if it was set before this
        // call and no properties file matched.
        if (StringUtils.isEmpty(System.getProperty(JAAS_CONF_CONFIG_NAME))) {
            LOG.error("Failed to load " + JAAS_CONF_FILE_NAME + ".");
            throw new IOException("Failed to load " + JAAS_CONF_FILE_NAME + ".");
        }
    }
}
