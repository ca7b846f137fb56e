package com.huawei.hadoop.oi.colocation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileSystemLinkResolver;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.UnresolvedLinkException;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSUtilClient;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;
import org.apache.hadoop.util.Progressable;

/**
 * This is data co-location DFS client implementation. To create the data
 * co-located files, this APIs can be used. </p>
 * 
 * This client extends the {@link DistributedFileSystem} and adds data
 * co-location APIs.
 * 
 */
@InterfaceAudience.Public
public class DFSColocationClient extends DistributedFileSystem {
  /**
   * Stays null until initialize runs; every colocation call and close check it first and fail with
   * an IOException while it is null.
   */
  private ZKColocationMetaStore zkColocMetaStore;

  public DFSColocationClient() {
  }

  public DFSColocationClient(InetSocketAddress namenode, Configuration conf)
      throws IOException {
    // Goes through initialize so the metastore is created the same way as for a client built by
    // FileSystem.
    this.initialize(DFSUtilClient.getNNUri(namenode), conf);
  }

  @Override
  public void initialize(URI uri, Configuration conf) throws IOException {
    // If the parent initialization throws, the metastore is never created and later calls fail
    // validation.
    super.initialize(uri, conf);

    this.zkColocMetaStore = new ZKColocationMetaStore(conf);
  }

  /**
   * Create a file and provisioning the location of the file with colocation
   * info.
   * 
   * @param f
   *          the path of the file to be created
   * @param overwrite
   *          whether to overwrite the existing file
   * @param groupId
   *          - Locator group id
   * @param locatorId
   *          - the locator ID to which the file should be colocated
   * @return the output stream
   * @throws IOException
   */
  public FSDataOutputStream create(Path f, boolean overwrite, String groupId,
      String locatorId) throws IOException {
    // The buffer size falls back to 4096 when io.file.buffer.size is unset. No progress callback
    // is passed.
    return create(f, FsPermission.getDefault(), overwrite, getConf().getInt(
        "io.file.buffer.size", 4096), getDefaultReplication(),
        getDefaultBlockSize(), null, groupId, locatorId);
  }

  /**
   * Create a file colocated with the given locator.
   * 
   * @param f
   *          the path of the file to be created
   * @param permission
   *          set the permission
   * @param cflags
   *          Creation flag
   * @param bufferSize
   *          buffer size
   * @param replication
   *          replication factor
   * @param blockSize
   *          block size
   * @param progress
   *          runtime progress
   * @param checksumOpt
   *          checksum configuration
   * @param groupId
   *          - Locator group id
   * @param locatorId
   *          - the locator ID to which the file should be colocated
   * @return the output stream
   * @throws IOException
   */
  public FSDataOutputStream create(final Path f, final FsPermission permission,
      final EnumSet<CreateFlag> cflags, final int bufferSize,
      final short replication, final long blockSize,
      final Progressable progress, final Options.ChecksumOpt checksumOpt,
      String groupId, final String locatorId) throws IOException {
    // Checked before the write-op counter is touched, so an uninitialised client records no write.
    validateZkColocMetaStore();
    statistics.incrementWriteOps(1);
    Path absF = fixRelativePart(f);
    // The group must be settled before the favored nodes can be looked up, because those nodes are
    // keyed by both group and locator.
    String grpId = validateGroupLocator(groupId, locatorId);

    FSDataOutputStream resolve = null;
    try {
      // Resolve the favored nodes for the locator
      InetSocketAddress[] createColocatedFile = createColocatedFile(grpId,
          locatorId, absF, cflags);
      FileSystemLinkResolver<FSDataOutputStream> doublelinkerLogic = getFileSystemLinkResolver(
          permission, cflags, bufferSize, replication, blockSize, progress,
          checksumOpt, locatorId, grpId, createColocatedFile);
      // Create the file
      resolve = doublelinkerLogic.resolve(this, absF);

    } catch (Exception e) {
      // Every failure, IOException included, comes back as the cause of a new IOException.
      throw new IOException(e);
    }
    return resolve;
  }

  @InterfaceAudience.Private
  FileSystemLinkResolver<FSDataOutputStream> getFileSystemLinkResolver(
      final FsPermission permission, final EnumSet<CreateFlag> cflags,
      final int bufferSize, final short replication, final long blockSize,
      final Progressable progress, final Options.ChecksumOpt checksumOpt,
      final String locatorId, final String grpId,
      final InetSocketAddress[] createColocatedFile) {
    // doCall creates the file on this cluster. next handles a path whose symlink resolves
    // elsewhere by calling create again with the already resolved group, so a null group is not
    // looked up twice.
    FileSystemLinkResolver<FSDataOutputStream> doublelinkerLogic = new FileSystemLinkResolver<FSDataOutputStream>() {
      @Override
      public FSDataOutputStream doCall(final Path p) throws IOException,
          UnresolvedLinkException {
        // Parent directories are created. The favored nodes are only a placement hint for the new
        // blocks.
        return new HdfsDataOutputStream(getClient().create(p.toUri().getPath(),
            permission, cflags, true, replication, blockSize, progress,
            bufferSize, checksumOpt, createColocatedFile), statistics);
      }

      @Override
      public FSDataOutputStream next(final FileSystem fs, final Path p)
          throws IOException {
        return DFSColocationClient.this.create(p, permission, cflags,
            bufferSize, replication, blockSize, progress, checksumOpt, grpId,
            locatorId);
      }
    };
    return doublelinkerLogic;
  }

  /**
   * create file with {@link FsPermission}
   * 
   * @param f
   *          the path of the file to be created
   * @param permission
   *          set the permission
   * @param overwrite
   *          whether to overwrite if the file already exists
   * @param bufferSize
   *          buffer size
   * @param replication
   *          replication factor
   * @param blockSize
   *          block size
   * @param progress
   *          runtime progress
   * @param groupId
   *          - Locator group id
   * @param locatorId
   *          - the locator ID to which the file should be colocated
   * @return the output stream
   * @throws IOException
   */
  public FSDataOutputStream create(Path f, FsPermission permission,
      boolean overwrite, int bufferSize, short replication, long blockSize,
      Progressable progress, String groupId, String locatorId)
      throws IOException {
    validateZkColocMetaStore();

    // Without overwrite, only CREATE is set, so an existing file makes the create fail.
    return this
        .create(f, permission, overwrite ? EnumSet.of(CreateFlag.CREATE,
            CreateFlag.OVERWRITE) : EnumSet.of(CreateFlag.CREATE), bufferSize,
            replication, blockSize, progress, null, groupId, locatorId);
  }

  @Override
  public void close() throws IOException {
    validateZkColocMetaStore();
    // A metastore close failure is only logged, so super.close still runs.
    closeMetastore(false);

    super.close();
  }

  /**
   * Each entry is expected as host:port, for example "dn1:50010" gives host dn1 and port 50010.
   * Entries that do not split into exactly two parts are skipped, and their slots stay null at the
   * end of the array. A non-numeric port throws NumberFormatException.
   */
  private InetSocketAddress[] createColocatedFile(String groupId,
      String locatorId, Path absF, EnumSet<CreateFlag> cflags)
      throws IOException {
    List<String> nodesForLocator = zkColocMetaStore.getNodesForLocator(groupId,
        locatorId);
    InetSocketAddress[] favoredNodes = new InetSocketAddress[nodesForLocator
        .size()];
    String[] split;
    int count = 0;
    for (String each : nodesForLocator) {
      split = StringUtils.split(each, ':');
      if (split.length == 2) {
        favoredNodes[count++] = new InetSocketAddress(split[0],
            Integer.parseInt(split[1]));
      }
    }
    return favoredNodes;
  }

  /**
   * Both ids null is rejected. A given group id is returned as is without checks. A null group id
   * picks the newest group, and the locator must belong to it.
   */
  private String validateGroupLocator(String groupId, String locatorId)
      throws IOException {
    String locatorGroupId = groupId;
    List<String> allLocatorGroups = new ArrayList<String>(16);
    if (groupId == null && locatorId == null) {
      throw new IOException("Locator id can not be null");
    }

    if (groupId == null) {
      Map<String, Long> allGroups = zkColocMetaStore.getAllLocatorGroups();
      allLocatorGroups = getSortedGroups(allGroups);
    }

    if (groupId == null && allLocatorGroups.isEmpty()) {
      throw new IOException("Can not proceed with empty groups created");
    } else {
      if (locatorGroupId == null) {
        // The groups are sorted by ascending creation time, so the last one is the most recently
        // created.
        locatorGroupId = allLocatorGroups.get(allLocatorGroups.size() - 1);
        String errmsg = "Trying to create file with locator id: " + locatorId
            + " and with null group id. But locator info not pre populated by admin";
        if (locatorGroupId == null) {
          throw new IOException(errmsg);
        }

        List<String> groupLocator = zkColocMetaStore
            .getGroupLocator(locatorGroupId);
        if (!groupLocator.contains(locatorId)) {
          throw new IOException(errmsg);
        }
      }
    }
    return locatorGroupId;
  }

  /**
   * Orders group names from oldest to newest creation time.
   */
  private ArrayList<String> getSortedGroups(Map<String, Long> groupsWithCreateTime) {
    ArrayList<String> groups = new ArrayList<String>(
        groupsWithCreateTime.keySet());
    Comparator<String> comparator = new GroupComparator(groupsWithCreateTime);
    Collections.sort(groups, comparator);
    return groups;
  }

  /**
   * Only closes when success is false. Errors are logged, not rethrown.
   */
  private void closeMetastore(boolean success) {
    try {
      if (!success) {
        zkColocMetaStore.close();
      }
    } catch (IOException e) {
      LOG.error("Failed to close the zk metastore", e);
    }
  }

  private void validateZkColocMetaStore() throws IOException {
    if (this.zkColocMetaStore == null) {
      throw new IOException("DFSColocation client is not initialised, "
          + "please initialize it before use!");
    }
  }

}
