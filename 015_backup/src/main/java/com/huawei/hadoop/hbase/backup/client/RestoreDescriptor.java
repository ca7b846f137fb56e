package com.huawei.hadoop.hbase.backup.client;

import com.huawei.hadoop.hbase.backup.BackupUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Descriptor for restore operation.
 * <br>
 *
 */
public class RestoreDescriptor {

    public static final String DATA_PATH = "DATA_PATH";

    public static final String RESTORE_TIME = "RESTORE_TIME";

    public static final String FAIL_IF_TBL_EXIST = "FAIL_IF_TBL_EXIST";

    public static final String DELETE_EXIST_TBL = "DELETE_EXIST_TBL";

    public static final String DEFAULT_DATA_PATH = "/user/hbase/hbaseBackup";

    /**
     * Long.MIN_VALUE is the marker for "no restore time set".
     */
    public static final long DEFAULT_RESTORE_TIME = Long.MIN_VALUE;

    public static final boolean DEFAULT_FAIL_IF_TBL_EXIST = true;

    public static final boolean DEFAULT_DELETE_EXIST_TBL = false;

    private long restoreTimeStamp = Long.MIN_VALUE;

    /**
     * This map holds the current settings. It starts with the defaults, setters overwrite entries,
     * and every value is kept as a string.
     */
    private final Map<String, String> settings = new HashMap<String, String>(16);

    /**
     * Constructor.
     */
    public RestoreDescriptor() {
        settings.put(DATA_PATH, DEFAULT_DATA_PATH);
        // The default time is stored as the string "-9223372036854775808".
        settings.put(RESTORE_TIME, String.valueOf(DEFAULT_RESTORE_TIME));
        settings.put(FAIL_IF_TBL_EXIST, String.valueOf(DEFAULT_FAIL_IF_TBL_EXIST));
        settings.put(DELETE_EXIST_TBL, String.valueOf(DEFAULT_DELETE_EXIST_TBL));
    }

    /**
     * Set the source path of the data to restore.
     * <br>
     *
     * @param dataPath source path of data to restore
     * @throws IOException if the dataPath is empty.
     */
    public void setDataPath(String dataPath) throws IOException {
        // A null or empty path is rejected and the previous path is kept.
        if (StringUtils.isEmpty(dataPath)) {
            throw new IOException("The restore DATA_PATH is empty.");
        }

        settings.put(DATA_PATH, dataPath);
    }

    /**
     * Set the expected restore time.
     * <br>
     *
     * @param restoreTime String of expected restore time.
     * @throws IOException if the parameter is not a valid time.
     */
    public void setRestoreTime(String restoreTime) throws IOException {
        // Validation runs first. If it throws, neither the timestamp nor the stored string
        // changes, so the two stay in step.
        this.restoreTimeStamp = BackupUtil.validateAndGetTime(restoreTime);
        // The map keeps the caller's string as given, while restoreTimeStamp holds the parsed
        // value.
        settings.put(RESTORE_TIME, restoreTime);
    }

    /**
     * Set the flag that specifies whether the restore should fail if the target table exists.
     * <br>
     *
     * @param failIfTblExist true to fail the restore if the target table exists
     */
    public void setFailIfTblExist(boolean failIfTblExist) {
        settings.put(FAIL_IF_TBL_EXIST, String.valueOf(failIfTblExist));
    }

    /**
     * Set the flag that specifies whether the target table will be deleted if restore.
     * <br>
     *
     * @param deleteIfTblExist true if delete the target table that will be restore
     */
    public void setDeleteIfTblExist(boolean deleteIfTblExist) {
        settings.put(DELETE_EXIST_TBL, String.valueOf(deleteIfTblExist));
    }

    /**
     * Get the source path of expected restore data
     * <br>
     *
     * @return The hbase backup data directory
     */
    public String getDataPath() {
        return settings.get(DATA_PATH);
    }

    /**
     * Get the expected restore time.
     * <br>
     *
     * @return Long value of expected restore time, Long.MIN_VALUE if not set.
     * @throws IOException declared only; not thrown here.
     */
    public long getRestoreTimeStamp() throws IOException {
        return this.restoreTimeStamp;
    }

    /**
     * Return the flag that specifies whether the restore should fail if the target table exists
     * <br>
     *
     * @return boolean value of the flag.
     */
    public boolean getFailIfTblExist() {
        // Boolean.valueOf gives true only for "true", in any case. Any other stored text reads as
        // false.
        return Boolean.valueOf(settings.get(FAIL_IF_TBL_EXIST));
    }

    /**
     * Return the flag that specifies whether the table will be deleted when restore.
     * <br>
     *
     * @return boolean value of the flag.
     */
    public boolean getDeleteIfTblExist() {
        return Boolean.valueOf(settings.get(DELETE_EXIST_TBL));
    }
}
