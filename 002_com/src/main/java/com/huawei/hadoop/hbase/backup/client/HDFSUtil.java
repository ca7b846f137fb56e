package com.huawei.hadoop.hbase.backup.client;

import com.huawei.hadoop.hbase.backup.BackupUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads and writes the backup metadata files "tablesInfo" and "regionsInfo" under a caller-given
 * HDFS directory. Every integer is written with DataOutput.writeInt, so each file can only be read
 * back by the matching getter here.
 */
public class HDFSUtil implements Closeable {
    private static final Log LOG = LogFactory.getLog(HDFSUtil.class.getName());
    private static final String TABLE_INFO_FILE_NAME = "tablesInfo";
    private static final String REGION_INFO_FILE_NAME = "regionsInfo";
    private static final char ZNODE_PATH_SEPARATOR = '/';

    private Configuration conf;
    private FileSystem fs;

    /**
     * To construct a HDFSUtil object.
     * @param conf The configuration of hbase cluster.
     * @throws IOException Throws IOException if fails to get the FileSystem object
     */
    public HDFSUtil(Configuration conf) throws IOException {
        // A null configuration falls back to the HBase defaults from the classpath, so
        // "hbase.rootdir" is still available for getTablesCreatedTime.
        this.conf = conf == null ? HBaseConfiguration.create() : conf;
        // FileSystem.newInstance returns an instance that is not shared through the cache, so
        // close() affects only this object.
        fs = FileSystem.newInstance(this.conf);
        if (null == fs) {
            throw new IOException("Unable to get the HDFS file system.");
        }
    }

    /**
     * Save the HTableDescriptors of some tables to a directory in HDFS.
     * @param allTablesInfo All the table descriptors of tables to save.
     * @param targetDir The target directory path in HDFS.
     * @return Return true if successfully to save the all tables descriptors to HDFS.
     * @throws IOException If fails to save the all HTableDescriptors to HDFS.
     */
    public boolean saveTablesInfo(List<TableDescriptor> allTablesInfo, String targetDir) throws IOException {
        LOG.info("Start to save the table information.");
        if (CollectionUtils.isEmpty(allTablesInfo)) {
            LOG.error("The table information cannot be empty.");
            return false;
        }
        if (StringUtils.isEmpty(targetDir)) {
            LOG.error("The target path cannot be empty.");
            return false;
        }
        FSDataOutputStream out = getOutStream(targetDir, TABLE_INFO_FILE_NAME);
        if (null == out) {
            LOG.error("Failed to get HDFS out stream.");
            return false;
        }

        try {
            int tableNums = allTablesInfo.size();
            // The header is written before any descriptor is checked, so an early return false can
            // leave a file whose header does not match its records.
            out.writeInt(tableNums);
            for (TableDescriptor hTableDescriptor : allTablesInfo) {
                if (null == hTableDescriptor) {
                    LOG.error("HTableDescriptor is null.");
                    return false;
                }
                if(LOG.isDebugEnabled()) {
                    LOG.debug("The table descriptor is :" + hTableDescriptor);
                }
                HBaseProtos.TableSchema tableSchema = ProtobufUtil.toTableSchema(hTableDescriptor);
                byte[] tableSchemaBytes = tableSchema.toByteArray();
                int tableSchemaBytesLength = tableSchemaBytes.length;
                // A descriptor whose serialized schema is empty gets no record, but it is still
                // counted in the header written above.
                if(tableSchemaBytesLength == 0) {
                    LOG.warn("The table schema byte array is null, skip to save it, the table descriptor is" + hTableDescriptor);
                    continue;
                }
                out.writeInt(tableSchemaBytesLength);
                out.write(tableSchemaBytes);
                LOG.info("Write table schema success: " + hTableDescriptor.getTableName());
            }

            LOG.info("Successfully saved the table information. Total table num = " + tableNums);
            return true;
        } finally {
            //Close the output stream in finally block.
            try {
                // A failure while closing is only logged, so the method's result does not reflect
                // it.
                out.close();
            } catch (IOException e) {
                LOG.warn("FSDataOutputStream close failed.");
            }
        }
    }

    /**
     * Get all HTableDescriptors from the path.
     * @param path The HDFS's path which contains tablesInfo file.
     * @return Return the list of HTableDescriptors, or null if the path is empty or the input stream cannot be got.
     * @throws IOException Throws IOException if fails to get HTableDescriptors from HDFS.
     */
    public List<TableDescriptor> getTablesInfo(String path) throws IOException {
        if (StringUtils.isEmpty(path)) {
            LOG.error("The target path cannot be empty.");
            return null;
        }
        FSDataInputStream in = null;
        try {
            in = getInputStream(path, TABLE_INFO_FILE_NAME);
            if(null == in) {
                LOG.error("Failed to get HDFS input stream.");
                return null;
            }
            List<TableDescriptor> allTablesInfo = new ArrayList<TableDescriptor>(10);
            // The loop trusts this header and the length prefix of each record, so the file must
            // have been written by saveTablesInfo.
            int tableNums = in.readInt();
            for(int i = 0; i < tableNums; i++) {
                int tableSchemaBytesLength = in.readInt();
                byte[] tableSchemaBytes = new byte[tableSchemaBytesLength];
                int readByteNums = in.read(tableSchemaBytes); 
                // -1 means the stream was already at its end. The tables read so far are returned
                // and the rest are dropped.
                if(readByteNums == -1) {
                    LOG.error("The table schema file may lost data, skip to continue read");
                    break;
                }
                if (readByteNums < tableSchemaBytesLength) {
                    in.readFully(tableSchemaBytes, readByteNums, tableSchemaBytesLength - readByteNums);
                }
                HBaseProtos.TableSchema tableSchema = HBaseProtos.TableSchema.parseFrom(tableSchemaBytes);
                TableDescriptor hTableDescriptor = ProtobufUtil.toTableDescriptor(tableSchema);
                allTablesInfo.add(hTableDescriptor);
                if(LOG.isDebugEnabled()) 
                    LOG.debug("The table descriptor is :" + hTableDescriptor);
                LOG.info("Read table info success: " + hTableDescriptor.getTableName());
            }

            LOG.info("Successfully got the table information. Total table num = " + tableNums);
            return allTablesInfo;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.warn("FSDataInputStream close failed.");
                }
            }
        }
    }

    /**
     * Save all tables regions information to HDFS.
     * @param allSplitRowKeys The set of tablename and all of their split row keys.
     * @param targetDir The path directory of HDFS.
     * @return Return true if successfully save the tables regions information to HDFS.
     * @throws IOException If fails to write the regions information to HDFS.
     */
    public boolean saveSplitRowKeys(Map<String, List<byte[]>> allSplitRowKeys, String targetDir) throws IOException {
        if (StringUtils.isEmpty(targetDir)) {
            LOG.error("The target path cannot be empty.");
            return false;
        }
        if (MapUtils.isEmpty(allSplitRowKeys)) {
            LOG.error("The split rowkeys cannot be empty.");
            return false;
        }
        if (CollectionUtils.isEmpty(allSplitRowKeys.entrySet())) {
            LOG.error("The split rowkeys set cannot be empty.");
            return false;
        }
        FSDataOutputStream out = getOutStream(targetDir, REGION_INFO_FILE_NAME);
        if (null == out) {
            return false;
        }
        try {
            out.writeInt(allSplitRowKeys.size());
            for (Map.Entry<String, List<byte[]>> srks : allSplitRowKeys.entrySet()) {
                String tableName = srks.getKey();
                List<byte[]> splitRowKeys = srks.getValue();
                // checkDataToWrite returns true when the entry is invalid, so true aborts the
                // whole save.
                if (checkDataToWrite(tableName, splitRowKeys)) {
                    return false;
                }
                Bytes.writeByteArray(out, Bytes.toBytes(tableName));
                out.writeInt(splitRowKeys.size());
                for (byte[] splitRowKey : splitRowKeys) {
                    if (null == splitRowKey) {
                        LOG.error("The splitRowKey is null.");
                        return false;
                    }
                    // An empty key is written as length 0, and getSplitRowKeys drops it on
                    // reading, so it does not come back.
                    out.writeInt(splitRowKey.length);
                    out.write(splitRowKey);
                }
                LOG.info("Successfully saved the table " + tableName + " regions information.");
            }
            LOG.info("Successfully saved all regions information.");
            return true;
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                LOG.warn("FSDataOutputStream close failed.");
            }
        }
    }

    /**
     * Check the data of tableNameString and splitRowKeys.
     * @param tableNameString The table name to be written.
     * @param splitRowKeys The split row keys to be written.
     * @return Return true if the data to write is invalid.
     */
    private boolean checkDataToWrite(String tableNameString, List<byte[]> splitRowKeys) {
        if (StringUtils.isEmpty(tableNameString)) {
            LOG.error("The table name is null.");
            return true;
        }
        if (null == splitRowKeys) {
            LOG.error("The allSplitRowKeys is null.");
            return true;
        }
        return false;
    }

    /**
     * Get the split row keys of a table from HDFS.
     * @param path The path of HDFS.
     * @return Return the split row keys of tables.
     * @throws IOException Throws IOException if failed to get the split row keys from HDFS.
     */
    public Map<String, List<byte[]>> getSplitRowKeys(String path) throws IOException {
        if (StringUtils.isEmpty(path)) {
            LOG.error("The path cannot be empty.");
            return null;
        }
        FSDataInputStream in = getInputStream(path, REGION_INFO_FILE_NAME);
        if (null == in) {
            LOG.error("Failed to get HDFS input stream.");
            return null;
        }
        Map<String, List<byte[]>> allSplitRowKeys = new HashMap<String, List<byte[]>>();
        try {
            int tableNum = in.readInt();
            for (int i = 0; i < tableNum; i++) {
                // This must mirror Bytes.writeByteArray in saveSplitRowKeys, since a plain readInt
                // here would misalign every later field.
                byte[] tableName = Bytes.readByteArray(in);
                int splitRowKeySize = in.readInt();
                List<byte[]> regionStringList = new LinkedList<byte[]>();
                for (int j = 0; j < splitRowKeySize; j++) {
                    int length = in.readInt();
                    if (length < 0) {
                        LOG.error("Failed to read region information.");
                        return null;
                    }
                    // Empty split row keys are skipped.
                    if (length != 0) {
                        byte[] regionBytes = new byte[length];
                        // readFully either fills the whole array or throws EOFException, so a
                        // truncated file fails instead of returning a short key.
                        in.readFully(regionBytes);
                        regionStringList.add(regionBytes);
                    }
                }
                allSplitRowKeys.put(Bytes.toString(tableName), regionStringList);
                LOG.info("Successfully read the table " + Bytes.toString(tableName) + " regions information.");
            }
        } finally {
            //Close the input stream in finally block.
            try {
                in.close();
            } catch (IOException e) {
                LOG.warn("FSDataInputStream close failed.");
            }
        }
        LOG.info("Successfully read all tables regions information.");
        return allSplitRowKeys;
    }

    /**
     * Delete a file or a directory from HDFS.
     * @param file The file or the directory path to delete.
     * @return Return true if successfully delete the file or the directory.
     * @throws IOException If failed to delete the file or the directory.
     */
    public boolean delete(String file) throws IOException{
        if (StringUtils.isEmpty(file)) {
            LOG.warn("The path is empty, it was deleted?");
            return true;
        }
        Path targetPath = new Path(file);
        if (fs.exists(targetPath)) {
            return fs.delete(targetPath, true);
        } else {
            LOG.warn("The path " + file + " does not exist in HDFS.");
            return true;
        }
    }

    /**
     * Delete the files of a path in HDFS which meets the pathFilter.
     * @param path The directory path in HDFS.
     * @param filter The filter of some files.
     * @return Return true if successfully delete the files.
     * @throws IOException If failed to delete the files.
     */
    public boolean delete(String path, PathFilter filter) throws IOException {
        if (StringUtils.isEmpty(path)) {
            LOG.warn("The path is empty, it was deleted.");
            return true;
        }
        File targetFile = FileUtils.getFile(path);
        Path targetPath = null;
        if (null != targetFile) {
            targetPath = new Path(path);
        }
        if (null != targetPath && fs.exists(targetPath)) {
            if (fs.isDirectory(targetPath)) {
                FileStatus[] files = fs.listStatus(targetPath, filter);
                boolean delete = true;
                if (null != files) {
                    for (FileStatus file : files) {
                        // fs.delete is placed before the && so every matching child is still tried
                        // after an earlier failure. The result is false if any single delete
                        // failed.
                        delete = fs.delete(file.getPath(), true) && delete;
                    }
                }
                return delete;
            } else {
                LOG.warn("The path " + path + " is a file in HDFS.");
                return false;
            }
        } else {
            LOG.warn("The path " + path + " does not exist in HDFS.");
            return true;
        }
    }

    /**
     * List all files of a path from HDFS.
     * @param path The path of HDFS.
     * @return Return a list of the files' names.
     * @throws IOException If failed to get files from HDFS.
     */
    public List<String> listSubFiles(String path) throws IOException {
        return listSubDirOrFile(path, false);
    }

    /**
     * List all directories or all files of a path from HDFS.
     * @param path The path of HDFS.
     * @param listSubDir True if list sub directories, false if list sub files.
     * @return Return a list of the files' names.
     * @throws IOException If failed to get files from HDFS.
     */
    public List<String> listSubDirOrFile(String path, boolean listSubDir) throws IOException{
        if (StringUtils.isEmpty(path)) {
            LOG.error("The path cannot be empty.");
            return null;
        }
        Path fatherPath = new Path(path);
        List<String> subDirs = new ArrayList<String>(10);
        List<String> subFiles = new ArrayList<String>(10);
        if (fs.exists(fatherPath)) {
            FileStatus[] files = fs.listStatus(fatherPath);
            if (null == files) {
                LOG.error("The sub directory is empty.");
                return null;
            }
            for (FileStatus file : files) {
                String fileName = file.getPath().getName();
                if (file.isDirectory()) {
                    subDirs.add(fileName);
                } else {
                    subFiles.add(fileName);
                }
            }
            if (listSubDir) {
                return subDirs;
            } else {
                return subFiles;
            }
        } else {
            throw new IOException("The path " + path + " does not exist.");
        }
    }

    /**
     * Get a HDFS input stream from inputDir.
     * @param inputDir The input directory.
     * @param fileName The file name.
     * @return Return a HDFS input stream from inputDir.
     * @throws IOException If failed to get a input stream from HDFS.
     */
    private FSDataInputStream getInputStream(String inputDir, String fileName) throws IOException {
        // The directory and the file name are joined with '/', e.g. "/backup/1" and "tablesInfo"
        // give "/backup/1/tablesInfo".
        Path fullPath = new Path(inputDir + ZNODE_PATH_SEPARATOR + fileName);
        FSDataInputStream in = fs.open(fullPath);
        if (null == in) {
            LOG.error("Failed to get HDFS input stream.");
            return null;
        }
        LOG.debug("Successfully got HDFS input stream.");
        return in;
    }

    /**
     * Get a HDFS output stream from outputDir and create a file named fileName.
     * @param outputDir The output directory name.
     * @param fileName The file name.
     * @return Return a HDFS output stream from outputDir.
     * @throws IOException If failed to get a output stream from HDFS.
     */
    private FSDataOutputStream getOutStream(String outputDir, String fileName) throws IOException {
        // The target directory is created first when it is missing, so callers may pass a
        // directory that does not exist yet.
        existPath(outputDir, true);
        Path fullPath = new Path(outputDir + ZNODE_PATH_SEPARATOR + fileName);
        // The file is created with the default permission reduced by the umask. An existing
        // file at this path is overwritten.
        FSDataOutputStream out = fs.create(fullPath);
        if(null == out) {
            LOG.error("Failed to create table information file " + outputDir + ZNODE_PATH_SEPARATOR + fileName + '.');
            return null;
        }
        LOG.debug("Successfully got HDFS output stream.");
        return out;
    }

    /**
     * Check whether the path exists in HDFS.
     * @param targetDir The check path in HDFS.
     * @param createPathIfNotExist Whether to create the path if not exist.
     * @return Return true if the path exists.
     * @throws IOException If the path is null or fails to create the path.
     */
    public boolean existPath(String targetDir, boolean createPathIfNotExist) throws IOException {
        if (StringUtils.isEmpty(targetDir)) {
            throw new IOException("The path cannot be empty.");
        }
        Path targetPath = new Path(targetDir);
        if (!fs.exists(targetPath)) {
            if (createPathIfNotExist) {
                fs.mkdirs(targetPath);
            }
            return false;
        }
        return true;
    }

    /**
     * Get tables created time by the modified time of the .tabledesc directory in every table's directory.
     * @param tableNames A list of the backup table names.
     * @return Return a map of table name to it's created time.
     * @throws IOException If fails to get tables created time.
     */
    public Map<String, Long> getTablesCreatedTime(List<String> tableNames) throws IOException {
        String hbaseRootPath = conf.get("hbase.rootdir", "hdfs://hacluster/hbase");
        Map<String, Long> tableAndCreatedTime = new HashMap<String, Long>(16);
        for (String tableName : tableNames) {
            String tablePath = BackupUtil.getTableDir(hbaseRootPath, tableName);
            String tableInfoDir = new Path(tablePath, ".tabledesc").toUri().getPath();
            String tableInfoFile = getTableInfoFile(tableInfoDir);
            if (StringUtils.isEmpty(tableInfoFile)) {
                throw new IOException("Cannot find table " + tableName + " tableinfo file.");
            }
            long createdTime = getFileModifiedTime(tableInfoDir);
            tableAndCreatedTime.put(tableName, createdTime);
        }
        return tableAndCreatedTime;
    }

    /**
     * Get the .tableinfo.xxxx file name of a table directory in HDFS.
     * @param tableInfoDir The name of directory in HDFS.
     * @return Return the .tableinfo.xxxx file name.
     * @throws IOException If fails to get the file name.
     */
    private String getTableInfoFile(String tableInfoDir) throws IOException {
        List<String> subFiles = listSubFiles(tableInfoDir);
        if (null != subFiles) {
            for (String subFile : subFiles) {
                // The regex can match the older file such as ".tableinfo.0000000003" and the newer file such as ".tableinfo.1494034956013.0000000004".
                if (BackupUtil.checkStringFormat(subFile, "^\\.tableinfo\\.\\d*(\\.\\d*)?")) {
                    return subFile;
                }
            }
        }
        return null;
    }

    /**
     * Get the file modified time of the target file.
     * @param targetfile The target file name.
     * @return Return the file modified time.
     * @throws IOException If failed to get the file modified time.
     */
    public long getFileModifiedTime(String targetfile) throws IOException {
        if (existPath(targetfile, false)) {
            Path file = new Path(targetfile);
            FileStatus fileStatus = fs.getFileStatus(file);
            return fileStatus.getModificationTime();
        }
        throw new IOException("The file " + targetfile + " does not exist.");
    }

    @Override
    public void close() throws IOException {
        // This closes the FileSystem instance owned by this object.
        IOUtils.close(fs);
    }
}
