/*
 * Static helpers for NAS backup work. They convert a Hadoop Configuration into a NasConfig and
 * back, and they normalize NAS paths and map them onto a local mount point. They also run an
 * external nas operator shell script to mount, unmount, verify, copy data and decrypt the
 * password. Each script-based operation first runs NAS_OPERATOR_SCRIPT to find the script path,
 * then builds a bash command with every argument single-quoted and runs it through Hadoop's Shell
 * with a fixed timeout. SFTP configurations skip mount and unmount, and they are verified through
 * a Hadoop FileSystem instead of the script. getOldFileList separately picks the oldest children
 * of a directory beyond a retention count.
 */
package com.huawei.hadoop.adapter.backup.util;

import static com.huawei.hadoop.adapter.backup.util.Constants.*;
import static com.huawei.hadoop.adapter.backup.util.Constants.OperatorType.*;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.replaceOnce;
import static org.apache.commons.lang.StringUtils.startsWith;
import static org.apache.commons.lang.StringUtils.trimToEmpty;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.util.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupUtil {
    private static final Logger LOG = LoggerFactory.getLogger(BackupUtil.class);

    /**
     * Holds only static methods, so instances are never needed.
     */
    private BackupUtil() {

    }

    /**
     * Runs a command line and returns its standard output with surrounding whitespace trimmed, or
     * an empty string when there is none.
     */
    private static String runShellCommand(String cmd) throws IOException {
        // the command may carry the nas password, so it is not logged
        LOG.debug("Run shell command.");
        // Passing the whole command as one "bash -c" argument lets callers use quoting,
        // redirection and ";" chains, as NAS_OPERATOR_SCRIPT does.
        String[] cmds = {"bash", "-c", cmd};
        // Hadoop's Shell reports a non-zero exit as an IOException, so a failing script aborts the
        // calling operation. SHELL_CMD_TIMEOUT_MS bounds how long it may run.
        String result = Shell.execCommand(null, cmds, SHELL_CMD_TIMEOUT_MS);
        return trimToEmpty(result);
    }

    // arguments are placed in single quotes for bash, so single quotes inside them are escaped
    private static String formatCmd(String format, Object... args) {
        // Each argument is turned into a string first, so a null becomes "null". Each ' becomes
        // '\'' so that it closes the quote, adds a literal quote and reopens. For example, a'b
        // placed in '%s' yields 'a'\''b', which bash reads as a'b. This only protects arguments
        // that the format string wraps in single quotes.
        Object[] quotedArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            quotedArgs[i] = String.valueOf(args[i]).replace("'", "'\\''");
        }
        return String.format(Locale.US, format, quotedArgs);
    }

    /**
     * The locator command prints the script path and exits 0, or fails when the script is absent.
     * The trimmed output is therefore the path passed as the first quoted argument to bash.
     */
    private static String getNasOperatorScript() throws IOException {
        return runShellCommand(NAS_OPERATOR_SCRIPT);
    }

    /**
     * Fix the path, e.g. convert "fsscheme://host/path" to "/path"
     * @param path
     * @return
     */

    public static String fixPathString(String path) {
        String newPath = trimToEmpty(path);
        if (isBlank(newPath)) {
            throw new IllegalArgumentException("Path can not be blank.");
        } else {
            return new Path(newPath).toUri().getPath();
        }
    }

    /**
     * convert the remote path to local path
     * @param nasConfig
     * @param nasPath
     * @return
     * @throws IOException
     */

    public static String getLocalPath(NasConfig nasConfig, String nasPath)
            throws IOException {
        String newNasPath = fixPathString(nasPath);
        // The trailing "/" means the share dir itself, or a sibling such as "/share2/x" when the
        // share dir is "/share", is rejected. Only paths strictly below it pass.
        if (!startsWith(newNasPath, nasConfig.getShareDir() + "/")) {
            throw new IOException("Nas file (" + nasPath + ") is not in the share dir ("
                    + nasConfig.getShareDir() + ").");
        } else {
            // The first occurrence is the prefix just checked. With share dir "/share" and mount
            // point "/mnt/nas", "/share/x/y" becomes "/mnt/nas/x/y".
            return replaceOnce(newNasPath, nasConfig.getShareDir(),
                    nasConfig.getMountPoint());
        }
    }

    public static boolean isNasType(String type) {
        return NasType.isNasType(type);
    }

    public static void mountProc(NasConfig nasConfig) throws IOException {
        LOG.info("mountProc: {}", nasConfig);

        // SFTP shares are reached through a FileSystem rather than a mount, so there is nothing to
        // mount.
        if (nasConfig.isSftp()) {
            return;
        }

        String nasOperatorScript = getNasOperatorScript();
        // The script reads its arguments by position: operator flag, type, server ip, port, mount
        // options, user, password, share dir, mount point. The verify command uses the same order,
        // and cpdata extends it.
        String cmd = formatCmd("bash '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s'",
                nasOperatorScript, MOUNT, nasConfig.getType(), nasConfig.getServerIp(), nasConfig.getServerPort(),
                nasConfig.getMountOpts(), nasConfig.getUser(), nasConfig.getPassword(),
                nasConfig.getShareDir(), nasConfig.getMountPoint());
        runShellCommand(cmd);
    }

    public static void umountProc(NasConfig nasConfig) throws IOException {
        LOG.info("umountProc: {}", nasConfig);

        if (nasConfig.isSftp()) {
            return;
        }

        String nasOperatorScript = getNasOperatorScript();
        // Unmounting needs only the flag and the mount point.
        String cmd = formatCmd("bash '%s' '%s' '%s'",
                nasOperatorScript, UMOUNT, nasConfig.getMountPoint());
        runShellCommand(cmd);

    }

    public static void umountAllProc(NasConfig nasConfig) throws IOException {
        LOG.info("umountAllProc: {}", nasConfig);

        if (nasConfig.isSftp()) {
            return;
        }

        String nasOperatorScript = getNasOperatorScript();
        // Same shape as umountProc, but passes the "-umountAll" flag to the script.
        String cmd = formatCmd("bash '%s' '%s' '%s'",
                nasOperatorScript, UMOUNT_ALL, nasConfig.getMountPoint());
        runShellCommand(cmd);

    }

    public static String decrptProc(NasConfig nasConfig) throws IOException {
        LOG.info("decrptProc: {}", nasConfig);

        String nasOperatorScript = getNasOperatorScript();
        // Unlike the other operations this runs for SFTP too, and its result is the script's
        // trimmed output.
        String cmd = formatCmd("bash '%s' '%s' '%s'",
                nasOperatorScript, DECRPT, nasConfig.getPassword());
        return runShellCommand(cmd);
    }

    private static void verifySftp(NasConfig nasConfig) throws IOException {
        // Starts from an empty Configuration without default resources, so only the NAS keys
        // written by setNasConfig are present. Any IOException from getting the FileSystem or from
        // the exists call reaches verifyProc's caller.
        Configuration conf = new Configuration(false);
        setNasConfig(conf, nasConfig);
        FileSystem fs = FileSystem.get(URI.create(NasFileSystem.getNasPrefix(nasConfig)), conf);
        Path shareDir = new Path(nasConfig.getShareDir());
        fs.exists(shareDir);
    }

    public static void verifyProc(NasConfig nasConfig) throws IOException {
        LOG.info("verifyProc: {}", nasConfig);

        if(nasConfig.isSftp()) {
            verifySftp(nasConfig);
            return;
        }

        String nasOperatorScript = getNasOperatorScript();
        String cmd = formatCmd("bash '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s'",
                nasOperatorScript, VERIFY, nasConfig.getType(), nasConfig.getServerIp(), nasConfig.getServerPort(),
                nasConfig.getMountOpts(), nasConfig.getUser(), nasConfig.getPassword(),
                nasConfig.getShareDir(), nasConfig.getMountPoint());
        runShellCommand(cmd);
    }

    /**
     * invoke the nas operator script to transfer data
     * @param nasConfig
     * @param srcFile
     * @param dstFile
     * @param maxSubFileCount, 该配置会在目录A中保留maxSubFileCount个最新生成的子目录/文件，删除老旧的子目录/文件
     * @throws IOException
     */
    public static void cpdataProc(NasConfig nasConfig, String srcFile, String dstFile, int maxSubFileCount)
            throws IOException {
        LOG.info("cpdataProc: nasConfig={}, srcFile={}, dstFile={}, maxSubFileCount={}",
                new Object[]{nasConfig, srcFile, dstFile, maxSubFileCount});
        String nasOperatorScript = getNasOperatorScript();
        // Thirteen placeholders: the ten arguments used by mount, then the source and destination
        // reduced to their path part, then the retention count.
        String cmd = formatCmd("bash '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s' '%s'",
                nasOperatorScript, CPDATA, nasConfig.getType(), nasConfig.getServerIp(), nasConfig.getServerPort(),
                nasConfig.getMountOpts(), nasConfig.getUser(), nasConfig.getPassword(),
                nasConfig.getShareDir(), nasConfig.getMountPoint(), fixPathString(srcFile), fixPathString(dstFile),
                maxSubFileCount);
        runShellCommand(cmd);
    }

    public static NasConfig getNasConfig(Configuration conf) {
        // Type matching is case-insensitive. A missing or unknown type throws
        // IllegalArgumentException, and so does a blank share dir.
        NasType nasType = NasType.parse(conf.get(NAS_TYPE_KEY));
        String nasServerIp = conf.get(NAS_SERVER_IP_KEY);
        // An absent port becomes -1.
        int nasServerPort = conf.getInt(NAS_SERVER_PORT_KEY, -1);
        String nasMountOpts = conf.get(NAS_MOUNT_OPTS_KEY);
        String nasServerUser = conf.get(NAS_SERVER_USERNAME_KEY);
        String nasServerPassword = conf.get(NAS_SERVER_PASSWOED_KEY);
        String nasShareDir = fixPathString(conf.get(NAS_SHARE_DIR_KEY));
        // For SFTP the mount point is set to the share dir, so getLocalPath maps paths onto
        // themselves and no mount point key is required.
        String nasMountPoint = (nasType == NasType.SFTP)?
                nasShareDir : fixPathString(conf.get(NAS_MOUNT_POINT_KEY));

        return new NasConfig(nasType, nasServerIp, nasServerPort,
                nasMountOpts, nasServerUser, nasServerPassword, nasShareDir, nasMountPoint);
    }

    /**
     * Writes the same keys getNasConfig reads, so a NasConfig can be passed through a
     * Configuration and rebuilt. verifySftp relies on this.
     */
    public static void setNasConfig(Configuration conf, NasConfig nasConfig) {
        conf.set(NAS_TYPE_KEY, nasConfig.getType().toString());
        conf.set(NAS_SERVER_IP_KEY, nasConfig.getServerIp());
        conf.set(NAS_SERVER_PORT_KEY, nasConfig.getServerPort());
        conf.set(NAS_MOUNT_OPTS_KEY, nasConfig.getMountOpts());
        conf.set(NAS_SERVER_USERNAME_KEY, nasConfig.getUser());
        conf.set(NAS_SERVER_PASSWOED_KEY, nasConfig.getPassword());
        conf.set(NAS_SHARE_DIR_KEY, nasConfig.getShareDir());
        conf.set(NAS_MOUNT_POINT_KEY, nasConfig.getMountPoint());
    }

    public static List<String> getOldFileList(FileSystem fs, Path parent, int maxFileCount)
            throws IOException {
        // Lists the direct children of parent, keyed by modification time, and returns the names
        // of the oldest ones beyond maxFileCount. The result is null when there are no children or
        // when no more than maxFileCount of them exist.
        Map<Long, String> subFileTimeNameMap = new HashMap<>();
        List<Long> modificationTimeList = new ArrayList<>();
        RemoteIterator<FileStatus> it = fs.listStatusIterator(parent);
        while (it.hasNext()) {
            FileStatus fileStatus = it.next();
            // 修改时间已存在时递增，避免出现重复修改时间
            long modificationTime = fileStatus.getModificationTime();
            // Shifts equal times by 1 ms until they are free, so no child is lost from the map.
            // Times 100, 100, 101 become keys 100, 101, 102.
            while (subFileTimeNameMap.containsKey(modificationTime)){
                modificationTime++;
            }
            modificationTimeList.add(modificationTime);
            subFileTimeNameMap.put(modificationTime, fileStatus.getPath().getName());
        }

        if (subFileTimeNameMap.isEmpty() || modificationTimeList.isEmpty()) {
            LOG.warn("path({}) has no sub file", parent);
            return null;
        }

        int subFileCount = modificationTimeList.size();
        // Also covers the case where maxFileCount exceeds the child count. A negative maxFileCount
        // makes the subList end exceed the size and throws.
        if (subFileCount <= maxFileCount) {
            return null;
        }

        Collections.sort(modificationTimeList);
        // After ascending sort the oldest come first. With 5 children and maxFileCount 2 this
        // keeps indices 0 to 2, that is, the three oldest.
        modificationTimeList = modificationTimeList.subList(0, subFileCount - maxFileCount);

        List<String> oldFileList = new ArrayList<>(modificationTimeList.size());
        for (long modificationTimeTmp : modificationTimeList) {
            oldFileList.add(subFileTimeNameMap.get(modificationTimeTmp));
        }

        return oldFileList;
    }
}
