package com.huawei.hadoop.om.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * A tool to check if an installation package is the one which designated
 * using SHA256.
 *
 */
public class Sha256Util {
    /**
     * Check the SHA256 value of the installation package.
     * 
     * @param actualsha256File
     *            A file in which we store the actual SHA256 string of the
     *            installation package.
     * @param installationPackage
     *            The installation package which need to check.
     * @return true if the installation package is valid otherwise return false;
     * @throws IOException
     *             if there are some IO error.
     */
    public static boolean check(File actualsha256File, File installationPackage) throws IOException {
        FileInputStream fis = null;
        LineIterator it = null;
        try {
            // The package is hashed before the digest file is checked, so a missing package throws
            // even when actualsha256File is null.
            fis = new FileInputStream(installationPackage);
            // calculate the sha256 digest value
            String sha256Value = DigestUtils.sha256Hex(fis);
            boolean matches = false;
            // With no digest file the package is never accepted.
            if (actualsha256File != null) {
                it = FileUtils.lineIterator(actualsha256File);
                while (it.hasNext()) {
                    String line = it.nextLine();
                    // A line matches if it contains the digest anywhere, so "digest  filename"
                    // lines work. The match is case-sensitive against the lowercase hex from
                    // sha256Hex.
                    if (line != null && line.contains(sha256Value)) {
                        matches = true;
                        break;
                    }
                }
            }
            return matches;
        } finally {
            IOUtils.closeQuietly(fis);
            if (null != it) {
                it.close();
            }
        }
    }
}
