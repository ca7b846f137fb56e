/*
 * Runs archive extraction and creation as external shell commands, with subclasses choosing the
 * exact command line. Both public methods follow the same steps: check the arguments, create the
 * target directory if it is missing, ask the subclass for the command, and run it through
 * ShellUtil. On a failed run they delete the target directory and throw OperationFailedException.
 */
package com.huawei.hadoop.om.common.compression;

import com.huawei.hadoop.om.common.exceptions.OperationFailedException;
import com.huawei.hadoop.om.common.utils.FileUtil;
import com.huawei.hadoop.om.common.utils.ValidateUtil;
import com.huawei.hadoop.om.extern.monitor.ShellUtil;
import com.huawei.hadoop.om.extern.monitor.script.ScriptExecutionResult;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BundleHandler. Base class for extracting and compressing bundles.
 */
public abstract class BundleHandler {
  /**
   * Built once at class load from the CONTROLLER_HOME environment variable; a subclass puts it
   * first in a command that must go through the launcher script.
   */
  protected static final String SCRIPT_LANUCHER =
          System.getenv("CONTROLLER_HOME") + "/sbin/scriptLauncher.sh";
  private static final Log LOG = LogFactory.getLog(BundleHandler.class);

  /**
   * Extracts the installation package.
   *
   * @param extractPackage
   * @param extractLocation
   * @throws OperationFailedException
   */
  public void extractFile(File extractPackage, File extractLocation)
          throws OperationFailedException {
    ValidateUtil.checkNull(extractPackage, extractLocation);
    if (!extractLocation.exists()) {
      // A failed mkdirs is only logged; the command still runs, and its own exit code decides
      // success.
      boolean isCreateSuccess = extractLocation.mkdirs();
      if (!isCreateSuccess) {
        LOG.error("Create extractFile failed:" + FileUtil.getCanonicalPath(extractLocation));
      }
    }
    String[] command = getBundleExtractCommand(extractPackage, extractLocation);
    // execute Script
    ScriptExecutionResult result = ShellUtil.executeShellScript(command);
    if (0 != result.getExitCode()) {
      // On a nonzero exit the whole extract directory is removed, including anything it held
      // before this call, so callers should not point it at a directory holding other data.
      deleteFolder(extractLocation);
      throw new OperationFailedException(
              "Extraction of the installation tar has failed. Result:" + result);
    }
  }

  /**
   * Delete folder.
   *
   * @param dirFile extractLocation folder
   */
  private void deleteFolder(File dirFile) {
    LOG.info("Deleting dir : " + FileUtil.getCanonicalPath(dirFile));
    try {
      // Deletion errors are logged and swallowed, so the caller still sees the original extraction
      // or compression failure.
      FileUtils.deleteDirectory(dirFile);
    } catch (IOException e) {
      LOG.error("Failed to delete the Directory : " + FileUtil.getCanonicalPath(dirFile));
    }
  }

  /**
   * Compresses the installation package.
   *
   * @param compressionFiles
   * @param compressionLocation
   * @param compressionPackageName
   * @throws OperationFailedException
   */
  public void compressionFile(File[] compressionFiles, File compressionLocation, String compressionPackageName)
          throws OperationFailedException {
    ValidateUtil.checkNull(compressionFiles, compressionLocation, compressionPackageName);
    if (!compressionLocation.exists()) {
      boolean isCreateSuccess = compressionLocation.mkdirs();
      if (!isCreateSuccess) {
        LOG.error("Create extractFile failed:" + FileUtil.getCanonicalPath(compressionLocation));
      }
    }
    String[] command = getBundleCompressionCommand(compressionFiles, compressionLocation, compressionPackageName);
    // execute Script
    ScriptExecutionResult result = ShellUtil.executeShellScript(command);
    // Succeeds only when a result exists and its exit code is zero; a null result falls through to
    // cleanup and the exception.
    if (null != result && 0 == result.getExitCode()) {
      return;
    }
    // Removes the whole compressionLocation directory, not just the partial archive, so other
    // files in that output folder are lost too.
    deleteFolder(compressionLocation);
    throw new OperationFailedException("Compress of the installation tar has failed. Result:" + result);
  }

  /**
   * Fetch bundle compression command.
   *
   * @param compressionFiles
   * @param compressionLocation
   * @param compressionPackageName
   * @return String[]
   */
  protected abstract String[] getBundleCompressionCommand(File[] compressionFiles, File compressionLocation,
                                                          String compressionPackageName);

  /**
   * Fetch bundle extract command.
   *
   * @param installationPackage
   * @param extractLocation
   * @return String[]
   */
  protected abstract String[] getBundleExtractCommand(File installationPackage, File extractLocation);

}
