/*
 * Version subtype whose accepted format is a V-R-C numbered string with an optional SPC or SPH
 * suffix of three digits; it also offers a static format check.
 */
package com.huawei.hadoop.om.common.patch;

import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClusterVersion extends Version{
  private static final Pattern VERSION_PATTERN = Pattern
      .compile("(.*[V]([0-9]{1,3})[R]([0-9]{1,3})[C]([0-9]{1,3}))(SP[CH]([0-9]{3})){0,1}$");
  private static final int VERSION_MAX_LEN = 128;
  public ClusterVersion(String version){
    super(version);
  }
  @Override
  public Pattern getVersionPattern() {
    return VERSION_PATTERN;
  }
  /**
   * Returns false for strings longer than 128 characters or strings the pattern does not match.
   * For example, "V100R002C30" and "V100R002C30SPC200" pass, while "V100R002" fails.
   */
  public static boolean checkFormat(String version) {
    ValidateUtil.checkNull(new String[]{version});
    if(version.length() > VERSION_MAX_LEN){
      return false;
    }
    Matcher matcher = VERSION_PATTERN.matcher(version);
    if (matcher.find()) {
      return true;
    }else{
      return false;
    }
  }
}
