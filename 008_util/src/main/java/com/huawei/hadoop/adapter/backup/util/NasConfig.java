/*
 * Holds the connection and path settings of one NAS target and normalizes them as they are set.
 * User, password and mount options are trimmed, with null becoming an empty string, the port is
 * stored as text, and both directories pass through BackupUtil.fixPathString. For SFTP the full
 * constructor uses the share directory as the mount point. equals and hashCode cover all eight
 * fields, and toString prints them with the password masked.
 */
package com.huawei.hadoop.adapter.backup.util;

import org.apache.commons.lang.StringUtils;

public final class NasConfig {
    private Constants.NasType type;
    private String serverIp;
    /**
     * Stored as text; the only setter takes an int, so a set port holds its decimal form, 22
     * becoming "22", while an unset port stays null.
     */
    private String serverPort;
    private String mountOpts;
    private String user;
    private String password;
    private String shareDir;
    private String mountPoint;

    /**
     * Leaves every field null, so the setters must fill whatever the caller needs.
     */
    public NasConfig() {
    }

    /**
     * Only the mount point is set; type stays null, so isSftp returns false.
     */
    public NasConfig(String mountPoint) {
        setMountPoint(mountPoint);
    }

    public boolean isSftp() {
        return type == Constants.NasType.SFTP;
    }

    /**
     * serverIp is stored as given, without the trimming applied to user, password and mount
     * options.
     */
    public NasConfig(Constants.NasType type, String serverIp, int serverPort, String mountOpts, String user,
            String password, String shareDir, String mountPoint) {
        this.type = type;
        this.serverIp = serverIp;
        setServerPort(serverPort);
        setMountOpts(mountOpts);
        setUser(user);
        setPassword(password);
        setShareDir(shareDir);
        // SFTP has no local mount, so the share directory serves as the mount point
        if (type == Constants.NasType.SFTP) {
            setMountPoint(shareDir);
        } else {
            // Every type other than SFTP, including a null type, keeps the mountPoint argument.
            setMountPoint(mountPoint);
        }
    }

    @Override
    public String toString() {
        // Every field except the password is printed in clear text.
        return "NasConfig{" + "type=" + type + ", serverIp='" + serverIp + '\'' + ", serverPort=" + serverPort
                + ", mountOpts='" + mountOpts + '\'' + ", user='" + user + '\'' + ", password='******" + '\''
                + ", shareDir='" + shareDir + '\'' + ", mountPoint='" + mountPoint + '\'' + '}';
    }

    public Constants.NasType getType() {
        return type;
    }

    public void setType(Constants.NasType type) {
        this.type = type;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = String.valueOf(serverPort);
    }

    public String getMountOpts() {
        return mountOpts;
    }

    public void setMountOpts(String mountOpts) {
        // Trimming to empty makes a null option and a blank one equal under equals after they are
        // set.
        this.mountOpts = StringUtils.trimToEmpty(mountOpts);
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = StringUtils.trimToEmpty(user);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = StringUtils.trimToEmpty(password);
    }

    public String getShareDir() {
        return shareDir;
    }

    public void setShareDir(String shareDir) {
        this.shareDir = BackupUtil.fixPathString(shareDir);
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = BackupUtil.fixPathString(mountPoint);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NasConfig nasConfig = (NasConfig) o;
        if (type != nasConfig.type) {
            return false;
        } else if (!StringUtils.equals(serverIp, nasConfig.serverIp)) {
            return false;
        } else if (!StringUtils.equals(serverPort, nasConfig.serverPort)) {
            return false;
        } else if (!StringUtils.equals(mountOpts, nasConfig.mountOpts)) {
            return false;
        } else if (!StringUtils.equals(user, nasConfig.user)) {
            return false;
        } else if (!StringUtils.equals(password, nasConfig.password)) {
            return false;
        } else if (!StringUtils.equals(shareDir, nasConfig.shareDir)) {
            return false;
        } else {
            return StringUtils.equals(mountPoint, nasConfig.mountPoint);
        }
    }

    private int getStringHash(String str) {
        // A null string contributes 0, the same as an empty string's hash.
        return str == null ? 0 : str.hashCode();
    }

    @Override
    public int hashCode() {
        // The type is hashed through its toString text rather than the enum's identity hash, so
        // the result is the same across JVM runs. All eight fields that equals compares are folded
        // in with the usual multiplier of 31.
        int result = type == null ? 0 : getStringHash(type.toString());
        result = 31 * result + getStringHash(serverIp);
        result = 31 * result + getStringHash(serverPort);
        result = 31 * result + getStringHash(mountOpts);
        result = 31 * result + getStringHash(user);
        result = 31 * result + getStringHash(password);
        result = 31 * result + getStringHash(shareDir);
        result = 31 * result + getStringHash(mountPoint);
        return result;
    }
}
