/*
 * Reads a key from the file named by the OMS_KEY_PATH environment variable, or by AGENT_KEY_PATH
 * when the first is unset or empty, and returns the value part of its first line. Any missing
 * setting, unreadable file or malformed line gives null.
 */
package com.huawei.hadoop.om.common.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Randon util.
 *
 */
public class RandonKeyUtil {

    private static final Logger LOG = LoggerFactory.getLogger(RandonKeyUtil.class);

    private static final String CONTROLLER_RANDON_KEY_FILE = "OMS_KEY_PATH";

    private static final String AGENT_RANDON_KEY_FILE = "AGENT_KEY_PATH";

    /**
     * Get random key from the key file named by the environment.
     *
     * @return key
     */
    public static String getRandonKey() {
        String randonKeyFile = System.getenv(CONTROLLER_RANDON_KEY_FILE);
        if (ValidateUtil.isEmpty(randonKeyFile)) {
            randonKeyFile = System.getenv(AGENT_RANDON_KEY_FILE);
        }
        if (ValidateUtil.isEmpty(randonKeyFile)) {
            LOG.error("Randon key file path is empty.");
            return null;
        }

        BufferedReader randonKeyReader = null;
        String[] randonKeyString;
        try {
            randonKeyReader = new BufferedReader(new InputStreamReader(new FileInputStream(randonKeyFile), "UTF-8"));
            // Only the first line is read; it must have the form name=value.
            String randonKey = randonKeyReader.readLine();
            if (ValidateUtil.isEmpty(randonKey)) {
                LOG.error("Randon key is empty.");
                return null;
            }

            // Exactly one '=' is needed: "k= v " splits to ["k", " v "] and returns "v", while
            // "k=a=b" gives three parts and "k=" gives one (split drops the empty trailing part),
            // so both return null.
            randonKeyString = randonKey.split("=");
            if (randonKeyString.length != 2) {
                LOG.error("Randon key is empty.");
                return null;
            }
        } catch (FileNotFoundException e) {
            LOG.error("Randon key is not exsit.", e);
            return null;
        } catch (IOException e) {
            LOG.error("Exception read randon key.", e);
            return null;
        } finally {
            IOUtils.closeQuietly(randonKeyReader);
        }
        return randonKeyString[1].trim();
    }
}
