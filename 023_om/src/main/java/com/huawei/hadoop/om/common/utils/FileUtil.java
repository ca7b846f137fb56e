/*
 * Static helpers for local file work: loading and storing Properties, deleting single files and
 * whole trees, creating and listing directories, picking a directory's least recently modified
 * entry, writing a comma-separated table, zipping a file or tree, and copying one file. Most
 * methods report failure through a return value (null, false or a negative code) and log the cause
 * instead of throwing. The synchronized methods all lock on the FileUtil class, so loadProperties,
 * deleteFile, refreshFile, createDir, copyFile and deleteDirectory never overlap; deleteDirectory
 * re-enters that lock when it calls deleteFile and itself.
 */
package com.huawei.hadoop.om.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sourceforge.cobertura.util.IOUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private static final Logger LOG = LoggerFactory.getLogger(FileUtil.class);

    /**
     * load properties file.
     *
     * @param filePath properties file path
     * @return Properties
     */
    public static synchronized Properties loadProperties(String filePath) {
        if (ValidateUtil.isEmpty(filePath)) {
            return null;
        }
        Properties prop = new Properties();
        InputStreamReader reader = null;
        try {
            // The reader decodes the file as UTF-8, so non-ASCII values can be stored literally,
            // where Properties.load(InputStream) would read ISO 8859-1. A missing or unreadable
            // file gives null, not an empty Properties, so callers must check for null.
            reader = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
            prop.load(reader);
        } catch (FileNotFoundException e) {
            LOG.error("{} is not exist.", filePath);
            return null;
        } catch (IOException e) {
            LOG.error("Read {} error.", filePath);
            return null;
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.error("", e);
                }
            }
        }
        return prop;
    }

    /**
     * delete file.
     *
     * @param filePath file name
     * @return boolean
     */
    public static synchronized boolean deleteFile(String filePath) {
        if (ValidateUtil.isEmpty(filePath)) {
            LOG.error("Illegal parameters, filePath={}", filePath);
            return false;
        }
        boolean ret = false;
        File file = new File(filePath);
        try {
            // A missing path returns false and is logged at info level, the same as a failed
            // delete. File.delete does not recurse, so a directory is removed only when already
            // empty; deleteDirectory handles non-empty trees.
            ret = file.exists() && file.delete();
            if (!ret) {
                LOG.info("Delete file={} failed.", filePath);
            }
        } catch (Exception e) {
            LOG.error("delete file={} exception", filePath);
            ret = false;
        }

        return ret;
    }

    /**
     * flush file to disk.
     *
     * @param filePath file name
     * @param prop     props
     * @return true or false
     */
    public static synchronized boolean refreshFile(String filePath, Properties prop) {
        if (ValidateUtil.isEmpty(filePath)) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // The stream truncates the target, so afterwards the file holds exactly the given
            // properties. Properties.store writes ISO 8859-1 with unicode escapes, which
            // loadProperties reads back correctly because the escapes are plain ASCII.
            out = new FileOutputStream(filePath);
            prop.store(out, null);
            // The path goes to HaUtil.syncFile once store returns; the local stream is synced and
            // closed in the finally block. A null prop throws inside the try and reaches the
            // generic handler, so the method returns false.
            HaUtil.syncFile(filePath);
        } catch (IOException e) {
            LOG.info("", e);
            return false;
        } catch (Exception e) {
            LOG.info("", e);
            return false;
        } finally {
            SyncIOUtil.sync(out);
            IOUtil.closeOutputStream(out);
        }
        return true;
    }

    public static String getCanonicalPath(File file) {
        // Return an empty string for a null file or when an IOException occurs.
        if (file != null) {
            try {
                return file.getCanonicalPath();
            } catch (IOException ioe) {
                LOG.error("Fail to get path for file: {}", file.getName());
                return "";
            }
        }
        return "";
    }

    /**
     * create dir.by dir
     *
     * @param path
     * @return boolean
     */
    public static synchronized boolean createDir(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        boolean ret = false;
        File file = new File(path);
        try {
            // mkdirs also creates missing parents, but it returns false when the directory already
            // exists, so an existing path reports false.
            ret = file.mkdirs();
        } catch (SecurityException e) {
            LOG.error("create dir exception, dir={}.", path);
        }
        return ret;
    }


    public static boolean isExists(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        boolean ret = true;
        File file = new File(path);
        try {
            ret = file.exists();
        } catch (SecurityException e) {
            LOG.error("is exists exception, path={}.", path);
            ret = false;
        }
        return ret;
    }

    /**
     * get all files in dir
     *
     * @param path
     * @return String
     */
    public static File[] getAllFilesInDir(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        File[] files = null;
        try {
            File dir = new File(path);
            // Returns null for an empty path, a missing path, a regular file or an exception; an
            // existing empty directory yields a zero-length array. Subdirectories are listed as
            // entries and not recursed into.
            if (dir.exists() && dir.isDirectory()) {
                files = dir.listFiles();
            }
        } catch (Exception e) {
            LOG.error("get all files id dir exception, path={}.", path);
        }
        return files;
    }

    /**
     * find the oldest file of the dir.
     *
     * @param path
     * @return
     */
    public static File findOldestFile(String path) {
        File[] fileList = getAllFilesInDir(path);
        if (null == fileList || 0 == fileList.length) {
            LOG.error("get files in dir failed, dir={}.", path);
            return null;
        }
        // Starting at Long.MAX_VALUE lets any real timestamp win the first comparison. The strict
        // less-than keeps the earlier entry on ties: for times 300, 100, 100 the second entry is
        // returned. Subdirectories compete too, and an entry whose lastModified is 0 counts as
        // oldest.
        long modifiedTime = Long.MAX_VALUE;
        File oldestFile = null;
        for (File file : fileList) {
            if (file.lastModified() < modifiedTime) {
                modifiedTime = file.lastModified();
                oldestFile = file;
            }
        }
        return oldestFile;
    }

    /**
     * create cvs file.
     *
     * @param info
     * @param path
     * @param fileName
     * @return create file state
     */
    public static int createCVSFile(List<String[]> info, List<String> titleList, String path, String fileName) {
        // Return codes: 0 on success, -1 when ValidateUtil.isNull flags an argument, -2 when
        // creating the file or writing the header or rows fails.
        if (ValidateUtil.isNull(info, titleList, path, fileName)) {
            LOG.error("create cvs file fail for parameters are path={}, fileName={}.",
                    path, fileName);
            return -1;
        }
        String newLine = System.getProperty("line.separator");
        File file = new File(path + File.separator + fileName);
        FileOutputStream fileout = null;
        try {
            try {
                // The result of createNewFile is ignored and the stream opens in append mode, so
                // an existing file keeps its old content and gets a new header and rows added
                // after it.
                file.createNewFile();
            } catch (SecurityException e) {
                LOG.error("exception when create cvs file, path={}, file={}.", path, fileName);
                return -2;
            }

            fileout = new FileOutputStream(file, true);

            // 1.write title
            StringBuffer titles = new StringBuffer();

            for (final String title : titleList) {
                titles.append(title).append(",");
            }
            // An empty titleList leaves the buffer empty and returns -2, but the file created
            // above stays on disk.
            if (titles.length() <= 0) {
                LOG.error("file create error, titil is null. file={}, path={}.", fileName, path);
                return -2;
            }
            // Drops the trailing comma: titles a and b become "a,b" followed by the platform line
            // separator.
            titles = titles.deleteCharAt(titles.length() - 1);
            titles.append(newLine);
            fileout.write(titles.toString().getBytes("UTF-8"));

            // 2. write info
            StringBuffer msgString = new StringBuffer();
            for (int i = 0; i < info.size(); i++) {
                if (i < 0) {
                    continue;
                }
                final String[] mess = info.get(i);
                // Rows with no cells are skipped; cells are joined as they are, with no quoting,
                // and a null cell is written as the text null.
                if (mess.length <= 0) {
                    continue;
                }
                msgString.setLength(0);
                for (final String m : mess) {
                    msgString.append(m).append(",");
                }
                msgString = msgString.deleteCharAt(msgString.length() - 1).append(newLine);
                fileout.write(msgString.toString().getBytes("UTF-8"));
            }

        } catch (final IOException e) {
            LOG.error("file create exception, file={}, path={}.", fileName, path);
            return -2;
        } finally {
            SyncIOUtil.sync(fileout);
            if (null != fileout) {
                try {
                    fileout.flush();
                } catch (final IOException e) {
                    LOG.error("file flush exception: file={}, path={}.", fileName, path);
                }
                try {
                    fileout.close();
                } catch (final IOException e) {
                    LOG.error("file close exception: file={}, path={}.", fileName, path);
                }
            }
        }
        return 0;
    }

    public static boolean zipFiles(String path, String crfile) {
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(crfile)) {
            LOG.error("invalid parameter.");
            return false;
        }

        final File inFile = new File(path);
        ZipOutputStream zos = null;
        OutputStream os = null;
        try {
            os = new FileOutputStream(crfile);
            zos = new ZipOutputStream(os);
            // Entry names start at the name of path itself, not its full path, so zipping
            // /var/logs stores entries under logs/. Only a failure to open crfile returns false;
            // read or write errors inside zipFile are logged there and this method still returns
            // true.
            zipFile(inFile, zos, "");
        } catch (FileNotFoundException e) {
            LOG.error("create zip error.", e);
            return false;
        } finally {
            if (null != zos) {
                try {
                    zos.flush();
                } catch (IOException e) {
                    LOG.error("flush exception, path={}.", path);
                }
            }
            // SyncIOUtil.sync runs after the zip stream is flushed but before zos.close, which
            // writes the archive's central directory.
            SyncIOUtil.sync(os);
            try {
                if (null != zos) {
                    zos.close();
                }
            } catch (IOException e) {
                LOG.error("zos close error.", e);
            }
            try {
                if (null != os) {
                    os.close();
                }
            } catch (IOException e) {
                LOG.error("os close error.", e);
            }
        }
        return true;
    }

    private static void zipFile(File inFile, ZipOutputStream outStream, String dir) {
        // Example: zipping directory "logs" that holds a.txt gives tmpDir "logs" at the top. The
        // child call then writes the entry "logs/a.txt". A single file zipped at the top is
        // stored as just "a.txt". Empty directories produce no entry.
        final String tmpDir = dir.equals("") ? inFile.getName()
                : new StringBuilder(dir).append('/').append(inFile.getName()).toString();
        if (inFile.isDirectory()) {
            // Each child is added under tmpDir, so nesting in the archive mirrors the directory
            // tree; a directory that cannot be listed is logged and skipped while its siblings
            // continue.
            final File[] files = inFile.listFiles();
            if (null == files) {
                LOG.error("list files error, dir={}.", inFile.getName());
                return;
            }
            for (final File file : files) {
                zipFile(file, outStream, tmpDir);
            }
        } else {
            String entryName = null;
            if (!dir.equals("")) {
                entryName = tmpDir;
            } else {
                entryName = inFile.getName();
            }
            final ZipEntry entry = new ZipEntry(entryName);
            InputStream inStream = null;
            try {
                // putNextEntry closes any entry still open from the previous file, so no explicit
                // closeEntry is needed; the bytes are then copied one at a time.
                outStream.putNextEntry(entry);
                inStream = new FileInputStream(inFile);
                int len = 0;
                while ((len = inStream.read()) != -1) {
                    outStream.write(len);
                }
            } catch (final IOException e) {
                LOG.error("create .zip error.", e);
            } finally {
                try {
                    if (null != inStream) {
                        inStream.close();
                    }
                } catch (final IOException e) {
                    LOG.error("Close stream error.", e.getMessage());
                }
            }
        }
    }

    /**
     * copy file.
     *
     * @param srcPath source path
     * @param dstPath dest path
     * @return copy result
     */
    public static synchronized boolean copyFile(String srcPath, String dstPath) {
        if (StringUtils.isEmpty(srcPath) || StringUtils.isEmpty(dstPath)) {
            LOG.error("copy file failed: invalid parameter.");
            return false;
        }

        // The comparison is on the path strings as given; equal strings return true without
        // opening either file.
        if (srcPath.equals(dstPath)) {
            LOG.warn("copy file src path is same with dst path: srcPath={}.", srcPath);
            return true;
        }
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            int bytesum = 0;
            int byteread = 0;
            final File oldfile = new File(srcPath);
            // A missing source returns false before the destination is opened, so no empty
            // destination is created. An existing destination is truncated and overwritten.
            if (oldfile.exists()) {
                inStream = new FileInputStream(srcPath);
                fs = new FileOutputStream(dstPath);
                final byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread;
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
            } else {
                LOG.error("copy file failed: srcFile={} not exists.", srcPath);
                return false;
            }

            return true;
        } catch (Exception e) {
            LOG.error("copy file exception, srcPath={}, dstPath={}.", srcPath, dstPath);
            return false;
        } finally {
            if (null != inStream) {
                try {
                    inStream.close();
                } catch (final IOException e) {
                    LOG.error("inStream close exception, srcPath={}, dstPath={}.", srcPath, dstPath);
                }
            }
            if (null != fs) {
                try {
                    fs.close();
                } catch (final IOException e) {
                    LOG.error("fs close exception, srcPath={}, dstPath={}.", srcPath, dstPath);
                }
            }
        }
    }

    /**
     * delete directory.
     *
     * @param sPath directory path
     * @return boolean
     */
    public static synchronized boolean deleteDirectory(String sPath) {
        if (StringUtils.isEmpty(sPath)) {
            return false;
        }

        boolean flag = false;
        // If sPath does not end with a separator, add one automatically
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        final File dirFile = new File(sPath);
        // If dir is not exists, or not dir, then return false
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        flag = true;
        final File[] files = dirFile.listFiles();
        // delete sub-file under dir
        for (int i = 0; i < files.length; i++) {
            // Delete file
            final boolean isLink = Files.isSymbolicLink(files[i].toPath());
            // A symbolic link is deleted by its absolute path, which names the link itself, while
            // the canonical path used for regular files would resolve to the link's target. A link
            // to a directory is thus removed without its target's contents being touched.
            if (files[i].isFile() || isLink) {
                flag = deleteFile(isLink ? files[i].getAbsolutePath() : getCanonicalPath(files[i]));
                // The first failing child stops the loop and returns false, leaving entries
                // already deleted gone and the rest in place.
                if (!flag) {
                    break;
                }
            } else {
                // 运行删除目录
                flag = deleteDirectory(getCanonicalPath(files[i]));
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            return false;
        }
        // The directory itself is deleted last, once its children are gone.
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

}
