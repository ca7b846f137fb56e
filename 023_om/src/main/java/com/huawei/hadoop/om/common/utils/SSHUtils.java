/*
 * Copies files from a remote host over SFTP using the local user's RSA key. downloadFileByPubKey
 * opens one SSH session and SFTP channel, fetches every listed file into a local directory and
 * syncs each to disk, deleting a partly written file and rethrowing on error.
 * enhanceDownloadByPubKey wraps it in a retry loop. A connection reset by the server is retried
 * after random pauses until their sum reaches two minutes, other errors up to three more times,
 * and a missing local file stops at once.
 */
package com.huawei.hadoop.om.common.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSHUtils Tool.
 *
 */
public class SSHUtils {
    private static final Logger LOG = LoggerFactory.getLogger(SSHUtils.class);

    private static final String SSHCONFIG_KEY = "StrictHostKeyChecking";

    /**
     * With strict checking set to yes, JSch refuses a host whose key is not already in the user's
     * known_hosts file instead of adding it.
     */
    private static final String SSHCONFIG_VALUE = "yes";

    private static final String KNOWN_HOSTS_DIR = "/.ssh/known_hosts";

    private static final String CHANNEL_TYPE = "sftp";

    private static final String USR_NAME = "user.name";

    private static final String USER_HOME = "user.home";

    private static final String ID_RSA_DIR = "/.ssh/id_rsa";

    private static final int MAX_RETRY_TIME = 3;

    private static final String SSHD_CONNECT_RESET_MSG = "connection is closed by foreign host";

    public static boolean enhanceDownloadByPubKey(String serverIp, int port, String srcPath,
            String dstPath, List<String> fileNames) throws IOException {
        int retryTimes = 0;
        boolean isDownloadSuc = false;
        // Each pause after a reset is drawn from 500 to 1999 ms; retries go on while the summed
        // pauses are under 120000 ms, so the last pause can push the sum past that bound.
        int minSleepTime = 500;
        int maxSleepTime = 2000;
        int maxTotalSleepTime = 120000;
        int totalSleepTime = 0;
        int sleepTime = 0;
        int count = 0;
        while (!isDownloadSuc) {
            try {
                isDownloadSuc = downloadFileByPubKey(serverIp, port, srcPath, dstPath, fileNames);
                // A false result only comes from rejected parameters, which a retry would not
                // change, so the loop stops.
                if (!isDownloadSuc) {
                    break;
                }
            } catch (JSchException e) {
                if (SSHD_CONNECT_RESET_MSG.equals(e.getMessage())) {
                    if (totalSleepTime < maxTotalSleepTime) {
                        sleepTime = getRandomValue(minSleepTime, maxSleepTime);
                        totalSleepTime = totalSleepTime + sleepTime;
                        try {
                            Thread.sleep(sleepTime);
                            count++;
                            LOG.info("SleepTime " + sleepTime + " totalSleepTime " + totalSleepTime + " count "
                                    + count);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    } else {
                        LOG.error("SleepTime >= totalSleepTime, so stop retry downloadFile");
                        break;
                    }
                } else {
                    // retryTimes is shared with the Throwable branch below, so at most three extra
                    // attempts are made for these errors together; reset errors do not count
                    // toward it.
                    if (retryTimes < MAX_RETRY_TIME) {
                        retryTimes++;
                    } else {
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                LOG.error("There is a FileNotFoundException has occurred.");
                break;
            } catch (Throwable e) {
                if (retryTimes < MAX_RETRY_TIME) {
                    retryTimes++;
                } else {
                    break;
                }
            }
        }
        return isDownloadSuc;
    }

    public static boolean downloadFileByPubKey(String serverIp, int port, String srcPath,
            String dstPath, List<String> fileNames) throws Exception {
        // A null or empty list counts as success without connecting.
        if (null == fileNames || fileNames.isEmpty()) {
            LOG.warn("Warn : File list is empty, skip file copy.");
            return true;
        }
        if (ValidateUtil.isEmpty(serverIp, srcPath, dstPath)) {
            LOG.error("Error : parameter error, serverIp = {}, srcPath = {}, dstPath = {}", serverIp, srcPath,
                    dstPath);
            return false;
        }
        // The SSH login uses the JVM's user.name, and the key and known_hosts are read from the
        // .ssh directory under user.home.
        Properties prop = new Properties(System.getProperties());
        String userName = prop.getProperty(USR_NAME);
        String userHome = prop.getProperty(USER_HOME);
        String publicKey = userHome + ID_RSA_DIR;
        Session sshSession = null;
        Channel channel = null;
        ChannelSftp sftp = null;
        FileOutputStream fos = null;
        File downloadFile = null;
        try {
            JSch jsch = new JSch();
            jsch.addIdentity(publicKey);
            jsch.setKnownHosts(userHome + KNOWN_HOSTS_DIR);
            Properties sshConfig = new Properties();
            sshConfig.put(SSHCONFIG_KEY, SSHCONFIG_VALUE);
            sshSession = jsch.getSession(userName, serverIp, port);
            sshSession.setConfig(sshConfig);
            sshSession.connect();
            channel = sshSession.openChannel(CHANNEL_TYPE);
            channel.connect();
            sftp = (ChannelSftp) channel;
            String relativePath;
            String fileName;
            for (String srcFileAbsPath : fileNames) {
                // Each name must contain File.separator: "/a/b/c.log" splits into directory "/a/b"
                // and name "c.log", and the remote directory entered is srcPath + "/" + "/a/b".
                // Without a separator the index is -1 and substring throws, which the outer catch
                // rethrows.
                int index = StringUtils.lastIndexOf(srcFileAbsPath, File.separator);
                relativePath = srcFileAbsPath.substring(0, index);
                fileName = srcFileAbsPath.substring(index + 1);
                downloadFile = new File(dstPath + File.separator + fileName);
                try {
                    if (StringUtils.isNotEmpty(srcPath)) {
                        sftp.cd(srcPath + File.separator + relativePath);
                    }
                    fos = new FileOutputStream(downloadFile);
                    sftp.get(fileName, fos);
                } finally {
                    // Since fos is declared FileOutputStream, this calls the FileOutputStream
                    // overload, which flushes and forces the data to disk before the stream is
                    // closed.
                    SyncIOUtil.sync(fos);
                    IOUtils.closeQuietly(fos);
                }
            }
        } catch(Exception e) {
            LOG.warn("Download error. ", e);
            // Only the file being fetched when the error hit is removed; files already finished
            // stay in dstPath.
            FileUtils.deleteQuietly(downloadFile);
            throw e;
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
            if (sshSession != null && sshSession.isConnected()) {
                sshSession.disconnect();
            }

        }
        return true;
    }

    private static int getRandomValue(int minValue, int maxValue) {
        // Returns a value from minValue up to maxValue - 1, since the scaled random is below
        // maxValue - minValue and the cast truncates.
        return minValue + (int) (Math.random() * (maxValue - minValue));
    }
}
