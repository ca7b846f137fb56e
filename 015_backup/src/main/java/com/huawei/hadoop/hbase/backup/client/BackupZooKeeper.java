package com.huawei.hadoop.hbase.backup.client;

import com.huawei.hadoop.hbase.backup.BackupResult;
import com.huawei.hadoop.hbase.backup.BackupUtil;
import com.huawei.hadoop.hbase.backup.statushandle.TaskStatus;
import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskType;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.zookeeper.KeeperException;

/**
 * Static helpers over the node paths of BackupZooKeeperWatcher. Strings, ints and longs are stored
 * in their Bytes encodings.
 */
public class BackupZooKeeper {
    
    /**
     * try to get backup lock with the given task type as data; if it has been locked then return its data.
     * @param zkw
     * @param taskType value of the node
     * @return null when get the lock,or return the exist lock's value
     * @throws KeeperException 
     */
    public static String tryLockAndGetDataIfExist(final BackupZooKeeperWatcher zkw,final TaskType taskType)
    throws KeeperException, InterruptedException{
        // The lock is ephemeral, so it disappears with the owner's session. Creation returns false
        // when the node already exists.
        if(ZKUtil.createEphemeralNodeAndWatch(zkw,zkw.getLock(), Bytes.toBytes(taskType.toString()))){
            return null;
        }else{
           String data = getLockData(zkw);
           // Null data means the lock was deleted between the create attempt and the read, so
           // creation is tried once more. If that also fails, whatever getLockData returns is
           // passed back, null included.
           if( null == data){
               if(ZKUtil.createEphemeralNodeAndWatch(zkw, zkw.getLock(), Bytes.toBytes(taskType.toString()))){
                   return null;
               }else{
                   return getLockData(zkw);
               }
           }else{
               return data;
           }
        }
    }
    
    /**
     * get lock node's data.
     * @param zkw
     * @return null if node been deleted, or the data string
     * @throws KeeperException
     * @throws InterruptedException 
     */
    public static String getLockData(final BackupZooKeeperWatcher zkw) 
    throws KeeperException, InterruptedException{
        // ZKUtil.getData gives null when the node does not exist.
        byte[] data = ZKUtil.getData(zkw, zkw.getLock());
        if(null == data){
            return null;
        }else{
            return Bytes.toString(data);
        }
    }

    /**
     * try to get stop lock, create node if success
     * 
     * @param zkw
     * @return true when get the lock,or else return false
     * @throws KeeperException 
     */
    public static boolean tryStopLock(final BackupZooKeeperWatcher zkw) 
    throws KeeperException {
        // An ephemeral node with no data. The result is false when another session already holds
        // it.
        return ZKUtil.createEphemeralNodeAndWatch(zkw, zkw.getStopLock(), null); 
    }

    /**
     * set current stop node's data to 1(true) or 0(false).
     * @param zkw
     * @throws KeeperException
     */
    public static void setStopNodeData(final BackupZooKeeperWatcher zkw,boolean stop) 
    throws KeeperException{
        // Stored as a 4-byte int so isLastStopTaskAbnormal can read it back with Bytes.toInt and
        // compare it with 1.
        if(stop){
            setStopNodeData(zkw, 1);
        }else{
            setStopNodeData(zkw, 0);
        }
        
    }
    
    private static void setStopNodeData(final BackupZooKeeperWatcher zkw, int data) 
    throws KeeperException{
        ZKUtil.setData(zkw, zkw.getStop(), Bytes.toBytes(data));
    }

    public static boolean checkNodeExist(BackupZooKeeperWatcher zkw, String node) 
    throws KeeperException {
        int num= ZKUtil.checkExists(zkw, node);
        // checkExists returns -1 for a missing node and the node version otherwise.
        return num!=-1;
    }

    /**
     * get backup's task type,full or inc
     * @param zkw
     * @return null or choosed task type
     * @throws KeeperException
     * @throws InterruptedException 
     */
    public static TaskType getTaskType(final BackupZooKeeperWatcher zkw) 
    throws KeeperException, InterruptedException {
        byte[] content = ZKUtil.getData(zkw, zkw.getTaskType());
        if(null == content ){
            return null;
        }
        // Upper-cased with Locale.ENGLISH so lower-case stored values such as "full" match the
        // enum names whatever the default locale. Unknown text makes valueOf throw
        // IllegalArgumentException.
        return TaskType.valueOf(Bytes.toString(content).toUpperCase(Locale.ENGLISH));
    }
    
    /**
     * get child backup record data or null if it don't exist
     * @param zkw
     * @param record the backup record name
     * @return the child backup record data or null
     * @throws KeeperException
     * @throws InterruptedException 
     */
    public static BackupResult getBackupResult(final BackupZooKeeperWatcher zkw,String record) 
    throws KeeperException, InterruptedException {
        String recordNode = BackupUtil.joinPath(zkw.getRecord(), record);
        byte[] content =ZKUtil.getData(zkw, recordNode);
        if(null == content ){
            return null;
        }else{
            // The success flag is always true here. The record name and node data are passed as
            // they are.
            return new BackupResult(true, record, Bytes.toString(content));
        }
    }

    /**
     * delete backup record's node on ZooKeeper with input key
     * @throws KeeperException 
     */
    public static void deleteBackupResult(final BackupZooKeeperWatcher zkw,String record) 
    throws KeeperException {
        String recordNode = BackupUtil.joinPath(zkw.getRecord(), record);
        // A missing record node is ignored.
        ZKUtil.deleteNodeFailSilent(zkw, recordNode);
    }
    
    /**
     * check if task state node is exists
     * @param zkw
     * @return true when it's exists or others return false
     * @throws KeeperException
     * @throws InterruptedException 
     */
    public static boolean isLastTaskAbnormal(final BackupZooKeeperWatcher zkw) 
    throws KeeperException, InterruptedException {
        // Only the presence of the task state node decides the result; its value is not inspected.
        return null != ZKUtil.getData(zkw, zkw.getTaskState());
    }
    
    /**
     * return if last stop task abnormal
     * @param zkw
     * @return true for abnormal,false for normal
     * @throws KeeperException
     * @throws InterruptedException
     */
    public static boolean isLastStopTaskAbnormal(final BackupZooKeeperWatcher zkw)
            throws KeeperException, InterruptedException{
        byte[] result = ZKUtil.getData(zkw, zkw.getStop());
        if(null == result){
            // A missing stop node is reported as an inconsistency rather than as false.
            throw new KeeperException.RuntimeInconsistencyException();
        }
        
        // Only the int value 1 counts as abnormal, matching setStopNodeData.
        return Bytes.toInt(result) == 1;
        
    }

    /**
     * create a child node under task node for each task
     * @param zkw
     * @param taskList tasks whose node names and values are used
     * @throws KeeperException 
     */
    public static void createTaskChildrenNode(final BackupZooKeeperWatcher zkw,List<Task> taskList) 
    throws KeeperException {
        List<ZKUtil.ZKUtilOp> ops = new LinkedList<ZKUtil.ZKUtilOp>();
        String taskRootPath = zkw.getTask();
        for (Task task : taskList) {
          // createAndFailSilent leaves existing child nodes untouched, so repeating this call is
          // harmless.
          ops.add(ZKUtil.ZKUtilOp.createAndFailSilent(ZNodePaths.joinZNode(taskRootPath, 
                  task.getTaskNodeName()), task.getTaskNodeBytesValue()));
        }
        multiOrSequential(zkw, ops);
    }

    public static void createAndSetData(final BackupZooKeeperWatcher zkw,String znode,String data) 
    throws KeeperException{
        // Creates the node if absent, then sets its data.
        ZKUtil.createSetData(zkw, znode, Bytes.toBytes(data));
    }

    /**
     * get current task state.
     * @param zkw
     * @return task state's enum type value
     * @throws KeeperException
     * @throws InterruptedException 
     */
    public static TaskStatus getTaskState(final BackupZooKeeperWatcher zkw) 
    throws KeeperException, InterruptedException {
        byte[] content = ZKUtil.getData(zkw, zkw.getTaskState());
        if(null == content ){
            return null;
        }
        // Uses the same upper-casing as getTaskType, so values written by updataTaskState
        // round-trip.
        return TaskStatus.valueOf(Bytes.toString(content).toUpperCase(Locale.ENGLISH));
    }
    
    /**
     * get current task's path where the output will be strored .
     * @param zkw
     * @return null for had removed, other for task output path.
     * @throws KeeperException
     * @throws InterruptedException
     */
    public static String getTaskOutputData(final BackupZooKeeperWatcher zkw)
            throws KeeperException, InterruptedException{
        byte[] content = ZKUtil.getData(zkw, zkw.getOutput());
        if(null == content){
            return null;
        }else{
            return Bytes.toString(content);
        }
    }
    
    /**
     * get backup work dir for mr task
     * @param zkw
     * @return null for had removed, other for the work dir.
     * @throws KeeperException
     * @throws InterruptedException
     */
    public static String getMRWorkDir(final BackupZooKeeperWatcher zkw)
            throws KeeperException, InterruptedException {
        byte[] content = ZKUtil.getData(zkw, zkw.getMrWorkDir());
        if (null == content) {
            return null;
        } else {
            return Bytes.toString(content);
        }
    }

    /**
     * update data on children node under task node
     * @param zkw
     * @param task the task whose node under task node is updated with its value
     * @throws KeeperException 
     */
    public static void updateTaskChildrenNode(final BackupZooKeeperWatcher zkw,Task task) 
    throws KeeperException{
        String nodeName = ZNodePaths.joinZNode(zkw.getTask(),task.getTaskNodeName());
        ZKUtil.setData(zkw, nodeName, task.getTaskNodeBytesValue());
    }
    
    /**
     * reset task state node's data to new enum type data.
     * @param zkw
     * @param taskStatus the new task state want to reset to.
     * @throws KeeperException
     */
    public static boolean updataTaskState(final BackupZooKeeperWatcher zkw,TaskStatus taskStatus)
            throws KeeperException {
        // Stored as the enum name. Always returns true; failures surface as KeeperException.
        byte[] data = Bytes.toBytes(taskStatus.toString());
        ZKUtil.setData(zkw, zkw.getTaskState(), data);
            return true;
    }

    /**
     * get timestamp node's data or Long.MIN_VALUE if it don't exist or can't be parsed.
     * @param zkw
     * @return the timestamp node's data or Long.MIN_VALUE
     * @throws KeeperException
     * @throws InterruptedException 
     */
    public static long getTimeStamp(final BackupZooKeeperWatcher zkw) throws KeeperException, InterruptedException {
        byte[] data = ZKUtil.getData(zkw, zkw.getTimeStamp());
        long timeStamp = 0L;
        if(null == data){
            return Long.MIN_VALUE;
        }
        try{
            // Bytes.toLong throws IllegalArgumentException unless the data is exactly 8 bytes.
            // Such data, like a missing node, yields the Long.MIN_VALUE sentinel.
            timeStamp = Bytes.toLong(data);
        } catch(IllegalArgumentException e){
            return Long.MIN_VALUE;
        }
        return timeStamp;
    }

    /**
     * list the backup task's children nodes's name.
     * @param zkw
     * @return task children nodes's name or null if it don't exist.
     * @throws KeeperException
     */
    public static List<String> listTaskChildren(final BackupZooKeeperWatcher zkw) throws KeeperException {
        return ZKUtil.listChildrenNoWatch(zkw, zkw.getTask());
    }

    /**
     * list the data of all child nodes under the given node
     * @param zkw
     * @param nodePath the node whose children data is listed
     * @return current child node's values except when a node is deleted then will return null
     * @throws KeeperException
     * @throws InterruptedException 
     */
    public static List<byte[]> listTaskChildrenNodeValue(final BackupZooKeeperWatcher zkw,String nodePath) 
    throws KeeperException, InterruptedException {
        // An empty path returns null without touching ZooKeeper.
        if(StringUtils.isEmpty(nodePath)){
            return null;
        }
        List<String> nodeNameList = ZKUtil.listChildrenNoWatch(zkw, nodePath);
        if(null == nodeNameList){
            return null;
        }
        List<byte[]> nodeValueList = new ArrayList<byte[]>(nodeNameList.size());
        for (String nodeName : nodeNameList) {
            byte[] context = ZKUtil.getData(zkw, ZNodePaths.joinZNode(nodePath, nodeName));
            // A child removed between listing and reading makes the whole result null rather than
            // a partial list.
            if( null == context){
                return null;
            }
            nodeValueList.add(context);
        }
        
        return nodeValueList; 
    }
    
    /**
     * list available children rs nodes.
     * @param zkw
     * @return null or current available rs children.
     * @throws KeeperException
     */
    public static List<String> listRSChildren(final BackupZooKeeperWatcher zkw) throws KeeperException{
        return ZKUtil.listChildrenNoWatch(zkw, zkw.getZNodePaths().rsZNode);
    }

    /**
     * list all the child node names on TableCreatedTime node
     * 
     * @throws KeeperException
     */
    public static List<String> listTableCreatedTimeChildren(
            BackupZooKeeperWatcher zkw) throws KeeperException {
        return ZKUtil.listChildrenNoWatch(zkw,zkw.getTableCreatedTime());
    }

    /**
     * return the tables on ZooKeeper as well as their created time
     * @param zkw
     * @return return null if a table node's data is missing
     * @throws KeeperException 
     * @throws InterruptedException 
     */
    public static Map<String, Long> listTableCreatedTimeChildrenNodeValue(
            BackupZooKeeperWatcher zkw) 
    throws KeeperException, InterruptedException {
        List<String> tables = ZKUtil.listChildrenNoWatch(zkw,zkw.getTableCreatedTime());
        Map<String, Long> tablesAndCreatedTime = new HashMap<String, Long>(16);
        
        for(String tableName : tables){
            String tableNodePath=BackupUtil.joinPath(zkw.getTableCreatedTime(), tableName);
            byte[] data = ZKUtil.getData(zkw, tableNodePath);
            if(null == data){
                return null;
            }else{
                // Values must be 8-byte longs. Other lengths throw IllegalArgumentException out of
                // this method, unlike getTimeStamp.
                long createdTime = Bytes.toLong(data);
                tablesAndCreatedTime.put(tableName, createdTime);
            }
        }
        return tablesAndCreatedTime;
    }
    
    /**
     * delete task state node
     * @param zkw
     * @throws KeeperException 
     */
    public static void deleteTaskStateNode(final BackupZooKeeperWatcher zkw) 
    throws KeeperException{
        ZKUtil.deleteNodeFailSilent(zkw, zkw.getTaskState());
    }
    

    /**
     * delete data backup lock
     * @param zkw
     * @throws KeeperException 
     */
    public static void deleteLockNode(final BackupZooKeeperWatcher zkw) 
    throws KeeperException{
        ZKUtil.deleteNodeFailSilent(zkw, zkw.getLock());
    }
    
    /**
     * delete stop lock
     * @param zkw
     * @throws KeeperException 
     */
    public static void deleteStopLockNode(final BackupZooKeeperWatcher zkw) 
    throws KeeperException{
        ZKUtil.deleteNodeFailSilent(zkw, zkw.getStopLock());
    }
   
    /**
     * run the given ZKUtilOps as a multi or sequentially
     * @param zkw
     * @param ops
     * @throws KeeperException
     */
    public static void multiOrSequential(final BackupZooKeeperWatcher zkw, List<ZKUtil.ZKUtilOp> ops) 
    throws KeeperException{
        // A null op list is a no-op.
        if(null == ops){
            return;
        }
        // true lets ZKUtil fall back to running the ops one by one if the multi call fails.
        ZKUtil.multiOrSequential(zkw, ops, true);
    }

}
