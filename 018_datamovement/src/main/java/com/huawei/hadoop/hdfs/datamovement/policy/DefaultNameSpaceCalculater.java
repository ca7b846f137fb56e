/*
 * Picks a source directory and a destination nameservice to balance namespace usage across HDFS
 * nameservices. init parses three numeric thresholds and a comma-separated nameservice list. It
 * then reads the file-and-directory count at the root of each nameservice and orders the
 * nameservices from most to least used. When the most used one reaches the max-used percentage of
 * capacity, its largest top-level directory becomes the source. The least used nameservice becomes
 * the destination only if taking that directory keeps it within the average percentage. The
 * getters return null until init has made a selection.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.google.common.collect.Iterables;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.QuotaUsage;
import org.apache.hadoop.hdfs.DFSUtil;

/**
 * Default implementation of NameSpaceCalculater.
 * It compares the file and directory counts of the configured hdfs nameservices
 * against the configured capacity and percentage thresholds and selects the
 * source path and destination path.
 */
public class DefaultNameSpaceCalculater implements NameSpaceCalculater {

  static final Log LOG = LogFactory.getLog(DefaultNameSpaceCalculater.class);

  /**
   * Stays null unless the most used nameservice crosses its threshold and has at least one
   * top-level directory.
   */
  private Path sourcePath = null;
  /**
   * Set only after a source is chosen and the destination fits the average threshold, so it can be
   * null even when sourcePath is set.
   */
  private Path destinationPath;

  /**
   * Denominator of both percentages; a value of zero makes the divisions in
   * findSourceAndDestination throw ArithmeticException.
   */
  private Long nsMaxCapacity;
  private int  nsMaxUsedPercentage;
  private int  nsAvgUsedPercentage;
  private Configuration conf;
  private String[] hdfsNameServices = null;

  private final String namespaceMaxCapacity = "namespace.max.capacity";

  private final String namespaceMaxUsedPercentage = "namespace.max.used.percentage";

  private final String namespaceAvgUsedPercentage = "namespace.average.used.percentage";

  private final String customHdfsNameServices = "hdfs.nameservices";


  public DefaultNameSpaceCalculater(Configuration conf) {
    this.conf = conf;
  }

  /**
   * Each threshold key must be present and numeric, else IllegalArgumentException; the selection
   * runs at the end, so the getters carry results only after this returns.
   */
  @Override
  public void init(Map<String, String> params) throws IOException {
    try {
      String maxNameSpace = params.get(namespaceMaxCapacity);
      if (maxNameSpace == null) {
        throw new IllegalArgumentException(namespaceMaxCapacity + " is not configured in params");
      }
      nsMaxCapacity = Long.parseLong(maxNameSpace);

      String nsMaxUsedPercent = params.get(namespaceMaxUsedPercentage);
      if (nsMaxUsedPercent == null) {
        throw new IllegalArgumentException(namespaceMaxUsedPercentage +
            " is not configured in params");
      }
      nsMaxUsedPercentage = Integer.parseInt(nsMaxUsedPercent);

      String averageNSpercent = params.get(namespaceAvgUsedPercentage);
      if (averageNSpercent == null) {
        throw new IllegalArgumentException(namespaceAvgUsedPercentage +
            " is not configured in params");
      }
      nsAvgUsedPercentage = Integer.parseInt(averageNSpercent);

    } catch (NumberFormatException e) {
      // Any non-numeric threshold, including the long capacity, ends here with the same message,
      // and the NumberFormatException is not attached as the cause.
      throw new IllegalArgumentException(
          "the params value of NameSpaceBalancer action should be Integer");
    }

    String nameServices = params.get(customHdfsNameServices);
    if (nameServices == null || nameServices.isEmpty()) {
      throw new IllegalArgumentException(
          customHdfsNameServices + " is not configured in params");
    }

    // Spaces around ids are dropped, so "ns1, ns2" yields "ns2". A string of only commas yields an
    // empty array.
    hdfsNameServices = nameServices.trim().split("\\s*,\\s*");

    // I/O errors from any listed nameservice propagate out of init.
    findSourceAndDestination();
  }

  @Override
  public Path getSourcePath() {
    return sourcePath;
  }

  @Override
  public Path getDestinationPath() {
    return destinationPath;
  }

  private void findSourceAndDestination() throws IOException {
    Map<URI, Long> nsFileCount = new HashMap<>();
    URI nsUri = null;
    for (String nsId : hdfsNameServices) {
      // An id with a colon is used as host:port directly in the URI; other ids get a URI built
      // with port -1, meaning no port.
      if (nsId.contains(":")) {
        try {
          nsUri = new URI("hdfs://" + nsId + "/");
        } catch (URISyntaxException e) {
          LOG.info("URI Syntax Exception for nameservice");
          throw new IOException("Invalid nameservice " + nsId, e);
        }
      } else {
        nsUri = DFSUtil.createUri("hdfs", nsId, -1);
      }
      FileSystem filesystem = FileSystem.get(nsUri, conf);
      // Quota usage of the root gives the total count of files and directories in that
      // nameservice, the usage measure compared below.
      QuotaUsage qofileSystem = filesystem.getQuotaUsage(new Path("/"));
      long fileCount = qofileSystem.getFileAndDirectoryCount();
      nsFileCount.put(nsUri, fileCount);
    }

    if (nsFileCount.isEmpty()) {
      return;
    }

    Map<URI, Long> nsWithFileCount = getShortedNameSpaceBasedOnFileCount(nsFileCount);

    // The map keeps descending order, so the first entry is the most used and the last the least
    // used; with a single nameservice both are the same entry.
    Entry<URI, Long> highUsedNamepace = nsWithFileCount.entrySet().iterator().next();
    Entry<URI, Long> lowUsedNamespace = Iterables.getLast(nsWithFileCount.entrySet());
    // Integer percentage, truncated: with capacity 1000 and 899 entries, 899*100/1000 gives 89, so
    // a threshold of 90 is not reached.
    int maxNameSpacefilePercent = (int) (highUsedNamepace.getValue() * 100 / nsMaxCapacity);
    if (maxNameSpacefilePercent >= nsMaxUsedPercentage) {
      // the most used namespace reached the configured threshold:
      // list the directories under its root
      FileSystem fs = FileSystem.get(highUsedNamepace.getKey(), conf);
      // Only direct children of the root are candidates; plain files there are ignored.
      FileStatus[] files = fs.listStatus(new Path("/"));
      List<Path> fileDirectories = new ArrayList<>();
      for (FileStatus file : files) {
        if (file.isDirectory()) {
          fileDirectories.add(file.getPath());
        }
      }

      Map<Path, Long> dirFileCount = new HashMap<>();
      updateDirFileCount(fs, fileDirectories, dirFileCount);
      Entry<Path, Long> maxEntryKey = null;
      for (Entry<Path, Long> entry : dirFileCount.entrySet()) {
        // The strict comparison keeps the first of equal counts, and HashMap iteration order
        // decides which entry that is.
        if (maxEntryKey == null || (entry.getValue().compareTo(maxEntryKey.getValue())) > 0) {
          maxEntryKey = entry;
        }
      }
      if (maxEntryKey == null) {
        return; // no sub directory available
      }
      sourcePath = maxEntryKey.getKey();
      // If the least used namespace's count plus the selected directory's count
      // stays within the average threshold, select that namespace as destination.
      int nsAvegDestPercent =
          (int) ((lowUsedNamespace.getValue() + maxEntryKey.getValue()) * 100 / nsMaxCapacity);
      // Example: capacity 1000, least used 200 and directory 300 give (200+300)*100/1000 = 50, so
      // an average threshold of 50 or more sets the destination.
      if (nsAvegDestPercent <= nsAvgUsedPercentage) {
        destinationPath = new Path(lowUsedNamespace.getKey());
      }

    }
  }

  /**
   * Records each directory's count of files and directories from its quota usage; an IOException
   * on any directory stops the loop and propagates.
   */
  private void updateDirFileCount(FileSystem fs, List<Path> fileDirectories,
      Map<Path, Long> dirFileCount) throws IOException {
    QuotaUsage qo;
    long fileCount;
    for (Path fileDir : fileDirectories) {
      qo = fs.getQuotaUsage(fileDir);
      fileCount = qo.getFileAndDirectoryCount();
      dirFileCount.put(fileDir, fileCount);
    }
  }

  /**
   * Sorts the entries by count, highest first, and rebuilds a LinkedHashMap so iteration follows
   * that order.
   */
  private Map<URI, Long> getShortedNameSpaceBasedOnFileCount(
      Map<URI, Long> nameServiceFileCount) {
    List<Entry<URI, Long>> list = new LinkedList<>(nameServiceFileCount.entrySet());
    Collections.sort(list, LIST_COMPARATOR);
    Map<URI, Long> nsWithFileCount = new LinkedHashMap<>();
    for (Entry<URI, Long> entry : list) {
      nsWithFileCount.put(entry.getKey(), entry.getValue());
    }
    return nsWithFileCount;
  }

  /**
   * Compares the second value against the first, which yields descending order of counts.
   */
  private static final Comparator<Entry<URI, Long>>  LIST_COMPARATOR = new Comparator<Entry<URI, Long>>() {
    @Override
    public int compare(Entry<URI, Long> entry1, Entry<URI, Long> entry2) {
      return entry2.getValue().compareTo(entry1.getValue());
    }
  };



}
