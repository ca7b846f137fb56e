/*
 * Builds unzip and zip command lines for BundleHandler; unlike TarHandler's commands, these start
 * with the program itself rather than the launcher script.
 */
package com.huawei.hadoop.om.common.compression;

import com.huawei.hadoop.om.common.utils.FileUtil;
import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ZipHandler. provided zip compress capability.
 */
public class ZipHandler extends BundleHandler {

  /**
   * Fetch bundle command.
   *
   * @param installationPackage
   * @param extractLocation
   * @return String[]
   */
  protected String[] getBundleExtractCommand(File installationPackage, File extractLocation) {
    ValidateUtil.checkNull(installationPackage, extractLocation);
    // For package /tmp/p.zip and location /opt/x the command is [unzip, /tmp/p.zip, -d, /opt/x],
    // which extracts into that directory; no quotes are added around the path here.
    return new String[]{"unzip",
                        FileUtil
                                .getCanonicalPath(installationPackage), "-d",
                        FileUtil.getCanonicalPath(extractLocation)};
  }

  @Override protected String[] getBundleCompressionCommand(File[] compressionFiles, File compressionLocation,
                                                           String compressionPackageName) {
    ValidateUtil.checkNull(compressionFiles, compressionLocation, compressionPackageName);
    // Like unzip, zip runs directly. -r takes directories whole, -q keeps the output short.
    List<String> compressionScript = new ArrayList<>();
    compressionScript.add("zip");
    compressionScript.add("-rq");
    // The target archive path is location plus name, e.g. /opt/out and p.zip give /opt/out/p.zip;
    // input files are appended after it as canonical paths in array order.
    compressionScript.add(FileUtil.getCanonicalPath(compressionLocation) + File.separator + compressionPackageName);
    for (File compressionFile : compressionFiles) {
      compressionScript.add(FileUtil.getCanonicalPath(compressionFile));
    }
    return compressionScript.toArray(new String[0]);
  }
}
