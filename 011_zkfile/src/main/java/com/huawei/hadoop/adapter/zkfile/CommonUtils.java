package com.huawei.hadoop.adapter.zkfile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.apache.commons.io.LineIterator;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for common function.
 */
public final class CommonUtils {
    private static final Logger LOG = LoggerFactory.getLogger(
        CommonUtils.class);

    /**
     * Falls back to "\n" when the property is unset.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    /**
     * Session timeout 30 s, connection timeout 15 s, shared by the upload and download tools.
     */
    public static final int ZK_SESSION_TIMEOUT_MS = 30000;
    public static final int ZK_CONNECT_TIMEOUT_MS = 15000;

    private CommonUtils() {
    }

    /**
     * Read all content of specified file from local as byte array.
     * @param filePath local file
     * @return all content of local file
     */
    public static byte[] readFile(String filePath) {
        File f = new File(filePath);
        // Missing paths and directories both yield null, which callers treat as failure.
        if (!f.isFile()) {
            LOG.error("File does not exist: {}", f);
            return null;
        }

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(f);
            bufferedReader = new BufferedReader(fileReader);

            LineIterator iterator = new LineIterator(bufferedReader);
            // Stays null until the first line, so the separator goes only between lines; line
            // endings become LINE_SEPARATOR and a trailing one is dropped.
            StringBuilder sb = null;
            while (iterator.hasNext()) {
                if (sb == null) {
                    sb = new StringBuilder();
                } else {
                    sb.append(LINE_SEPARATOR);
                }
                sb.append(iterator.next());
            }
            // An empty file yields no lines
            if (sb == null) {
                return new byte[0];
            }
            // Encoded with the platform default charset.
            return sb.toString().getBytes();

        } catch (FileNotFoundException e) {
            LOG.error("Error: ", e);
            return null;
        } finally {
            IOUtils.closeStream(bufferedReader);
            IOUtils.closeStream(fileReader);
        }
    }

    /**
     * Write all specified content to specified file to local.
     * @param filePath local file
     * @param bytes content
     * @return true if successfully, otherwise false
     */
    public static boolean writeFile(String filePath, byte[] bytes) {
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            File f = new File(filePath);
            // Creates the file or truncates an existing one; the parent directory must already
            // exist.
            fileOutputStream = new FileOutputStream(f);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            bufferedOutputStream.write(bytes);
            bufferedOutputStream.flush();

            return true;
        } catch (Exception e) {
            LOG.error("Error: ", e);
            return false;
        } finally {
            IOUtils.closeStream(bufferedOutputStream);
            IOUtils.closeStream(fileOutputStream);
        }
    }

    /**
     * Exit application and specifies exit value.
     * @param exitCode exit code, non-zero means unusual
     */
    public static void exitApp(int exitCode) {
        // Never returns, so callers need no return after it.
        System.exit(exitCode);
    }
}
