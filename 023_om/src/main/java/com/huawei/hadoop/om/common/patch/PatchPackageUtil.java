/*
 * Static helpers for patch handling: install and backup paths under BIGDATA_HOME, version
 * comparisons, a free-space check and list joining. Both compare methods parse their arguments
 * through a Version subtype and return its compareTo result; they differ only in the version
 * format they use.
 */
package com.huawei.hadoop.om.common.patch;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileSystemUtils;

public class PatchPackageUtil {
    /**
     * When BIGDATA_HOME is unset, getenv returns null and the path then starts with the text
     * "null".
     */
    public static final String ROOT_PATH = System.getenv("BIGDATA_HOME") + "/patch/install";
    public static final String DATA_BACKUP_PATH = System.getenv("BIGDATA_HOME") + "/patch/backup";

    // 2G
    public static final int SPACE_VALIDATE_FACTOR = 2 * 1024 * 1024;

    public static final String COMPRESSED_FILE_POSTFIX = ".tar.gz";

    /**
     * 比较patch包版本
     */
    public static int comparePatchPackageVersion(String version, String anotherVersion) {
        // Parses both strings as ClusterVersion, so they must follow the V-R-C format.
        Version v1 = new ClusterVersion(version);
        Version v2 = new ClusterVersion(anotherVersion);
        return v1.compareTo(v2);
    }

    /**
     * 比较patch版本
     */
    public static int comparePatchVersion(String version, String anotherVersion) {
        Version v1 = new PatchVersoin(version);
        Version v2 = new PatchVersoin(anotherVersion);
        return v1.compareTo(v2);
    }

    /**
     * 磁盘剩余空间校验
     */
    public static boolean diskSpaceEnough(String path, long needFreeSize) throws IOException {
        // freeSpaceKb reports kilobytes, so needFreeSize must be in kilobytes too. Equal values
        // count as not enough: needing 100 with 100 free returns false.
        long freeSize = FileSystemUtils.freeSpaceKb(path);
        if (needFreeSize >= freeSize) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Convert a string list into a space-separated string
     */
    public static String listToString(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : list) {
            stringBuilder.append(str).append(" ");
        }
        // trim drops the trailing space after the last element: ["a","b"] gives "a b".
        return stringBuilder.toString().trim();
    }

    /**
     * Convert a string list into a string joined by the given separator
     */
    public static String listToString(List<String> list, String separator) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : list) {
            stringBuilder.append(str).append(separator);
        }
        // Cuts the final separator: ["a","b"] with "," builds "a,b," and ends as "a,b". The trim
        // afterwards also strips whitespace at both ends.
        stringBuilder.setLength(stringBuilder.length() - separator.length());
        return stringBuilder.toString().trim();
    }
}
