package com.huawei.hadoop.hdfs.datamovement.policy;

import java.util.List;

import org.apache.hadoop.fs.PathFilter;

/**
 * The names of one file element of a policy and the filter of its excludes.
 */
class FileInfo {
  private final List<String> fileNames;
  private final GlobPathExclusionFilter excludeFilter;

  FileInfo(List<String> fileNames, GlobPathExclusionFilter excludeFilter) {
    this.fileNames = fileNames;
    this.excludeFilter = excludeFilter;
  }

  List<String> getFileNames() {
    return fileNames;
  }

  PathFilter getExcludeFilter() {
    return excludeFilter;
  }
}
