/*
 * Orders BackupResult objects by descending end time parsed from each backup name. If either name
 * cannot be parsed, it falls back to ascending comparison of the full names, unlike
 * BackupResult.compareTo, whose fallback is descending.
 */
package com.huawei.hadoop.hbase.backup;

import com.huawei.hadoop.hbase.backup.task.Record;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

public class DescComparator implements Comparator<BackupResult>, Serializable{
    private static final long serialVersionUID = -648227950413515701L;

    @Override
    public int compare(BackupResult bk1, BackupResult bk2) {
        String endTS1;
        String endTS2;
        try {
            endTS1 = Record.getEndTimeFromRecord(bk1.getBackupName());
            endTS2 = Record.getEndTimeFromRecord(bk2.getBackupName());
        } catch (IOException e) {
            return bk1.getBackupName().compareTo(bk2.getBackupName());
        }
        
        return endTS2.compareTo(endTS1);
    }

}
