/*
 * Describes the outcome of one backup, as a success flag, a backup name and a path, and converts
 * it to and from a byte array. The byte form is a boolean followed by two modified-UTF-8 strings,
 * so the writer and the reader must keep the same field order. Natural ordering uses the end time
 * parsed from the backup name, newest first.
 */
package com.huawei.hadoop.hbase.backup;

import com.huawei.hadoop.hbase.backup.task.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BackupResult implements Comparable<BackupResult>{
    
    private static final Log LOG = LogFactory.getLog(BackupResult.class
            .getName());

    private boolean success;
    
    private String backupName; 
    
    private String backupPath;
    
    public BackupResult(boolean success, String backupName, String backupPath) {
        this.success = success;
        this.backupName = backupName;
        this.backupPath = backupPath;
    }
    
    /**
     * Writes success, name and path in the order getBackupResult reads them. Writing to a
     * ByteArrayOutputStream does not fail on I/O, so the catch only logs.
     */
    public byte[] getBKResultNodeBytesValue() {
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeBoolean(success);
            dos.writeUTF(backupName);
            dos.writeUTF(backupPath);
        } catch (IOException e) {
            LOG.error("IOException in getBKResultNodeBytesValue.");
        }
        
        return bos.toByteArray();
    }
    
    /**
     * Returns null for null input, and also for input too short or malformed to hold the three
     * fields, since the EOFException this raises is an IOException.
     */
    public static BackupResult getBackupResult(byte[] initParam) {
        
        if (null == initParam) {
            return null;
        }
        
        ByteArrayInputStream bis = new ByteArrayInputStream(initParam);
        DataInputStream dis = new DataInputStream(bis);
        
        try {
            boolean result = dis.readBoolean();
            String backupName = dis.readUTF();
            String backupPath = dis.readUTF();                                           
            return new BackupResult(result,backupName,backupPath);
        } catch (IOException e){
            return null;
        }
    }
    
    public boolean isSuccess() {
        return success;
    }

    public String getBackupPath() {
        return backupPath;
    } 

    public String getBackupName() {
        return backupName;
    }
    
    /**
     * The arguments are swapped relative to AscComparator, so a later end time sorts first. If
     * parsing fails, names fall back to descending order too.
     */
    @Override
    public int compareTo(BackupResult bkResult) {
        String endTS1;
        String endTS2;
        try {
            endTS1 = Record.getEndTimeFromRecord(bkResult.backupName);
            endTS2 = Record.getEndTimeFromRecord(backupName);
        } catch (IOException e) {
            return bkResult.backupName.compareTo(backupName);
        }
        
        return endTS1.compareTo(endTS2);
    }
    
    @Override
    public String toString() {
        return backupPath;
    }
    
    /**
     * Because this defers to Object.equals after the type check, two results are equal only when
     * they are the same instance, matching the identity hashCode below.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof BackupResult) {
            return super.equals(obj);
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
