/*
 * Wraps JSch SFTP operations around a connected Session. getSftpSession opens a password session
 * with retries. The listing, upload, rename, directory check and create methods each open their
 * own SFTP channel on a session given by the caller and disconnect it in finally. They report
 * failure by returning false or null after logging instead of throwing. Listing walks directories
 * recursively and shuffles the result, so callers get matching file paths in random order. The
 * session itself is never closed here; the caller owns it.
 */
package com.huawei.hadoop.om.common.utils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sftp Util.
 *
 */
public class SftpUtil {

    /**
     * Upper bound on connection attempts in getSftpSession, counting the first.
     */
    private static final int MAX_RECONNECT_NUM = 10;

    /**
     * Used only to pick the pause between reconnect attempts.
     */
    private static SecureRandom random = new SecureRandom();

    private static final String CHANNEL_TYPE = "sftp";

    private static final Logger LOG = LoggerFactory.getLogger(SftpUtil.class);

    /**
     * Sftp to get Session.
     * 
     * @param hostName
     *            String
     * @param port
     *            int
     * @param userName
     *            String
     * @param password
     *            String
     * @return Session
     */
    public static Session getSftpSession(String hostName, int port, String userName, String password) {
        int i = 0;
        // Runs up to ten attempts: i is 1 on the first pass and the loop ends once i would pass
        // 10.
        while (++i <= MAX_RECONNECT_NUM) {
            try {
                JSch jsch = new JSch();
                jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
                Session session = jsch.getSession(userName, hostName, port);
                session.setPassword(password);
                Properties sshConfig = new Properties();
                // The host key must already be in known_hosts under user.home; JSch rejects
                // unknown hosts with this setting, and such a failure is retried like any other.
                sshConfig.put("StrictHostKeyChecking", "yes");
                // These two entries set the cipher preference order JSch offers for
                // client-to-server and server-to-client traffic.
                sshConfig.put("cipher.c2s",
                        "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,aes192-cbc,aes256-cbc,3des-ctr,3des-cbc,blowfish-cbc,arcfour,arcfour128,arcfour256");
                sshConfig.put("cipher.s2c",
                        "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,aes192-cbc,aes256-cbc,3des-ctr,3des-cbc,blowfish-cbc,arcfour,arcfour128,arcfour256");
                session.setConfig(sshConfig);
                session.connect();
                return session;
            } catch (Exception e) {
                LOG.warn("get Sftp Session fail(" + hostName + "," + port + "), retry times=" + i, e);
                try {
                    // Pauses 100 to 1000 ms in steps of 100 after each failure, including the last
                    // one before returning null.
                    Thread.sleep((random.nextInt(10) + 1) * 100);
                } catch (InterruptedException e1) {
                    LOG.error("", e1);
                    // An interrupt ends the retries at once with null, and the flag is set again
                    // so the caller can see it.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Sftp ls multi dirctory.
     * 
     * @param expression
     *            String
     * @param session
     *            Session
     * @param dirs
     *            String
     * @return List<String>
     */
    public static List<String> sftpLsMultiDir(String expression, Session session, String... dirs) {
        // Results from all directories are merged; a directory that fails or has no match adds
        // nothing, so the list is never null and may be empty.
        List<String> list = new LinkedList<String>();
        for (String dir : dirs) {
            List<String> dirFiles = sftpLs(expression, session, dir);
            if (dirFiles != null) {
                list.addAll(dirFiles);
            }
        }
        // The merged list is shuffled again because each directory's part was shuffled on its own
        // and would otherwise stay grouped by directory.
        Collections.shuffle(list);
        return list;
    }

    private static List<String> sftpLs(String expression, Session session, String fileDir) {
        ChannelSftp sftp = null;
        try {
            // A dropped session or an empty directory name yields null, which callers treat like
            // an empty result.
            if (session == null || !session.isConnected() || fileDir == null || fileDir.length() < 1) {
                return null;
            }
            // Every call, including each recursive one, opens its own channel on the shared
            // session, so a deep tree holds one open channel per level until the recursion
            // returns.
            sftp = (ChannelSftp) session.openChannel(CHANNEL_TYPE);
            sftp.connect();
            List<String> fileNames = new LinkedList<String>();
            Vector<ChannelSftp.LsEntry> v = null;
            sftp.cd(fileDir);
            // expression is applied in every directory, so a subdirectory is only descended into
            // if its own name matches it too.
            v = sftp.ls(expression);
            if (v == null || v.isEmpty()) {
                return null;
            }
            for (ChannelSftp.LsEntry l : v) {
                String longName = l.getLongname();
                String fileName = l.getFilename();
                // Long names ending in "." include the "." and ".." entries; skipping them keeps
                // the walk from revisiting the same or parent directory.
                if (longName.endsWith(".")) {
                    continue;
                }
                // A long name in ls -l form starts with "d" for a directory; its matches are added
                // with full paths, while a failed subdirectory only drops its own files.
                if (longName.startsWith("d")) {
                    List<String> subDirFiles = sftpLs(expression, session, fileDir + "/" + fileName);
                    if (subDirFiles != null) {
                        fileNames.addAll(subDirFiles);
                    }
                } else {
                    // Paths are joined with "/": for fileDir "/logs" and name "a.log" the entry is
                    // "/logs/a.log".
                    String absolute_Name = fileDir + "/" + fileName;
                    fileNames.add(absolute_Name);
                }
            }
            Collections.shuffle(fileNames);
            return fileNames;
        } catch (Exception e) {
            // Any error for this directory, such as a failed cd, returns null for this level only.
            LOG.error("ls dir " + fileDir + " failed. ", e);
            return null;
        } finally {
            if (sftp != null && sftp.isConnected()) {
                sftp.disconnect();
            }
        }
    }

    /**
     * Upload file to sftp server.
     *
     * @param session Session
     * @param path String
     * @param filename String
     * @param input InputStream
     * @return boolean
     * @throws IOException when error
     */
    public static boolean uploadFile(Session session, String path, String filename, InputStream input)
            throws IOException {
        // sftp服务器未建立连接,上传文件失败
        if (session == null || !session.isConnected()) {
            LOG.error("can not upload file: not connect to sftp service.");
            return false;
        }
        if (input == null) {
            LOG.error("can not upload file: no file to upload.");
            return false;
        }
        // 路径不合法,上传文件失败
        if (ValidateUtil.isEmpty(path, filename)) {
            LOG.error("can not upload file: illegal file path.");
            return false;
        }
        // The input stream is read by put but not closed here; the caller keeps ownership of it.
        ChannelSftp sftp = null;
        try {
            // 打开sftp通道
            sftp = (ChannelSftp) session.openChannel(CHANNEL_TYPE);
            // 连接sftp通道
            sftp.connect();
            // 组装上传路径
            String newFile = path + "/" + filename;
            // 把文件上传到服务器
            sftp.put(input, newFile);
        } catch (JSchException e) {
            LOG.error("Failed to upload file:  sftp channel connect failed.", e);
            return false;
        } catch (SftpException e) {
            LOG.error("Failed to upload file.", e);
            return false;
        } finally {
            // 关闭sftp通道
            if (sftp != null && sftp.isConnected()) {
                sftp.disconnect();
                sftp = null;
            }
        }
        return true;
    }

    /**
     * Both names are sent to the server as given, so relative names resolve against the new
     * channel's starting directory.
     */
    public static boolean renameFile(Session session, String srcFileName, String distFileName) {
        // sftp服务器未建立连接,重命名失败
        if (session == null || !session.isConnected()) {
            LOG.error("can not rename file: not connect to sftp service.");
            return false;
        }
        if (ValidateUtil.isEmpty(srcFileName, distFileName)) {
            LOG.error("can not rename file: illegal file path.");
            return false;
        }
        ChannelSftp sftp = null;
        try {
            // 打开sftp通道
            sftp = (ChannelSftp) session.openChannel(CHANNEL_TYPE);
            // 连接sftp通道
            sftp.connect();
            // 把文件重命名
            sftp.rename(srcFileName, distFileName);
        } catch (JSchException e) {
            LOG.error("rename file failed: sftp channel connect failed. ", e);
            return false;
        } catch (SftpException e) {
            LOG.error("rename file failed.", e);
            return false;
        } finally {
            // 关闭sftp通道
            if (sftp != null && sftp.isConnected()) {
                sftp.disconnect();
                sftp = null;
            }
        }
        return true;
    }

    /**
     * Returns true when the path can be entered and listed; a missing directory, a plain file or a
     * permission error all raise SftpException and give false.
     */
    public static boolean isDirExist(Session session, String path) {
        // sftp服务器未建立连接,检查目录失败
        if (session == null || !session.isConnected()) {
            LOG.error("can not check dir: not connect to sftp service.");
            return false;
        }
        if (ValidateUtil.isEmpty(path)) {
            LOG.error("can not check dir: illegal dir.");
            return false;
        }
        ChannelSftp sftp = null;
        try {
            // 打开sftp通道
            sftp = (ChannelSftp) session.openChannel(CHANNEL_TYPE);
            // 连接sftp通道
            sftp.connect();
            Vector<ChannelSftp.LsEntry> v = null;
            sftp.cd(path);
            // The listing is only a probe; its result is not used.
            v = sftp.ls(".");
        } catch (JSchException e) {
            LOG.error("check dir failed: sftp channel connect failed. ", e);
            return false;
        } catch (SftpException e) {
            LOG.error("check dir failed.", e);
            return false;
        } finally {
            // 关闭sftp通道
            if (sftp != null && sftp.isConnected()) {
                sftp.disconnect();
                sftp = null;
            }
        }
        return true;
    }

    /**
     * Creates one directory level with mkdir; if the directory already exists or its parent is
     * missing the server refuses it, and the method returns false.
     */
    public static boolean createDir(Session session, String path) {
        // sftp服务器未建立连接,创建目录失败
        if (session == null || !session.isConnected()) {
            LOG.error("can not create dir: not connect to sftp service.");
            return false;
        }
        if (ValidateUtil.isEmpty(path)) {
            LOG.error("can not create dir: illegal dir.");
            return false;
        }
        ChannelSftp sftp = null;
        try {
            // 打开sftp通道
            sftp = (ChannelSftp) session.openChannel(CHANNEL_TYPE);
            // 连接sftp通道
            sftp.connect();
            // 创建目录
            sftp.mkdir(path);
        } catch (JSchException e) {
            LOG.error("create dir failed: sftp channel connect failed. ", e);
            return false;
        } catch (SftpException e) {
            LOG.error("create dir failed, maybe its parent directory is not exist or permission deny.", e);
            return false;
        } finally {
            // 关闭sftp通道
            if (sftp != null && sftp.isConnected()) {
                sftp.disconnect();
                sftp = null;
            }
        }
        return true;
    }
}
