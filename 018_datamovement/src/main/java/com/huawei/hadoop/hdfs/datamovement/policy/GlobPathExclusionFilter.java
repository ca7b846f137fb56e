package com.huawei.hadoop.hdfs.datamovement.policy;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.fs.GlobPattern;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Rejects the paths that match one of the exclude glob patterns. The path is matched without its
 * scheme and authority; with no pattern every path is accepted.
 */
public class GlobPathExclusionFilter implements PathFilter {
  private final Map<String, GlobPattern> patterns = new LinkedHashMap<String, GlobPattern>();

  public void addPattern(GlobPattern pattern, String patternText) {
    patterns.put(patternText, pattern);
  }

  @Override
  public boolean accept(Path path) {
    String name = Path.getPathWithoutSchemeAndAuthority(path).toString();
    for (GlobPattern pattern : patterns.values()) {
      if (pattern.matches(name)) {
        return false;
      }
    }
    return true;
  }
}
