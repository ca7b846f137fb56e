/*
 * Command-line driver for a MapReduce job that deletes rows of an HBase table within a row-key
 * range. The deletion can be narrowed to chosen families, columns or column values, and to row
 * keys that match an El expression. main parses -D options into the configuration, validates the
 * row range and expression with checkRowKey and the column list with checkQual, then builds the
 * job with createSubmittableJob and waits for it. checkRowKey stores the start and stop rows in
 * static fields that initScan later reads, so it must run before createSubmittableJob. The scan
 * feeds DeleteMapper, and the Delete mutations are sorted by DeleteSortReducer into HFiles under
 * an output directory.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.nutz.el.El;
import org.nutz.el.ElException;
import org.nutz.lang.InvokingException;

public class DeleteData {
    private final static Log LOG= LogFactory.getLog(DeleteData.class);
    /** 运行Job名称*/
    public final static String NAME="DeleteData";

    /** 用户自定义mapper类,可选配置项名,通过Job.getConfiguration().get(xxx)来获得值*/
    final static String MAPPER_CONF_KEY = "delete.mapper.class";
    /** 用户自定义扫描缓存,可选配置项名,通过Job.getConfiguration().get(xxx)来获得值*/
    final static String SCAN_CACHING_CONF_KEY = "delete.scan.caching";
    /** 用户自定义HFile文件写入HDFS的路径,可选配置项名,通过Job.getConfiguration().get(xxx)来获得值*/
    final static String OUTPUT_PATH_CONF_KEY = "delete.hfile.output";
    /** delete,可选配置项名,通过Job.getConfiguration().get(xxx)来获得值*/
    final static String COLUMNS_CONF_KEY = "delete.qualifier";
    /**tablename 在DeleteMapper中需要用到*/
    final static String DELETE_TABLE_NAME = "delete.tablename";
    /**
     * Row-key range and optional row-key expression, all passed with -D; checkRowKey requires both
     * start and stop.
     */
    final static String SCAN_START_ROW = "delete.rowkey.start";
    final static String SCAN_STOP_ROW = "delete.rowkey.stop";
    final static String SCAN_ROW_VALUE = "delete.rowkey.value";
    /**
     * Word replaced in the row-key expression so that substring calls run on the row key, which
     * DeleteMapper binds under this class's simple name.
     */
    final static String SUBSTRING = "substring";
    /**
     * Filled by checkRowKey and read by initScan, so checkRowKey must run first in the same JVM.
     */
    private static String startRow;
    private static String stopRow;
    final static Class DEFAULT_MAPPER = DeleteMapper.class;
    /** 默认的HFile文件写入hdfs的路径*/
    final static String DEFAULT_OUTPUT_PATH = "/tmp/deletedata/";
    /**
     * Rows fetched per scanner round trip unless delete.scan.caching is set.
     */
    final static int DEFAULT_SCAN_CACHING = 1000;
    /**
     * 创建删除数据的Job,可在外部调用其waitForCompletion方法执行
     * @param conf 调用者配置信息,其中在DeleteMapper中需要用到columns信息
     * @param args 命令行剩余参数,args[0]为表名
     * @return Job
     * @throws IOException
     */
     public static Job createSubmittableJob(Configuration conf,String[] args)
             throws IOException, ClassNotFoundException {
         // args[0] is the table name; it is also stored in the configuration so DeleteMapper can
         // look up the table's families.
         String tableName= args[0];

         conf.set(DELETE_TABLE_NAME, tableName);
         try(Connection connection = ConnectionFactory.createConnection(conf)){
             try( Table table = connection.getTable(TableName.valueOf(tableName))){
                 UpdateData.checkColumnFamilyexists(conf,tableName,table);
                 // Defaults to the fixed directory plus the table name, e.g. table "t1" gives
                 // "/tmp/deletedata/t1".
                 String hfileOutPath = conf.get(OUTPUT_PATH_CONF_KEY, DEFAULT_OUTPUT_PATH + tableName);
                 LOG.info("The table "+ ContentUtil.replaceBlank(tableName)+"'s delete hfile output path is "+ ContentUtil.replaceBlank(hfileOutPath));
                 String mapperClassName=conf.get(MAPPER_CONF_KEY);
                 // A class named by delete.mapper.class replaces DeleteMapper; Class.forName
                 // throws ClassNotFoundException if that class cannot be loaded.
                 Class mapperClass=mapperClassName!=null?Class.forName(mapperClassName):DEFAULT_MAPPER;
                 Scan scan;
                 scan = DeleteData.initScan(conf);
                 // Ships the jar that holds the Nutz classes, located through InvokingException,
                 // with the job via tmpjars; it is set before the Job is created so the job's
                 // configuration carries it.
                 String jarPath = InvokingException.class.getProtectionDomain().getCodeSource().getLocation().getFile();
                  conf.set("tmpjars", "file://" + jarPath);
                 Job job = Job.getInstance(conf, "DeleteData_" + tableName);
                 job.setJarByClass(DeleteData.class);
                 job.setMapperClass(mapperClass);
                 // Makes the mapper read the table through the scan and emit row keys paired with
                 // Delete mutations.
                 TableMapReduceUtil.initTableMapperJob(tableName, scan, mapperClass, ImmutableBytesWritable.class, Delete.class, job);
                 if(hfileOutPath!=null){
                     Path outputDir = new Path(hfileOutPath);
                     FileOutputFormat.setOutputPath(job,outputDir);
                     job.setMapOutputKeyClass(ImmutableBytesWritable.class);
                     job.setMapOutputValueClass(Delete.class);
                     // configureIncrementalLoad sets up partitioning and output for HFiles that
                     // follow the table's current regions.
                     try(RegionLocator locator = connection.getRegionLocator(TableName.valueOf(tableName))){
                         HFileOutputFormat2.configureIncrementalLoad(job, table,locator);
                     }
                     // Set after configureIncrementalLoad so this reducer replaces whichever one
                     // that call chose.
                     job.setReducerClass(DeleteSortReducer.class);
                 }else{
                     TableMapReduceUtil.initTableReducerJob(tableName, null, job);
                     job.setNumReduceTasks(0);
                 }
                 LOG.info("job.getReduceClass : "+ job.getReducerClass());
                 UpdateData.setDepedencyJars(job);
                 return job;
             }
         }
     }

    /** 进行扫描操作
     * @param conf 调用者配置信息
     * @return scan
     * @throws IOException
     */
    public static Scan initScan(Configuration conf) throws IOException {
         //获得配置信息
         int caching=conf.getInt(SCAN_CACHING_CONF_KEY, DEFAULT_SCAN_CACHING);

         //新建扫描器
         Scan scan = new Scan();

         // Block caching is turned off because a one-pass scan over the whole range would only
         // fill the region servers' cache.
         scan.setCacheBlocks(false);
         scan.setCaching(caching);

         //设置scan扫描器的起止行
        scan.setStartRow(Bytes.toBytes(startRow));
        // startRow and stopRow come from checkRowKey; the stop row is exclusive in an HBase scan.
        scan.setStopRow(Bytes.toBytes(stopRow));

        List<byte[][]> qualifiers = new ArrayList<byte[][]>(200);
        // The return value is ignored here; main has already rejected a bad column list through
        // checkQual.
        checkQual(conf, qualifiers);
        //将列加入到qualifier对应扫描范围
        UpdateData.getScan(scan,qualifiers);
         return scan;
     }

    private static final String SEPARATOR = System.getProperty("line.separator");
    final static String HBASE_CLIENT_KEYTAB_FILE = "username.client.keytab.file";
    final static String HBASE_CLIENT_KERBEROS_PRINCIPAL = "username.client.kerberos.principal";
    private static void usage(final String errorMsg){
        // A null or empty message prints only the usage text.
        if(null!=errorMsg && errorMsg.length()>0){
            System.err.println("ERROR:  "+errorMsg+SEPARATOR);
        }
        final String usage =
                "Usage: -D"+ DeleteData.SCAN_START_ROW+"=\"start\" -D"+ DeleteData.SCAN_STOP_ROW+"=\"stop\" <tablename> "+SEPARATOR+
                        "Other options that may be specified with -D include:"+SEPARATOR+
                        "  -D"+DeleteData.COLUMNS_CONF_KEY+"=\"f1,f2:name,f3:age:25\""+SEPARATOR+
                        "  -D"+DeleteData.SCAN_ROW_VALUE+"=\"substring(0,2) == 'mi' || substring(0,3) == 'mid'\""+SEPARATOR+
                        "  -D"+ DeleteData.MAPPER_CONF_KEY +"=..."+SEPARATOR+
                        "  -D"+ DeleteData.SCAN_CACHING_CONF_KEY +"=\"500\" (default " + DeleteData.DEFAULT_SCAN_CACHING +")"+SEPARATOR+
                        "  -D"+ DeleteData.OUTPUT_PATH_CONF_KEY +"=\"/user/output/\" (default "+DeleteData.DEFAULT_OUTPUT_PATH +')'+SEPARATOR;

        System.err.println(usage);
    }

    @VisibleForTesting
    public static int checkRowKey(Configuration conf){
        startRow = conf.get(SCAN_START_ROW);
        stopRow = conf.get(SCAN_STOP_ROW);
        // Both ends of the range are required; a missing or empty value prints usage and returns
        // -1.
        if(ContentUtil.isEmptyString(startRow) || ContentUtil.isEmptyString(stopRow)){
            usage("Need to assign the rowkey range to delete.");
            return -1;
        }
        String rowkeyExp = conf.get(SCAN_ROW_VALUE);
        if (!ContentUtil.isEmptyOrNullString(rowkeyExp)){
            // Every occurrence of substring becomes DeleteData.substring, e.g. "substring(0,3) ==
            // 'mid'" becomes "DeleteData.substring(0,3) == 'mid'", which DeleteMapper evaluates
            // against a StringBuilder of the row key.
            rowkeyExp = rowkeyExp.replaceAll(SUBSTRING,DeleteData.class.getSimpleName()+'.'+SUBSTRING);
            try{
                // Compiling the expression here rejects syntax errors before the job starts; the
                // compiled form is discarded.
                new El(rowkeyExp);
            }catch(ElException e){
                usage("Illegal rowkey value expression.");
                return -1;
            }
            // The rewritten expression is stored back so the mappers read it in its final form.
            conf.set(SCAN_ROW_VALUE, rowkeyExp);
        }
        return 0;
    }

    private static int checkQual(Configuration conf, List<byte[][]> qualifiers){
         String[] qualifiersStr=conf.getStrings(COLUMNS_CONF_KEY);

        // No columns, or any empty entry, leaves nothing to validate; DeleteMapper then deletes
        // every family.
        if(ContentUtil.hasEmptyString(qualifiersStr)){
            return 0;
        }else{
            byte[][] qualifier;
            // A null list means validation only.
            boolean put2List = qualifiers != null;
            for(int i=0; i<qualifiersStr.length; i++){
                // Each comma-separated entry splits on ':' into family, family:qualifier or
                // family:qualifier:value, e.g. "f3:age:25" gives three parts; more than three
                // parts is rejected with -1.
                String[] column=qualifiersStr[i].split(":");
                qualifier=Bytes.toByteArrays(column);
                if(3 < qualifier.length){
                    usage("The delete columns'format is wrong, Please specify the columns name like -Ddelete.qualifier=cf1:c1, cf2, cf3:c1:value");
                    return -1;
                }
                if(put2List){
                    qualifiers.add(qualifier);
                }

            }
        }
         return 0;
    }

    @VisibleForTesting
    public static int checkQual(Configuration conf){
        // Validation-only form, used by main before the job is built.
        return checkQual(conf, null);
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException {
        Configuration conf = HBaseConfiguration.create();
        // GenericOptionsParser moves -D options into conf and leaves the rest; exactly one
        // remaining argument, the table name, is accepted.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (1!=otherArgs.length) {
            usage("Wrong number of arguments: " + otherArgs.length);
            System.exit(-1);
        }
        if(-1 == checkRowKey(conf)){
            // When the first raw argument is hbase.test.avoid.system.exit, a failed row-key check
            // returns instead of exiting the JVM.
            if("hbase.test.avoid.system.exit".equals(args[0])){
                return;
            }else{
                System.exit(-1);
            }
        }
        if(-1 == checkQual(conf)){
            System.exit(-1);
        }

        Job job = createSubmittableJob(conf, otherArgs);
        // Exit code 1 marks a job failure, distinct from -1 for argument errors.
        if(!job.waitForCompletion(true)){
            System.exit(1);
        }
    }
}
