/*
 * Builds monitoring column descriptors, reads the OperationInfo collect period from component
 * properties, and passes a topTables string between collectors through a file at a path derived
 * from rsName. writeTopTablesFile overwrites that file with three lines: a timestamp, the
 * topTables text and a second timestamp. readTopTablesFile polls the same path until it finds a
 * record whose timestamps both fall in collectStartTime's period bucket and are earlier than now,
 * or until that bucket ends. Writer and reader meet only through getTopTablesFilePath, so both
 * must pass the same rsName, such as one produced by parseRSName.
 */
package com.huawei.hadoop.fm.reporter;

import com.huawei.hadoop.om.common.utils.EnvUtil;
import com.huawei.hadoop.om.extern.monitor.bean.CollectContext;
import com.huawei.hadoop.om.extern.monitor.table.DataColumn;
import com.huawei.hadoop.om.extern.monitor.table.DataType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportUtils {

    private static final Log LOG = LogFactory.getLog(ReportUtils.class);

    /**
     * Set attribute name and data type of data column.
     */
    public static DataColumn setDataColum(String attributeName, DataType type) {
        // Each call returns a new DataColumn; unlike the four-argument overload, description and
        // unit are not set here.
        DataColumn dataColumn = new DataColumn();
        dataColumn.setName(attributeName);
        dataColumn.setDataType(type);

        return dataColumn;
    }

    /**
     * Set attribute name, data type, description and unit of data column.
     */
    public static DataColumn setDataColum(String attributeName, DataType type, String desc, String unit) {
        DataColumn dataColumn = new DataColumn();
        dataColumn.setName(attributeName);
        dataColumn.setDataType(type);
        dataColumn.setDescription(desc);
        dataColumn.setUnit(unit);

        return dataColumn;
    }

    /**
     * Get operational information collection period.
     */
    public static long getOperationInfoCollectPeriod(CollectContext collectContext) {
        // A null context or property set gives -1, the same value returned for an unparsable
        // period, which readTopTablesFile rejects.
        if (collectContext == null || collectContext.getComponentProperties() == null) {
            LOG.error("Fail to get component properties. ");
            return -1L;
        }
        Properties properties = collectContext.getComponentProperties();

        // readTopTablesFile divides System.currentTimeMillis by this value, so it acts as a period
        // in milliseconds; negative values other than -1 are parsed and returned unchanged.
        String operationInfoCollectPeriodStr = properties.getProperty(
                "reporter.operation.info.collect.period", null);

        // If the property is absent or not numeric, -1 is returned.
        try {
            return Long.parseLong(operationInfoCollectPeriodStr);
        } catch (NumberFormatException e) {
            LOG.error("Fail to parse the collect period of OperationInfo.", e);
            return -1L;
        }
    }

    /**
     * Get the path of topTables file.
     */
    public static String getTopTablesFilePath(String rsName) {

        // get the big data tmp path.
        String topTablesFileParentPath = EnvUtil.getBigdataTmp();
        // Callers get null here, and both file methods pass it on to FileUtils.getFile without
        // checking it.
        if (topTablesFileParentPath == null) {
            LOG.error("Failed to get the parent path of topTables.");
            return null;
        }
        // Example with a temp path "/tmp/bd" and rsName "rs1:16020" on a "/" separator:
        // "/tmp/bd/hbase_monitor_reporter/rs1:16020/topTables"; a null rsName becomes the literal
        // segment "null".
        String topTablesFilePath = topTablesFileParentPath + File.separator
                + "hbase_monitor_reporter" + File.separator + rsName + File.separator
                + "topTables";

        return topTablesFilePath;
    }

    /**
     * Write the file which saves topTables data.
     */
    public static void writeTopTablesFile(String topTables, String rsName) {

        // check the topTables.
        if (topTables == null) {
            LOG.error("Failed to get topTables.");
            return;
        }

        // get file path.
        String topTablesFilePath = ReportUtils.getTopTablesFilePath(rsName);

        // get file.
        try {
            File topTablesFile = FileUtils.getFile(topTablesFilePath);

            // If mkdirs fails, the error is only logged; createNewFile then throws IOException,
            // which the outer catch logs.
            if (!topTablesFile.exists()) {
                // Check if already exist father path.
                // if not create it.
                if (!topTablesFile.getParentFile().exists() && !topTablesFile.getParentFile().mkdirs()) {
                    LOG.error("Failed to create parent dir of topTablesFile.");
                }
                topTablesFile.createNewFile();
            }
            // write topTables to file.
            BufferedWriter writer = null;
            try {

                // FileOutputStream opens without append, so the file is truncated and ends up
                // holding only the latest three-line record.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(topTablesFile), "UTF-8"));

                // The timestamps taken before and after the topTables line let the reader reject a
                // record whose write crossed a period boundary.
                long currentTime = System.currentTimeMillis();

                // write the before writting current time to file.
                writer.write(currentTime + "\n");

                // write topTables to file.
                writer.write(topTables + "\n");

                // write the after writting current time to file.
                currentTime = System.currentTimeMillis();
                writer.write(currentTime + "\n");

                // Flushing before close makes all three lines reach the file before readers can
                // see it as complete.
                writer.flush();

                LOG.debug(currentTime + ":" + "in OperationInfoTableLevelCollector topTablesOps: " + topTables);

            } catch (IOException e) {
                IOException re = new IOException(e);
                LOG.error("Faild to write topTablesFile.", re);
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    IOException re = new IOException(e);
                    LOG.error("Faild to close topTablesFile.", re);
                }
            }
        } catch (NullPointerException |SecurityException| IOException e) {
            IOException re = new IOException(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Faild to write topTablesFile.", re);
        }
    }

    /**
     * Read the file which saves topTables data.
     */
    public static String[] readTopTablesFile(long collectStartTime, long operationInfoCollectPeriod, String rsName) {

        // operationInfoCollectPeriod should not be -1 when readling topTables
        // file.
        if (operationInfoCollectPeriod == -1L) {
            LOG.error("Failed to get the collect Period of OperationInfo.");
            return null;
        }

        // Zero is rejected because the period is used as a divisor in the bucket comparisons
        // below.
        if (operationInfoCollectPeriod == 0L) {
            LOG.error("The collect Period of OperationInfo can not be zero.");
            return null;
        }

        LOG.info("Succeed to get the collect Period of OperationInfo: " + operationInfoCollectPeriod + ".");

        String topTablesFilePath = ReportUtils.getTopTablesFilePath(rsName);

        // The result stays null on timeout, on an invalid period, or when the outer catch handles
        // an exception.
        String[] topTablesOpsLocal = null;
        try {
            File topTablesFile = FileUtils.getFile(topTablesFilePath);

            // It will stop trying to read topTables file if topTables is not
            // get during the collect period of OperationInfo.
            while (true) {

                // Example with period 60000 and collectStartTime 120500: the start bucket is 2, so
                // polling stops once the current time reaches 180000 (bucket 3).
                long currentTime = System.currentTimeMillis();

                // Give up once the collect period has passed.
                if (currentTime / operationInfoCollectPeriod > collectStartTime / operationInfoCollectPeriod) {
                    LOG.error("Timeount");
                    break;
                }

                // While the file is absent, the loop simply polls again until the period ends.
                if (topTablesFile.exists()) {
                    BufferedReader reader = null;

                    // A FileNotFoundException from opening the stream is outside the inner try, so
                    // it reaches the outer catch and ends polling with a null result.
                    reader = new BufferedReader(
                            new InputStreamReader(new FileInputStream(topTablesFile), "UTF-8"));

                    String beforeWriteTimeStr = null;
                    String topTablesStr = null;
                    String afterWriteTimeStr = null;

                    try {
                        beforeWriteTimeStr = reader.readLine();
                        topTablesStr = reader.readLine();
                        afterWriteTimeStr = reader.readLine();

                    } catch (IOException e) {
                        IOException re = new IOException(e);
                        LOG.error("Faild to read topTablesFile.", re);
                    } finally {
                        try {
                            if (reader != null) {
                                reader.close();
                            }
                        } catch (IOException e) {
                            IOException re = new IOException(e);
                            LOG.error("Faild to close topTablesFile.", re);
                        }
                    }

                    // Retry, if data is not ready.
                    if ((beforeWriteTimeStr == null) | (topTablesStr == null) | (afterWriteTimeStr == null)) {
                        LOG.error("topTablesStr is null.");
                        continue;
                    }

                    // Retry, if data is empty.
                    if (topTablesStr.isEmpty() | beforeWriteTimeStr.isEmpty() | afterWriteTimeStr.isEmpty()) {
                        continue;
                    }

                    // whether the data is expired or the data is
                    // generated during this collectPeriod.
                    long beforeWriteTime = Long.parseLong(beforeWriteTimeStr);
                    long afterWriteTime = Long.parseLong(afterWriteTimeStr);
                    currentTime = System.currentTimeMillis();
                    // A record is kept only if both timestamps share one bucket, that bucket is
                    // collectStartTime's, and both are earlier than now; with period 60000 and
                    // start 120500, before 179990 and after 180010 fall in buckets 2 and 3 and are
                    // skipped, while 130000 and 130005 are accepted.
                    if (beforeWriteTime / operationInfoCollectPeriod != afterWriteTime
                            / operationInfoCollectPeriod
                            || afterWriteTime / operationInfoCollectPeriod != collectStartTime
                                / operationInfoCollectPeriod
                            || beforeWriteTime >= currentTime || afterWriteTime >= currentTime) {
                        continue;
                    }

                    // If the topTables is get successfully, return it.
                    Pattern pattern = Pattern.compile("\\[|\\]");
                    Matcher matcher = pattern.matcher(topTablesStr);
                    String result = matcher.replaceAll("");
                    topTablesOpsLocal = result.split(", ");
                    LOG.debug(beforeWriteTimeStr + ":" + "in OperationInfoServiceLevelCollector "
                            + "topTablesOpsLocal: " + Arrays.toString(topTablesOpsLocal));
                    break;
                }
            }
        } catch (NullPointerException | SecurityException|IOException e) {
            IOException re = new IOException(e);
            LOG.error("Faild to read topTablesFile.", re);
        }
        return topTablesOpsLocal;
    }

    /**
     * Parse ServerName for rsName.
     */
    public static String  parseRSName(String serverName) throws IOException {

        // Both null and "" are rejected with an IOException.
        if (StringUtils.isEmpty(serverName)) {
            LOG.error("Server Name is empty.");
            throw new IOException("Server Name is empty.");
        }

        StringBuilder sb = new StringBuilder();
        // The name must split into exactly three comma-separated parts, and "a,b,c" yields "a:b";
        // because split drops trailing empty strings, "a,b," gives two parts and is rejected, as
        // is "a,b,c,d".
        String[] splitStr = serverName.split(",");

        if (splitStr.length != 3) {
            LOG.error("Server Name is invalid: " + serverName);
            throw new IOException("Server Name is invalid: " + serverName);
        }

        return sb.append(splitStr[0])
                 .append(":")
                 .append(splitStr[1])
                 .toString();
    }
}
