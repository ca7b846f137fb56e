/*
 * Builds the tar command lines that BundleHandler runs for gzip-compressed tar archives, sending
 * each one through the launcher script named by SCRIPT_LANUCHER.
 */
package com.huawei.hadoop.om.common.compression;

import com.huawei.hadoop.om.common.patch.PatchPackageUtil;
import com.huawei.hadoop.om.common.utils.FileUtil;
import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * TarHandler. provided tar compress capability.
 */
public class TarHandler extends BundleHandler {

  /**
   * Fetch bundle command.
   *
   * @param installationPackage
   * @param extractLocation
   * @return String[]
   */
  protected String[] getBundleExtractCommand(File installationPackage, File extractLocation) {
    ValidateUtil.checkNull(installationPackage, extractLocation);
    // For example, package /tmp/p.tar.gz and location /opt/x give [launcher, tar, -pxzf,
    // "/tmp/p.tar.gz" with literal quotes, -C, /opt/x]; tar then extracts, gunzips, keeps
    // permissions and reads the named file.
    return new String[]{SCRIPT_LANUCHER, "tar", "-pxzf",
                        "\"" + FileUtil.getCanonicalPath(installationPackage)
                                + "\"", "-C",
                        FileUtil.getCanonicalPath(extractLocation)};
  }

  /**
   * get tar compression command
   *
   * @param compressionFiles
   * @param compressionLocation
   * @param compressionPackageName
   * @return String[]
   */
  @Override
  protected String[] getBundleCompressionCommand(File[] compressionFiles, File compressionLocation,
                                                 String compressionPackageName) {
    ValidateUtil.checkNull(compressionFiles, compressionLocation, compressionPackageName);
    List<String> compressionScript = new ArrayList<>();

    compressionScript.add(SCRIPT_LANUCHER);
    // The change to PatchPackageUtil.ROOT_PATH travels as its own argument before tar and ends in
    // a semicolon.
    compressionScript.add("cd " + PatchPackageUtil.ROOT_PATH + ";");
    compressionScript.add("tar");
    compressionScript.add("-zcf");
    // The archive path is location, separator, then name, e.g. /opt/out and p.tar.gz give
    // /opt/out/p.tar.gz; each input file follows as a canonical path.
    compressionScript.add(
            FileUtil.getCanonicalPath(compressionLocation) + File.separator + compressionPackageName);
    for (File compressionFile : compressionFiles) {
      compressionScript.add(FileUtil.getCanonicalPath(compressionFile));
    }

    return compressionScript.toArray(new String[0]);
  }
}
