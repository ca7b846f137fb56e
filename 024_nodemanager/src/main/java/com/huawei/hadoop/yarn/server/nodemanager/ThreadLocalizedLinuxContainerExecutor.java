/*
 * Runs resource localization inside the NodeManager process by handing it to a new
 * DefaultContainerExecutor, while every other operation keeps the inherited Linux executor
 * behaviour; start and end are logged with wall-clock times.
 */
package com.huawei.hadoop.yarn.server.nodemanager;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Time;
import org.apache.hadoop.yarn.server.nodemanager.DefaultContainerExecutor;
import org.apache.hadoop.yarn.server.nodemanager.LinuxContainerExecutor;
import org.apache.hadoop.yarn.server.nodemanager.executor.LocalizerStartContext;

public class ThreadLocalizedLinuxContainerExecutor extends LinuxContainerExecutor {
  /**
   * Logs under LinuxContainerExecutor's logger name, so these messages share that class's log
   * category.
   */
  private static final Log LOG = LogFactory.getLog(LinuxContainerExecutor.class);

  @Override
  public void startLocalizer(LocalizerStartContext ctx)
          throws IOException, InterruptedException {
    LOG.info("ThreadLocalizedLinuxContainerExecutor is running, start time is " + Time.now());
    // Localize in-process through a DefaultContainerExecutor instead of launching the native container-executor
    DefaultContainerExecutor defaultContainerExecutor = new DefaultContainerExecutor();
    // Gives the delegate this executor's configuration so both work from the same settings.
    defaultContainerExecutor.setConf(getConf());
    // Runs synchronously; an exception skips the end log.
    defaultContainerExecutor.startLocalizer(ctx);
    LOG.info("ThreadLocalizedLinuxContainerExecutor has end, end time is " + Time.now());
  }
}
