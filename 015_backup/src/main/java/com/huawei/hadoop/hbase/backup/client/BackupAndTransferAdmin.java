/*
 * Runs one backup-and-transfer cycle from the command line, using ZooKeeper to coordinate with
 * other clients of the same cluster. backupAndTransfer first asks checkBackupsWhetherTransferred
 * for existing backups that were never transferred. If it finds none, it takes a new backup
 * through BackupAdmin, waiting out any backup already running. It then transfers every pending
 * backup in ascending order through a pluggable Transfer, under a cluster-wide transfer lock. The
 * volatile flags are set through the public callback methods; the registered node listener is
 * handed this instance, and the polling wait loops read those flags.
 */
package com.huawei.hadoop.hbase.backup.client;

import com.huawei.hadoop.hbase.backup.AscComparator;
import com.huawei.hadoop.hbase.backup.BackupConstants;
import com.huawei.hadoop.hbase.backup.BackupResult;
import com.huawei.hadoop.hbase.backup.exception.BackupRunningException;
import com.huawei.hadoop.hbase.backup.transfer.ETLTransfer;
import com.huawei.hadoop.hbase.backup.transfer.Transfer;
import com.huawei.hadoop.hbase.backup.transfer.TransferResult;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupAndTransferNodeListener;
import com.huawei.hadoop.hbase.backup.zookeeper.TransferZooKeeper;
import com.huawei.hadoop.hbase.backup.zookeeper.TransferZooKeeperWatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.zookeeper.ZKAuthentication;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.zookeeper.KeeperException;

public class BackupAndTransferAdmin implements Abortable
{

    private final Log LOG = LogFactory.getLog(this.getClass().getName());
    
    /**
     * Configuration key names, not values; login passes them so the keytab path and principal are
     * read from the configuration.
     */
    private static final String HBASE_KEYTAB_FILE = "username.client.keytab.file";

    private static final String HBASE_KERBEROS_PRINCIPAL = "username.client.kerberos.principal";
    
    /**
     * Description string handed to the ZooKeeper watcher when it is built.
     */
    private static String desc = "TRANSFER";
    
    private Configuration conf;
    private BackupAdmin backupAdmin;
    private Transfer transferImpl;
    
    /**
     * Set by backupClientFinished() or by waitBackupFinished itself; volatile so the polling loop
     * sees writes made on another thread.
     */
    private volatile boolean backupClientFinished;
    
    /**
     * Set by backupFinish(); together with backupClientFinished it tells a normal backup end from
     * an abnormal one.
     */
    private volatile boolean backupRecordFinished;
    
    /**
     * Set by transferFinished(); polled by waitTransferFinish and cleared before each transfer
     * attempt.
     */
    private volatile boolean transferFinished;
    
    
    /**
     * Backups still to transfer in the current call, filled by getBackupsNonTransferred or
     * doBackup and emptied by reset.
     */
    private List<BackupResult> waitForTransferBackups = new ArrayList<BackupResult>(10);
    private TransferZooKeeperWatcher transferZKWatcher;
        
    private BackupAndTransferNodeListener backupLockNodeListener;
    /**
     * Poll interval in milliseconds for both wait loops.
     */
    private long threadSleepTime;


    /**
     * The watcher must exist before init, because registerListener attaches the listener to it.
     */
    public BackupAndTransferAdmin(Configuration conf) 
            throws IOException, KeeperException, ClassNotFoundException,
                   InstantiationException, IllegalAccessException
    {
        this.conf = conf;
        backupAdmin = new BackupAdmin(conf);
        
        transferZKWatcher = new TransferZooKeeperWatcher(this.conf,desc,this);
        init();
    }

    /**
     * create the transfer lock node and watch it
     * 
     * @throws KeeperException
     */
    public void lockETL() throws KeeperException
    {
        // Creates the transfer lock node with no data and sets a watch on it.
        ZKUtil.createAndWatch(transferZKWatcher, transferZKWatcher.getTransferLock(), null);
    }

    
    private void init() 
            throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Reads the poll interval, builds the Transfer implementation, then registers the node
        // listener.
        initThreadSleepTime();
        initTransfer();
        registerListener();
    }

    
    private void registerListener()
    {
        backupLockNodeListener = new BackupAndTransferNodeListener(transferZKWatcher, this);
        transferZKWatcher.registerListener(backupLockNodeListener);
    }


    private void initThreadSleepTime() 
    {
        try{
            // getLong throws NumberFormatException on a non-numeric value, so a malformed setting
            // falls back to the default instead of failing construction.
            threadSleepTime = this.conf.getLong("hbase.huawei.transfer.backup.thread.sleep.time", BackupConstants.DEFAULT_TRANSFER_BACKUP_SLEEP_TIME);
        }catch(NumberFormatException nfe){
            threadSleepTime = BackupConstants.DEFAULT_TRANSFER_BACKUP_SLEEP_TIME;
        }
    }
    
    

    private void initTransfer() 
            throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // The class comes from configuration and defaults to ETLTransfer. newInstance needs a
        // no-argument constructor, and initialize must run before any transfer call.
        Class<?> transferClass = conf.getClass("hbase.huawei.transfer.backup.class", ETLTransfer.class);
        transferImpl = (Transfer) transferClass.newInstance();
        transferImpl.initialize(this.conf);
    }




    /**
     * perform backup and transfer
     * 
     * @param taskMode the backup task mode
     * 
     * @return true if the backup and all pending transfers succeeded
     * @throws IOException
     */
    public boolean backupAndTransfer(String taskMode) 
            throws IOException
    {
        try
        {
            // Backup data
            boolean backupResult = backup(taskMode);
            
            //Backup success
            if(backupResult && !CollectionUtils.isEmpty(waitForTransferBackups))
            {
                // Pending backups are ordered by AscComparator, and each one is transferred in
                // turn; the first failure returns false and the rest are not attempted.
                Collections.sort(waitForTransferBackups, new AscComparator());
                
                for(BackupResult backup : waitForTransferBackups)
                {
                    boolean transferResult = transfer(backup.getBackupPath());

                    if(transferResult)
                    {
                        //Transfer successfully
                        continue;
                    }
                    else
                    {
                        return transferResult;
                    }
                }
            }
            // If pending backups were found, backup() returned true without taking a new backup,
            // so a true result here means only the old backups were transferred.
            return backupResult;
        }
        catch (InterruptedException ie)
        {
            // Checked ZooKeeper and interrupt failures are rethrown as IOException so callers
            // handle a single exception type.
            throw new IOException(ie);
        }
        catch (KeeperException ke)
        {
            throw new IOException(ke);
        }
        finally 
        {
            // Runs even on exception, so flags and the pending list never leak into a later call
            // on the same instance.
            reset();
        }

    }



    private boolean backup(String taskType) 
            throws KeeperException, InterruptedException, IOException
    {
        //Check that the existing backups have been transmitted
        if(checkBackupsWhetherTransferred())
        {
            // A new backup is taken only when no earlier backup is awaiting transfer.
            return doBackup(taskType);
        }
        else
        {
            // Earlier backups are still untransferred, so the new backup is skipped and true lets
            // the caller transfer them.
            return true;
        }
    }


    /* Check that the existing backups have been transmitted
     */
    private boolean checkBackupsWhetherTransferred() 
            throws KeeperException, IOException, InterruptedException
    {
        // Sorted in BackupResult's natural order. Index 0 is then compared with the last
        // successful transfer: if they match, nothing is pending. Otherwise the entries ahead of
        // it are collected. Example: sorted [C, B, A] with last success B collects C; last success
        // C collects nothing.
        List<BackupResult> backups = backupAdmin.listBackupResult();
        boolean result = true;
        if(!CollectionUtils.isEmpty(backups))
        {
            Collections.sort(backups);
            
            String lastSuccessTransfer = TransferZooKeeper.getLastSuccessTransfer(transferZKWatcher);
            
            // With no transfer ever recorded, every existing backup is a candidate.
            if(StringUtils.isEmpty(lastSuccessTransfer))
            {
                //If there is no transfer record, collect all existing backups that have not been transmitted
                getBackupsNonTransferred(backups,null);
            }
            else
            {
                String lastBackup = backups.get(0).getBackupPath();
                if(!lastSuccessTransfer.equals(lastBackup))
                {
                    //Collect the existing backups listed before the last successful transfer
                    getBackupsNonTransferred(backups,lastSuccessTransfer);
                }
            }
            
            // Returns false when anything is pending, which makes backup() skip the new backup.
            if(!waitForTransferBackups.isEmpty())
            {
                result = false;
            }
        }
        return result;
    }
    
    
    /**
     * Walks backups in list order and stops at the entry equal to lastSuccessTransfer. A null
     * marker, or one not found in the list, scans every entry.
     */
    private void getBackupsNonTransferred(List<BackupResult> backups,String lastSuccessTransfer) 
            throws IOException
    {
        HDFSUtil hdfsUtil = backupAdmin.getHdfsUtil();
        for(BackupResult result : backups)
        {
            if(lastSuccessTransfer != null && lastSuccessTransfer.equals(result.getBackupPath()))
            {
                break;
            }
            // Backups whose path no longer exists on HDFS are not queued.
            if(hdfsUtil.existPath(result.getBackupPath(), false))
            {
                waitForTransferBackups.add(result);
            }
        }
    }
    

    private boolean doBackup(String taskType) 
            throws KeeperException, InterruptedException, IOException
    {
        try
        {
            // A BackupRunningException means another backup holds the lock, so this client waits
            // for it instead of starting one.
            backupAdmin.backup(taskType);
        }
        catch(BackupRunningException e){
            //If you cannot perform a backup, you need to wait for an existing backup task to finish
            waitBackupFinished();
        }
        
        // The result is read from ZooKeeper whether this client ran the backup or waited. A null
        // or failed result returns false and queues nothing.
        BackupResult bkResult = TransferZooKeeper.getBackupResult(transferZKWatcher);
        
        if(bkResult != null && bkResult.isSuccess())
        {
            waitForTransferBackups.add(bkResult);
            return true;
        }
        else
        {
            return false;
        }
    }
    

    private void waitBackupFinished() 
            throws KeeperException, IOException, InterruptedException
    {
        // Sets a watch on the backup node before polling.
        TransferZooKeeper.watchBackupNode(transferZKWatcher);

        //when backup finished, backupClientFinished = true, and backupRecordFinished = true
        //when backup  abnormaliter,backupClientFinished = true, and backupRecordFinished = false
        try {
            while(true)
            {
                if(backupClientFinished)
                {
                    break;
                }
                else
                {
                    // If the backup lock node has vanished without a completion record, the loop
                    // marks the client finished itself, and the check after the loop then reports
                    // an abnormal end.
                    if(!TransferZooKeeper.checkNodeExist(transferZKWatcher, transferZKWatcher.getLock()))
                    {
                        if(!backupRecordFinished)
                        {
                            backupClientFinished = true;
                        }
                    }
                    Thread.sleep(threadSleepTime);
                }
            }
        } catch (InterruptedException ie) {
            LOG.error("The Task waiting backup finish Interrupted. InterruptedException occured!");
            throw ie;
        }
        
        // Finished without a record: the backup ended abnormally.
        if(backupClientFinished && !backupRecordFinished)
        {
            throw new IOException("The backup finished abnormally.");
        }
    }

    
    private boolean transfer(String backupPath) 
            throws KeeperException, IOException, InterruptedException
    {
        //We need a lock during the transition, which ensures that at the same time, only one transition runs per cluster
        transferFinished = false;
        // True means this client holds the transfer lock and runs the transfer. False means
        // another client holds it, so this one waits for that transfer's recorded result.
        boolean locked = TransferZooKeeper.tryTransferLockAndWatch(transferZKWatcher);
        
        boolean transferResult = false;
        
        if(locked)
        {
            transferResult = excuteTransfer(backupPath);
        }
        else
        {
            transferResult = waitTransferFinish(backupPath);
        }
        
        return transferResult;
    }



    private boolean excuteTransfer(String backupPath) 
            throws KeeperException
    {
        // The outcome and path are written to ZooKeeper so clients waiting in waitTransferFinish
        // can read them.
        boolean result = transferImpl.transfer(backupPath);
        TransferResult transferResult = new TransferResult(result,backupPath);
        TransferZooKeeper.recordTransfer(transferZKWatcher,transferResult);
        return result;
    }



    private boolean waitTransferFinish(String backupPath) 
            throws KeeperException, IOException, InterruptedException
    {
        //If the transition lock is not present and the transfer is not complete, then the transition is interrupted unexpectedly
        if(!TransferZooKeeper.checkNodeExist(transferZKWatcher, transferZKWatcher.getTransferLock()) && !transferFinished)
        {
            throw new IOException("The transfer finished abnormally.");
        }
        
        try {
            while(true)
            {
                if(transferFinished)
                {
                    break;
                }
                
                Thread.sleep(threadSleepTime);
            }
            
        } catch (InterruptedException ie) {
            LOG.error("The task waiting transfer finished Interrupted. InterruptedException occured!");
            throw ie;
        }
        
        // Success requires the recorded transfer to have succeeded for this exact path; a result
        // for a different backup counts as failure.
        TransferResult transferResult = TransferZooKeeper.getTransferResult(transferZKWatcher);
        if(null != transferResult)
        {
            return transferResult.isSuccess()
                    && transferResult.getBackupPath().equals(backupPath);
        }
        else
        {
            return false;
        }
    }
    
    
    public void transferFinished()
    {
        this.transferFinished = true;
    }
    
    public void backupClientFinished()
    {
        this.backupClientFinished = true;
    }

    public void backupFinish()
    {
        this.backupRecordFinished = true;
    }


    private void reset()
    {
        backupClientFinished = false;
        backupRecordFinished = false;
        transferFinished = false;
        waitForTransferBackups.clear();
    }


    /**
     * Abort requests are ignored and isAborted always reports false.
     */
    @Override
    public void abort(String s, Throwable throwable)
    {
        
    }

    @Override
    public boolean isAborted()
    {
        return false;
    }
    
    
    private static void printUsage(String errorMessage) {
        System.err.println("ERROR: " + errorMessage);
        printUsage();
    }


    private static void printUsage() {
        System.err.println("Usage: backupandtransfer [options] <taskMode>"
                + "taskMode : must be 'full' or 'inc'");
    }

    
    /**
     * Exits with -1 unless exactly one argument remains after generic options are removed.
     */
    private static void checkArguments(String[] otherArgs)
    {
        //taskMode
        if(otherArgs == null || 1 != otherArgs.length)
        {
            printUsage("Wrong number of parameters.");
            System.exit(-1);
        }
    }
    
    
    
    private static void login(Configuration conf) 
            throws IOException
    {
        // Logs in only when HBase security is enabled. It logs in both the ZooKeeper client and
        // the HBase user, using the keytab and principal keys and the local canonical host name.
        if (User.isHBaseSecurityEnabled(conf)) {
            ZKAuthentication.loginClient(conf, HBASE_KEYTAB_FILE, HBASE_KERBEROS_PRINCIPAL, InetAddress
                    .getLocalHost().getCanonicalHostName());
            User.login(conf, HBASE_KEYTAB_FILE, HBASE_KERBEROS_PRINCIPAL, InetAddress
                    .getLocalHost().getCanonicalHostName());
        }
        
    }

    
    public static void main(String[] args)
            throws Exception
    {
        boolean ret = false;
        try
        {
            Configuration conf= HBaseConfiguration.create();
            // GenericOptionsParser applies Hadoop generic options to conf; the one remaining
            // argument is the task mode.
            String[] otherArgs=new GenericOptionsParser(conf, args).getRemainingArgs();
            
            //Check for legitimacy and necessity of input parameters
            checkArguments(otherArgs);

            //login
            login(conf);
            BackupAndTransferAdmin btAdmin = new BackupAndTransferAdmin(conf);
            
            String taskMode = otherArgs[0];
            
            ret = btAdmin.backupAndTransfer(taskMode);
        }
        finally
        {
            // Any exception leaves ret false. System.exit in the finally block ends the process
            // with -1 before the exception can propagate.
            if(ret)
            {
                System.out.println("Data backup succeeded.");
            }
            else
            {
                System.err.println("Data backup failed.");
            }
            System.exit(ret?0:-1);
        }
    }


}
