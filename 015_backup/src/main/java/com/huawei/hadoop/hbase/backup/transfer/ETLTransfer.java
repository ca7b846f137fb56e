/*
 * Sends a finished backup directory elsewhere by running an external ETL script. initialize stores
 * the Configuration, and transfer reads the script path, output root and job name from it, fills
 * the placeholders of an options template, runs the command and treats exit code 0 as success.
 * Calling transfer before initialize returns false.
 */
package com.huawei.hadoop.hbase.backup.transfer;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * ETL实现backup数据传输
 */
public class ETLTransfer implements Transfer {

  private final Log LOG = LogFactory.getLog(this.getClass().getName());

  //ETL脚本路径
  private static final String HBASE_BACKUPANDTRANSFER_ETL_SCRIPT = "hbase.backupandtransfer.etl.script";

  //ETL运行参数
  private static final String HBASE_BACKUPANDTRANSFER_ETL_OPTIONS = "hbase.backupandtransfer.etl.options";

  /**
   * Template used when the options key is unset; its three uppercase tokens are placeholders, and
   * a custom template without them is passed through unchanged.
   */
  private static final String HBASE_BACKUPANDTRANSFER_ETL_DEFAULT_OPTIONS = " -n JOB_NAME -u y "
      + "--jobType export --connectorType sftp --outputPath SFTP_OUTPUT_PATH --frameworkType hdfs "
      + "--inputDirectory HDFS_INPUT_PATH ";

  //传输后的传送到的文件路径
  private static final String HBASE_BACKUPANDTRANSFER_ETL_OUTPUT = "hbase.backupandtransfer.etl.output";

  //任务名称
  private static final String HBASE_BACKUPANDTRANSFER_JOB_NAME = "hbase.backupandtransfer.etl.jobname";

  /**
   * replaceFirst reads these tokens as regular expressions, which works because they hold only
   * letters and underscores; the substituted values are replacement text, where "$" and "\" have
   * special meaning.
   */
  private static final String JOB_NAME = "JOB_NAME";

  private static final String SFTP_OUTPUT_PATH = "SFTP_OUTPUT_PATH";

  private static final String HDFS_INPUT_PATH = "HDFS_INPUT_PATH";

  private Configuration conf;

  @Override
  public void initialize(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public boolean transfer(String backupPath) {
    LOG.info("Starting transfer.......");
    try {
      if (conf == null) {
        LOG.error("The configuration isn't initialized");
        return false;
      }

      //etl shell 脚本路径
      String script = conf.get(HBASE_BACKUPANDTRANSFER_ETL_SCRIPT);
      //传输后的sftp文件路径
      String output = conf.get(HBASE_BACKUPANDTRANSFER_ETL_OUTPUT);
      //etl job名称
      String jobName = conf.get(HBASE_BACKUPANDTRANSFER_JOB_NAME);

      // All three keys are required; an empty value fails the same way as a missing one.
      if (StringUtils.isEmpty(script) || StringUtils.isEmpty(output) || StringUtils
          .isEmpty(jobName)) {
        LOG.error("The configuration of " + HBASE_BACKUPANDTRANSFER_ETL_SCRIPT + " or "
            + HBASE_BACKUPANDTRANSFER_JOB_NAME + " or " + HBASE_BACKUPANDTRANSFER_ETL_OUTPUT
            + " can't be null");
        return false;
      }

      //构造shell运行参数
      String options = conf.get(HBASE_BACKUPANDTRANSFER_ETL_OPTIONS,
          HBASE_BACKUPANDTRANSFER_ETL_DEFAULT_OPTIONS);
      // The substring keeps the leading slash, so for backupPath "/backup/b1" and output
      // "/sftp/out" the destination becomes "/sftp/out/b1"; a path with no slash makes
      // substring(-1) throw.
      int lastSepIndex = backupPath.lastIndexOf("/");
      String backupDoc = backupPath.substring(lastSepIndex);
      options = options.replaceFirst(HDFS_INPUT_PATH, backupPath).replaceFirst(JOB_NAME, jobName)
          .replaceFirst(SFTP_OUTPUT_PATH, output + backupDoc);

      //运行shell
      int ret = runShell(script + " " + options);
      if (ret == 0) {
        return true;
      } else {
        LOG.error("Run transfer shell [" + script + "] fail,return value is " + ret);
        return false;
      }
    } finally {
      // Runs on every exit, including the early returns.
      LOG.info("End transfer.......");
    }
  }

  /**
   * Returns the command's exit code, or -1 for an empty command, an I/O failure or an
   * interruption; the string is split on whitespace, so a path containing spaces becomes separate
   * arguments.
   */
  private int runShell(String shell) {
    int ret = -1;
    if (StringUtils.isEmpty(shell)) {
      LOG.error("The input shell can't be null");
      return ret;
    }
    try {
      LOG.info("running shell : " + shell);
      // The script's output is not read, so it is discarded rather than left to fill the pipe.
      Process process = new ProcessBuilder(StringUtils.split(shell)).redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      process.waitFor();
      ret = process.exitValue();
      return ret;
    } catch (IOException ioe) {
      LOG.error("While running shell [" + shell + "], occurred an IOException:", ioe);
      return ret;
    } catch (InterruptedException ie) {
      LOG.error("While running shell [" + shell + "], InterruptedException occurred!");
      return ret;
    }
  }
}
