package com.huawei.hadoop.hbase.backup.client;

import com.huawei.hadoop.hbase.backup.BackupUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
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
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hdfs.DistributedFileSystem;

/**
 * The operations in HDFS
 * 
 */
public class HDFSUtil
{
    
    private final Log LOG = LogFactory.getLog(this.getClass().getName());
    private Configuration conf;
    /**
     * Both files sit directly under the directory given by the caller, so one directory holds one
     * copy of each.
     */
    private static final String TABLE_INFO_FILE_NAME = "tablesInfo";
    private static final String REGION_INFO_FILE_NAME = "regionsInfo";
    /**
     * Joins a directory and a file name into one HDFS path.
     */
    private static final char ZNODE_PATH_SEPARATOR = '/';
    private DistributedFileSystem fs;

    public HDFSUtil(Configuration conf)
        throws IOException
    {
        // A null configuration falls back to HBaseConfiguration.create().
        this.conf = conf == null ? HBaseConfiguration.create() : conf;
        // The default file system must be HDFS; any other scheme makes this cast throw
        // ClassCastException.
        fs = (DistributedFileSystem) FileSystem.get(this.conf);
        if (null == fs)
        {
            throw new IOException("Unable to get the HDFS file system.");
        }
    }

    /**
     * Save the table information to HDFS.
     * 
     * @param allTablesInfo
     * @param targetDir
     * @return
     * @throws IOException
     */
    public boolean saveTablesInfo(List<HTableDescriptor> allTablesInfo,
        String targetDir)
        throws IOException
    {
        LOG.info("Start to save the table information.");
        if (CollectionUtils.isEmpty(allTablesInfo))
        {
            LOG.error("The table information cannot be empty.");
            return false;
        }
        if (StringUtils.isEmpty(targetDir))
        {
            LOG.error("The target path cannot be empty.");
            return false;
        }
        // create the output stream
        FSDataOutputStream out = getOutStream(targetDir, TABLE_INFO_FILE_NAME);
        if (null == out)
        {
            LOG.error("Failed to get HDFS out stream.");
            return false;
        }

        // Layout: an int table count, then each descriptor as written by HTableDescriptor.write.
        // getTablesInfo reads it back in the same order, so the two must change together.
        try
        {
            // Write table count
            out.writeInt(allTablesInfo.size());

            // Write table information
            for (HTableDescriptor hTableDescriptor : allTablesInfo)
            {
                if (null == hTableDescriptor)
                {
                    LOG.error("HTableDescriptor is null.");
                    return false;
                }
                hTableDescriptor.write(out);
            }
        }
        finally
        {
            try
            {
                // close the output stream
                out.close();
            }
            catch (IOException e)
            {
                LOG.warn("FSDataOutputStream close failed.");
            }
        }
        LOG.info("Successfully saved the table information.");
        return true;
    }

    public List<HTableDescriptor> getTablesInfo(String path)
        throws IOException
    {
        // An empty path returns null, while a missing file makes fs.open throw rather than return
        // null.
        if (StringUtils.isEmpty(path))
        {
            LOG.error("The target path cannot be empty.");
            return null;
        }
        // get input stream
        FSDataInputStream in = null;
        try
        {
            in = getInputStream(path, TABLE_INFO_FILE_NAME);

            if (null == in)
            {
                LOG.error("Failed to get HDFS input stream.");
                return null;
            }
            // The count read first sets how many descriptors readFields consumes; a shorter file
            // fails with an exception from the stream.
            List<HTableDescriptor> allTablesInfo =
                new ArrayList<HTableDescriptor>(10);
            // Get table size
            int tableSize = in.readInt();
            for (int i = 0; i < tableSize; i++)
            {
                HTableDescriptor hTableDescriptor = new HTableDescriptor();
                // Get table information
                hTableDescriptor.readFields(in);
                allTablesInfo.add(hTableDescriptor);
            }
            LOG.info("Successfully got the table information.");
            return allTablesInfo;
        }
        finally
        {
            if (null != in)
            {
                try
                {
                    // close the InputStream
                    in.close();
                }
                catch (IOException e)
                {
                    LOG.warn("FSDataInputStream close failed.");
                }
            }
        }
    }

    /**
     * Save table region information, region start row is stored to HDFS
     * 
     * @param allSplitRowKeys region information
     * @param targetDir target path
     * @return whether the region information saved successfully or not
     * @throws IOException
     */
    public boolean saveSplitRowKeys(Map<String, List<String>> allSplitRowKeys,
        String targetDir)
        throws IOException
    {
        if (StringUtils.isEmpty(targetDir))
        {
            LOG.error("The target path cannot be empty.");
            return false;
        }
        // create the output stream
        FSDataOutputStream out =
            getOutStream(targetDir, REGION_INFO_FILE_NAME);

        // Layout: an int table count; per table, the name via Bytes.writeByteArray (vint length,
        // then bytes), an int key count, then each key as an int byte length and its bytes. Table
        // "t" with keys [b, mm] writes 1; 1 and 't'; 2; 1 and 'b'; 2 and 'mm'.
        try
        {
            // write table count
            out.writeInt(allSplitRowKeys.size());

            // write regions informations
            for (Map.Entry<String, List<String>> srks : allSplitRowKeys.entrySet())
            {
                String tableName = srks.getKey();
                List<String> splitRowKeys = srks.getValue();
                // write table name
                if (StringUtils.isEmpty(tableName))
                {
                    LOG.error("The table name is null.");
                    return false;
                }
                if (null == splitRowKeys)
                {
                    LOG.error("The allSplitRowKeys is null.");
                    return false;
                }
                // Read back with Bytes.readByteArray in getSplitRowKeys.
                Bytes.writeByteArray(out, Bytes.toBytes(tableName));
                // write table's split row key count
                out.writeInt(splitRowKeys.size());
                // write table's split row key information
                for (String splitRowKey : splitRowKeys)
                {
                    if (null == splitRowKey)
                    {
                        LOG.error("The splitRowKey is null.");
                        return false;
                    }
                    // the length is the byte count, as read back by getSplitRowKeys
                    byte[] splitRowKeyBytes = Bytes.toBytes(splitRowKey);
                    out.writeInt(splitRowKeyBytes.length);
                    out.write(splitRowKeyBytes);
                }
                LOG.info("Successfully saved the table " + tableName + " regions information.");
            }
            LOG.info("Successfully saved all regions information.");
            return true;
        }
        finally
        {
            if (null != out)
            {
                try
                {
                    // close the output stream
                    out.close();
                }
                catch (IOException e)
                {
                    LOG.warn("FSDataOutputStream close failed.");
                }
            }
        }
    }

    /**
     * Read all regions information from HDFS
     * 
     * @param path
     * @return
     * @throws IOException
     */
    public Map<String, List<String>> getSplitRowKeys(String path)
        throws IOException
    {
        if (StringUtils.isEmpty(path))
        {
            LOG.error("The path cannot be empty.");
            return null;
        }
        // get input stream
        FSDataInputStream in = getInputStream(path, REGION_INFO_FILE_NAME);
        if (null == in)
        {
            LOG.error("Failed to get HDFS input stream.");
            return null;
        }
        Map<String, List<String>> allSplitRowKeys =
            new HashMap<String, List<String>>(16);
        try
        {
            // get table count
            int tableNum = in.readInt();
            byte[] tableName;
            // Nothing marks record boundaries, so each table record must be read in full before
            // the next begins.
            for (int i = 0; i < tableNum; i++)
            {
                // get table name
                tableName = Bytes.readByteArray(in);
                // get table split row Key count
                int splitRowKeySize = in.readInt();
                List<String> regionStringList = new LinkedList<String>();
                // get table split row Key information
                for (int j = 0; j < splitRowKeySize; j++)
                {
                    // get string size
                    int length = in.readInt();
                    // A negative length means the data is not in the expected layout; the whole
                    // read then gives null, not a partial map.
                    if (length < 0)
                    {
                        LOG.error("Failed to read region information.");
                        return null;
                    }
                    // A zero-length key is consumed but not added, so the list may hold fewer keys
                    // than the count.
                    if (length != 0)
                    {
                        byte[] regionBytes = new byte[length];
                        // get regions key information
                        int rs = 0;
                        int n;
                        while (rs < length
                            && (n = in.read(regionBytes, rs, length - rs)) > 0)
                        {
                            rs += n;
                        }
                        if (rs < length)
                        {
                            LOG.error("Failed to read region information.");
                            return null;
                        }
                        // put the regions information to a list
                        regionStringList.add(Bytes.toString(regionBytes));
                    }
                }
                // A repeated table name replaces the earlier entry.
                allSplitRowKeys.put(Bytes.toString(tableName),
                    regionStringList);
                LOG.info("Successfully read the table " + Bytes.toString(tableName) + " regions information.");
            }
        }
        finally
        {
            try
            {
                // close the InputStream
                in.close();
            }
            catch (IOException e)
            {
                LOG.warn("FSDataInputStream close failed.");
            }
        }
        LOG.info("Successfully read all tables regions information.");
        return allSplitRowKeys;
    }

    /**
     * Delete the file in HDFS
     * 
     * @param file
     * @return
     * @throws IOException
     */
    public boolean delete(String file)
        throws IOException
    {
        if (StringUtils.isEmpty(file))
        {
            LOG.warn("The path is empty, it was deleted?");
            // An empty path and a missing path both count as success.
            return true;
        }
        Path targetPath = new Path(file);
        if (fs.exists(targetPath))
        {
            // Recursive, so a directory goes with all its contents; the result is that of
            // fs.delete.
            return fs.delete(targetPath, true);
        }
        LOG.warn("The path " + file + " does not exist in HDFS.");
        return true;
    }

    /**
     * Delete the entries in the directory that are accepted by the filter
     * 
     * @param path
     * @param filter
     * @return
     * @throws IOException
     */
    public boolean delete(String path, PathFilter filter)
        throws IOException
    {
        if (StringUtils.isEmpty(path))
        {
            LOG.warn("The path is empty, it was deleted.");
            return true;
        }
        Path targetPath = new Path(path);
        if (fs.exists(targetPath))
        {
            // Only the direct children accepted by the filter are removed, each recursively; the
            // directory itself stays.
            if (fs.isDirectory(targetPath))
            {
                // Get which file to delete
                FileStatus[] files = fs.listStatus(targetPath, filter);
                boolean delete = true;
                if (null != files)
                {
                    for (FileStatus file : files)
                    {
                        // fs.delete comes first so every entry is tried even after a failure; with
                        // delete first, the && would short-circuit and skip the rest. The result
                        // is false if any entry failed.
                        delete = fs.delete(file.getPath(), true) && delete;
                    }
                }
                return delete;
            }
            LOG.warn("The path " + path + " is a file in HDFS.");
            // A plain file is not deleted and reports false.
            return false;
        }
        LOG.warn("The path " + path + " does not exist in HDFS.");
        return true;
    }

    /**
     * List the all file names under the @path, excluding the directory name
     * 
     * @param path
     * @return All the file names under the @path
     * @throws IOException
     */
    public List<String> listSubFiles(String path)
        throws IOException
    {
        return listSubDirOrFile(path, false);
    }

    /**
     * If @is listSubDir is true, only the directory name under the @path is
     * listed. else only file name under the @path is listed
     * 
     * @param path
     * @param listSubDir
     * @return a list of the sub directory or file according to @param
     *         listSubDir under the @path directory
     * @throws IOException
     */
    public List<String> listSubDirOrFile(String path, boolean listSubDir)
        throws IOException
    {
        if (StringUtils.isEmpty(path))
        {
            LOG.error("The path cannot be empty.");
            return null;
        }
        Path fatherPath = new Path(path);
        List<String> subDirs = new ArrayList<String>(10);
        List<String> subFiles = new ArrayList<String>(10);
        // An empty path returns null but a missing one throws. Only names are returned, not full
        // paths.
        if (fs.exists(fatherPath))
        {
            FileStatus[] files = fs.listStatus(fatherPath);
            if (null == files)
            {
                LOG.error("The sub directory is empty.");
                return null;
            }
            String fileName;
            for (FileStatus file : files)
            {
                fileName = file.getPath().getName();
                if (file.isDirectory())
                {
                    subDirs.add(fileName);
                }
                else
                {
                    subFiles.add(fileName);
                }
            }
            // Both lists are filled in one pass; only the requested one is returned.
            if (listSubDir)
            {
                return subDirs;
            }
            return subFiles;
        }
        throw new IOException("The path " + path + " does not exist.");
    }

    /**
     * Open a InputStream to read some information
     * 
     * @param inputDir directory where reside the target file name
     * @param fileName the target file name
     * @return InputStream
     * @throws IOException
     */
    private FSDataInputStream getInputStream(String inputDir, String fileName)
        throws IOException
    {
        // get the complete path
        Path fullPath = new Path(inputDir + ZNODE_PATH_SEPARATOR + fileName);
        // get input stream
        FSDataInputStream in = fs.open(fullPath);
        if (null == in)
        {
            LOG.error("Failed to get HDFS input stream.");
            return null;
        }
        LOG.debug("Successfully got HDFS input stream.");
        return in;
    }

    /**
     * @param outputDir
     * @param fileName
     * @return FSDataOutputStream
     * @throws IOException
     */
    private FSDataOutputStream getOutStream(String outputDir, String fileName)
        throws IOException
    {
        // Creates the directory when it is missing; the return value is not needed here.
        existPath(outputDir, true);

        // get the complete path
        Path fullPath = new Path(outputDir + ZNODE_PATH_SEPARATOR + fileName);

        // set file permissions
        FsPermission permission =
            new FsPermission(FsAction.READ_WRITE, FsAction.READ, FsAction.READ);
        // The static create sets the permission explicitly after creating the file, so the umask
        // does not narrow rw-r--r--. An existing file of the same name is overwritten.
        FSDataOutputStream out = DistributedFileSystem.create(fs, fullPath, permission);
        if (null == out)
        {
            LOG.error("Failed to create table information file " + outputDir
                + ZNODE_PATH_SEPARATOR + fileName + '.');
            return null;
        }
        LOG.debug("Successfully got HDFS output stream.");
        return out;
    }

    /**
     * Judge the targetDir if exist or not, if not exist and
     * createPathIfNotExist is true, create targetDir
     * 
     * @param targetDir
     * @param createPathIfNotExist
     * @return whether targetDir existed before the call
     * @throws IOException
     */
    public boolean existPath(String targetDir, boolean createPathIfNotExist)
        throws IOException
    {
        if (StringUtils.isEmpty(targetDir))
        {
            throw new IOException("The path cannot be empty.");
        }
        Path targetPath = new Path(targetDir);
        if (!fs.exists(targetPath))
        {
            // create directory
            if (createPathIfNotExist)
            {
                // set permissions
                FsPermission permission =
                    new FsPermission(FsAction.ALL, FsAction.READ_EXECUTE,
                        FsAction.READ_EXECUTE);
                // Directories get rwxr-xr-x; mkdirs also creates missing parents.
                fs.mkdirs(targetPath, permission);
            }
            // Returns false even when the directory was just created, since the result reports the
            // state before the call.
            return false;
        }
        return true;
    }

    /**
     * Get the tables created time
     * 
     * @param tableNames
     * @return
     * @throws IOException
     */
    public Map<String, Long> getTablesCreatedTime(List<String> tableNames)
        throws IOException
    {
        String hbaseRootPath =
            conf.get("hbase.rootdir", "hdfs://hacluster/hbase");
        Map<String, Long> tableAndCreatedTime =
            new HashMap<String, Long>(16);

        for (String tableName : tableNames)
        {
            // Check that a tableInfo file is stored in the .tabledesc directory.
            String tablePath = BackupUtil.getTableDir(hbaseRootPath, tableName);
            String tableInfoDir =
                new Path(tablePath, ".tabledesc").toString();
            // listSubFiles throws if .tabledesc is missing, so such a table fails here, not at the
            // empty check.
            String tableInfoFile = getTableInfoFile(tableInfoDir);
            if (StringUtils.isEmpty(tableInfoFile))
            {
                throw new IOException("Cannot find table " + tableName
                    + " tableinfo file.");
            }
            // The created time is the last modified time of the .tabledesc directory
            long createdTime = getFileModifiedTime(tableInfoDir);
            // HDFS updates a directory's modification time when entries are added or removed in
            // it, so this is the time of the last such change.
            tableAndCreatedTime.put(tableName, createdTime);
        }
        return tableAndCreatedTime;

    }

    private String getTableInfoFile(String tableInfoDir)
        throws IOException
    {
        // Return the first file whose name matches the tableInfo file pattern.
        List<String> subFiles = this.listSubFiles(tableInfoDir);
        if (null != subFiles)
        {
            for (String subFile : subFiles)
            {
                // Matches names such as .tableinfo.0000000001; the first match in listing order
                // wins.
                if (BackupUtil.checkStringFormat(subFile, "^\\.tableinfo\\.\\d*"))
                {
                    return subFile;
                }
            }
        }
        return null;
    }

    public long getFileModifiedTime(String targetfile)
        throws IOException
    {
        // Passes false so the check never creates the path.
        if (existPath(targetfile, false))
        {
            Path file = new Path(targetfile);
            FileStatus fileStatus = fs.getFileStatus(file);
            return fileStatus.getModificationTime();
        }
        throw new IOException("The file " + targetfile + " does not exist.");
    }

}
