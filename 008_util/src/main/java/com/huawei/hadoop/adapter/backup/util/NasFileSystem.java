/*
 * Presents a NAS share, or an sftp server, as a Hadoop file system under its own scheme. Each NAS
 * path is mapped onto a path under the local mount point (or left unchanged on sftp), and reads,
 * writes, renames, deletes and listings are forwarded to the underlying file system. initialize
 * must run first: it picks the underlying file system, records the share dir, mount point and URI
 * prefix, and opens the source cluster when a destination root and an hdfs source root are
 * configured. On rename, mkdirs and setTimes the status, checksum and quota of the matching source
 * file are stored in a hidden sidecar beside the target and cached. Status, checksum, ACL, xattr
 * and quota queries prefer that stored meta, and listings hide the sidecars.
 */
package com.huawei.hadoop.adapter.backup.util;

import com.huawei.hadoop.adapter.backup.util.adapter.AdapterUtils;
import com.huawei.hadoop.adapter.backup.util.adapter.CopyListingFileStatusOld;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.QuotaUsage;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclStatus;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.fs.sftp.SFTPFileSystem;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NasFileSystem: Mapper from NAS file to local file
 *
 *   shareDir: dir in NAS system
 *   mountDir: local mounted dir
 *
 *  For file
 *   nas: /shareDir/file1
 *       => local: file:/mountDir/file1
 *  In sftp mode the NAS path is used unchanged on the sftp file system.
 *
 *  NAS meta info of a file (status, checksum, quota, acl entries, xattrs)
 *  is taken from the source hdfs file and kept beside it in ".file.nas-meta".
 */
public class NasFileSystem extends FileSystem {
  private static final Logger LOG = LoggerFactory.getLogger(NasFileSystem.class);

  public static final String NAS_SCHEME = "backupnas";

  public static final String HDFS_SCHEME = "hdfs";

  public static final String LOCAL_PATH_PREFIX = "file:";

  public static final String FILE_META_SUFFIX = ".nas-meta";

  public static final String FILE_CRC_SUFFIX = ".crc";

  public static final int MAX_FILE_META_NUM = 50;

  /**
   * create, mkdirs and makeParentDirs always pass these modes instead of the caller's permission;
   * the derived configurations set the umask to 0000, so the modes are not narrowed by it.
   */
  private static final FsPermission FILE_PERMISSION = new FsPermission((short)0666);

  private static final FsPermission DIR_PERMISSION = new FsPermission((short)0777);

  /**
   * Returned by getAclStatus when a path has no sidecar; DEFAULT_XATTRS plays the same role for
   * getXAttrs.
   */
  private static final AclStatus DEFAULT_ACLS = new AclStatus.Builder().build();

  private static final Map<String, byte[]> DEFAULT_XATTRS = Collections.emptyMap();

  /**
   * One raw local file system shared by every instance in NAS mode, built lazily in initializeNas;
   * volatile so the double-checked locking there publishes a fully built object.
   */
  private static volatile FileSystem staticLocalFS = null;

  // local FileSystem or sftp FileSystem.
  private FileSystem localFS = null;

  // Source hdfs cluster, used to retrieve the source file meta info.
  private FileSystem hdfsFS = null;

  /**
   * NAS: shareDir: in NAS system;
   *      mountDir: local mounted dir;
   * localFS path: file:/mountDir/...
   * NAS and sftp path: /shareDir/...
   */
  private String nasShareDir = null; // maybe null
  private String nasMountPoint = null; // maybe null
  /**
   * Scheme and authority from getNasPrefix, prepended to NAS paths by transferLocal2Nas and
   * getWorkingDirectory.
   */
  private String nasPathPrefix;
  private URI nameURI;
  /**
   * Stays false until setWorkingDirectory runs, so getWorkingDirectory reports the share dir root
   * before that.
   */
  private boolean isSetWorkDir = false;

  /**
   * Set only when exactly one hdfs source root is configured; with several, srcRootPath is null
   * and srcRootPathMap is filled instead.
   */
  private String srcRootPath = null;
  private Map<String, String> srcRootPathMap = null;
  /**
   * NAS path under the share dir that mirrors the source roots; when it is not configured hdfsFS
   * stays null and no meta is ever copied.
   */
  private String dstRootPath;

  private boolean isSftp;

  /**
   * Cache of NAS meta info, the map size is limited.
   */
  private Map<Path, NasFileMeta> nasFileMetaMap = new BoundedLinkedHashMap<Path, NasFileMeta>(MAX_FILE_META_NUM);


  // Get NAS file system Scheme
  public static String getNasPrefix(NasConfig nasConfig) {
    int nasConfigId = nasConfig.hashCode();
    if(nasConfigId >= 0) {
      return NAS_SCHEME + "://nas-" + nasConfigId + "-p";
    } else {
      return NAS_SCHEME + "://nas" + nasConfigId + "-n";
    }
  }

  public static Path getMetaFile(Path file){
    // Example: /mnt/nas/d/file1 gives /mnt/nas/d/.file1.nas-meta, a hidden sidecar in the same
    // directory.
    return new Path(file.getParent(), "." + file.getName() + FILE_META_SUFFIX);
  }

  public static boolean isMetaFile(Path file) {
    String fileName = file.getName();
    // Matches hidden names ending in ".nas-meta" or ".crc"; listStatus uses this to leave them out
    // of listings.
    return fileName.startsWith(".") && (fileName.endsWith(FILE_META_SUFFIX) || fileName.endsWith(FILE_CRC_SUFFIX));
  }

  public String getScheme() {
    return NAS_SCHEME;
  }

  private void mountNas(NasConfig nasConfig) throws IOException {
    this.nasShareDir = nasConfig.getShareDir();
    this.nasMountPoint = nasConfig.getMountPoint();
    this.nasPathPrefix = getNasPrefix(nasConfig);
    // The trailing slash makes the URI name the share root rather than just the authority.
    this.nameURI = URI.create(nasPathPrefix + "/");
    // mount nas.
    BackupUtil.mountProc(nasConfig);
  }

  private void setSrcDst(Configuration conf) throws IOException {
    this.dstRootPath = conf.get("fs.nas.dst.root.dir", null);
    if (this.dstRootPath == null) {
      return;
    }
    // check in case dstRootPath is not the part of NAS
    this.dstRootPath = BackupUtil.fixPathString(this.dstRootPath);

    // The share dir plus '/' must be a prefix, so /share/dst passes while /share itself or
    // /shareX/dst is rejected.
    if (!StringUtils.startsWith(this.dstRootPath, this.nasShareDir + '/')) {
      throw new IllegalArgumentException("Wrong conf value: " + "fs.nas.dst.root.dir" + "(" +
        this.dstRootPath + " is not in share dir " + this.nasShareDir + ")");
    }
    String[] srcRootPaths = conf.getTrimmedStrings("fs.nas.src.root.dir");
    // No source root, or a blank first entry, leaves hdfsFS null and so disables meta copying.
    if (srcRootPaths == null || srcRootPaths.length == 0 || StringUtils.isBlank(srcRootPaths[0])) {
      return;
    }

    this.srcRootPath = srcRootPaths[0];
    URI srcRootURI = new Path(this.srcRootPath).toUri();
    // Only the first entry's scheme decides; if it is not hdfs, no source file system is opened.
    if (!StringUtils.equals(srcRootURI.getScheme(), HDFS_SCHEME)) {
      return;
    }

    if (srcRootPaths.length > 1) {
      this.srcRootPath = null;
      this.srcRootPathMap = new HashMap<String, String>(srcRootPaths.length);
      for (String srcRootPath : srcRootPaths) {
        Path srcPath = new Path(srcRootPath);
        this.srcRootPathMap.put(srcPath.getName(), srcPath.getParent().toString());
      }
    }

    // The configuration is copied so the caller's defaultFS is left alone; the authority of the
    // first entry is used for every source root.
    Configuration newConf = new Configuration(conf);
    // point the default FS at the source cluster.
    newConf.set("fs.defaultFS", srcRootURI.getScheme() + "://" + srcRootURI.getAuthority());
    this.hdfsFS = FileSystem.get(newConf);
  }

  private void initializeNas(Configuration conf) throws IOException{
    // Double-checked locking: the first check skips the lock once the shared instance exists, and
    // the second check stops two threads that both passed the first from building it twice.
    if (staticLocalFS == null) {
      synchronized (NasFileSystem.class) {
        if (staticLocalFS == null) {
          Configuration newConf = new Configuration(conf);
          newConf.set("fs.permissions.umask-mode", "0000");
          // Raw local file system with caching disabled, so FileSystem.get builds a fresh instance
          // that honours the umask set here and writes no checksum side files.
          newConf.set("fs.file.impl", RawLocalFileSystem.class.getName());
          newConf.setBoolean("fs.file.impl.disable.cache", true);
          // local FileSystem API
          staticLocalFS = FileSystem.get(URI.create("file:///"), newConf);
        }
      }
    }
    this.localFS = staticLocalFS;
  }


  private void initializeSftp(Configuration conf, NasConfig nasConfig) throws IOException{

    Configuration newConf = new Configuration(conf);
    newConf.set("fs.permissions.umask-mode", "0000");
    newConf.set("fs.sftp.host", nasConfig.getServerIp());
    newConf.set("fs.sftp.host.port", nasConfig.getServerPort());
    // Hadoop's sftp file system reads the user and password from keys built from the host and
    // user, e.g. "fs.sftp.password.<host>.<user>".
    newConf.set("fs.sftp.user." + nasConfig.getServerIp(), nasConfig.getUser());
    newConf.set("fs.sftp.password." + nasConfig.getServerIp() + '.' + nasConfig.getUser(),
      BackupUtil.decrptProc(nasConfig));
    // sftp FileSystem API
    this.localFS = new SFTPFileSystem();
    // Each sftp-mode instance owns its own sftp file system, which is why close releases it only
    // in this mode.
    this.localFS.initialize(URI.create("sftp://" + nasConfig.getServerIp() + ":" +
      nasConfig.getServerPort() + "/"), newConf);
  }

  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    NasConfig nasConfig = BackupUtil.getNasConfig(conf);
    this.isSftp = nasConfig.isSftp();

    // localFS has to exist before mountNas and setSrcDst; every path method forwards to it.
    if (this.isSftp) {
      initializeSftp(conf, nasConfig);
    } else {
      // NAS mode.
      initializeNas(conf);
    }

    // mountNas must run before setSrcDst, which checks the destination root against nasShareDir.
    mountNas(nasConfig);
    setSrcDst(conf);
  }

  public URI getUri() {
    return this.nameURI;
  }

  /**
   * /shareDir/../file -> .../mountDir/../file
   * path must be absolute.
   * @param nasPath nas path /shareDir/../file
   * @return local path prefix file:/mountDir/../file
   */
  private Path transferNas2Local(Path nasPath) throws IOException {
    // Only the path part is used; the NAS scheme and authority are dropped.
    String nasPathStr = nasPath.toUri().getPath();
    if (this.isSftp) {
      return new Path(nasPathStr);
    }

    // Example with share /share and mount /mnt/nas: /share/d/f becomes file:/mnt/nas/d/f, while
    // /shareX/f throws here. Because of the prefix check, replaceOnce always replaces the leading
    // share dir.
    if (!StringUtils.equals(nasPathStr, nasShareDir) &&
      !StringUtils.startsWith(nasPathStr, nasShareDir + '/')) {
      throw new IOException(nasPath.toString() +
        " is not in the NAS with share dir " + nasShareDir);
    }

    String localPathStr = StringUtils.replaceOnce(nasPathStr, nasShareDir, nasMountPoint);
    return new Path("file:" + localPathStr);
  }

  /**
   * .../mountDir/../file -> /shareDir/../file
   * path must be absolute.
   * @param localPath local path file:/mountDir/../file
   * @return  nas path /shareDir/../file
   * @throws IOException
   */
  private Path transferLocal2Nas(Path localPath) throws IOException {
    String localPathStr = localPath.toUri().getPath();
    // In sftp mode any path is accepted, because NAS and sftp paths are the same.
    if (!this.isSftp && !StringUtils.equals(localPathStr, nasMountPoint) &&
      !StringUtils.startsWith(localPathStr, nasMountPoint + '/')) {
      throw new IOException(localPath +
        " is not in the NAS with mount dir " + nasMountPoint);
    }

    String nasPathStr = this.isSftp ? localPathStr : StringUtils.replaceOnce(localPathStr, nasMountPoint, nasShareDir);
    return new Path(nasPathPrefix + nasPathStr); // do not add '/'
  }

  /**
   * create all parent dirs of a local file.
   * @param path local file path.
   * @throws IOException
   */
  private void makeParentDirs(Path path) throws IOException {
    // Walks upward until it reaches the mount point or a directory that already exists, stacking
    // every missing ancestor.
    Path ppath = path;
    Stack<Path> ppaths = new Stack<Path>();
    while (true) {
      ppath = ppath.getParent();
      if (StringUtils.equals(ppath.toString(), nasMountPoint) ||
        this.localFS.exists(ppath)) {
        break;
      }
      ppaths.push(ppath);
    }

    // Popping the stack creates the ancestors top down; e.g. for /mnt/nas/a/b/f with only
    // /mnt/nas/a present, just /mnt/nas/a/b is made.
    while (!ppaths.empty()) {
      ppath = ppaths.pop();
      this.localFS.mkdirs(ppath, DIR_PERMISSION);
    }
  }

  @Override
  public FSDataInputStream open(Path path, int bufferSize) throws IOException {
    return this.localFS.open(transferNas2Local(path), bufferSize);
  }

  // del prefix: dstRootPath, add prefix: srcRootPath
  // @nasPathStr: path string without backupnas://
  private String getHdfsFilePath(String nasPathStr) {
    if (this.srcRootPath != null) {
      return StringUtils.replaceOnce(nasPathStr, this.dstRootPath, this.srcRootPath);
    }
    String pathWithoutRoot = StringUtils.removeStart(nasPathStr, this.dstRootPath);
    String[] pathWithoutRootSplit = StringUtils.split(pathWithoutRoot, '/');
    // Null when the path is the destination root itself or its first component matches no
    // configured root; callers then skip writing meta.
    if (pathWithoutRootSplit == null || pathWithoutRootSplit.length == 0) {
      return null;
    }
    String pathName = pathWithoutRootSplit[0];
    String srcPath = this.srcRootPathMap.get(pathName);
    if (srcPath == null) {
      return null;
    }
    return srcPath + pathWithoutRoot;
  }

  // write meta info to NAS.
  private void writeMetaInfo(Path path, NasFileMeta fileMeta) throws IOException {
    LOG.debug("========= writeMetaInfo: {}", fileMeta);
    if (fileMeta == null) return;
    Path localPath = transferNas2Local(path);
    Path metaFile = getMetaFile(localPath);
    FSDataOutputStream out = null;
    try {
      // Replaces any earlier sidecar for the same file.
      out = FileSystem.create(localFS, metaFile, FILE_PERMISSION);
      fileMeta.write(out);
    } finally {
      IOUtils.closeQuietly(out);
    }
    // The cache is updated only after the sidecar has been written and closed without error.
    nasFileMetaMap.put(path, fileMeta);
  }

  // write meta info of the matching source hdfs file to NAS.
  private void writeMetaInfo(Path path) throws IOException {
    // Without a source cluster there is no meta to copy, so these operations only touch the
    // underlying file system.
    if (this.hdfsFS == null) {
      return;
    }
    String nasPathStr = BackupUtil.fixPathString(path.toString());
    String hdfsPathStr = getHdfsFilePath(nasPathStr);
    if (hdfsPathStr == null) {
      return;
    }
    LOG.debug("======= getHdfsFilePath: {} -> {}", nasPathStr, hdfsPathStr);
    Path hdfsPath = new Path(hdfsPathStr);

    CopyListingFileStatusOld fileStatus = null;
    try {
      FileStatus status = this.hdfsFS.getFileStatus(hdfsPath);
      fileStatus = AdapterUtils.toCopyListingFileStatus(this.hdfsFS, AdapterUtils.toFileStatusOld(status),
        true, true, true);
    } catch (FileNotFoundException e) {
      LOG.warn("File({}) does not exist.", hdfsPath);
    }
    // A missing source file leaves no sidecar, so status queries fall back to the local status.
    if (fileStatus == null) {
      return; // path may malform, do not create it locally.
    }

    FileChecksum fileChecksum = null;
    // The checksum is fetched only for files and the quota only for directories; the other stays
    // null in the stored meta.
    if (fileStatus.isFile()) {
      fileChecksum = this.hdfsFS.getFileChecksum(hdfsPath);
    }

    QuotaUsage fileQuota = null;
    if (fileStatus.isDirectory()) {
      fileQuota = this.hdfsFS.getQuotaUsage(hdfsPath);
    }

    NasFileMeta fileMeta = new NasFileMeta(fileStatus, fileChecksum, fileQuota);
    writeMetaInfo(path, fileMeta);
  }

  // get NAS meta info from the local matching file.
  private NasFileMeta readMetaInfo(Path path) throws IOException {
    // Cache hits skip the underlying file system; entries are dropped only by delete or replaced
    // by writeMetaInfo.
    NasFileMeta fileMeta = nasFileMetaMap.get(path);
    if (fileMeta != null) return fileMeta;

    Path localPath = transferNas2Local(path);
    Path metaFile = getMetaFile(localPath);

    // Null means no stored meta, and callers fall back to local data or defaults.
    if (!this.localFS.exists(metaFile)) {
      return null;
    }

    fileMeta = new NasFileMeta();
    FSDataInputStream in = null;
    try {
      in = this.localFS.open(metaFile);
      fileMeta.readFields(in);
    } finally{
      IOUtils.closeQuietly(in);
    }

    LOG.debug("========= readMetaInfo2: {}", fileMeta);
    nasFileMetaMap.put(path, fileMeta);
    return fileMeta;
  }

  /**
   * create: make it and its parent dirs local.
   */
  @Override
  public FSDataOutputStream create(Path path, FsPermission permission, boolean overwrite, int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
    LOG.debug("==create: {}", path);
    Path localPath = transferNas2Local(path);
    makeParentDirs(localPath);
    // Parents are made first, and no meta is written here; the file's meta is written when it is
    // renamed into place or has its times set.
    return this.localFS.create(localPath, FILE_PERMISSION, overwrite, bufferSize, replication, blockSize, progress);
  }

  @Override
  public FSDataOutputStream append(Path path, int bufferSize, Progressable progress) throws IOException {
    LOG.debug("==append: {}", path);
    // Appending changes only the local content; any stored meta is kept as it was.
    return this.localFS.append(transferNas2Local(path), bufferSize, progress);
  }

  /**
   * rename: write meta info of dst, then rename locally.
   */
  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    LOG.debug("==rename: {} -> {}", src, dst);
    // The source hdfs path is derived from the target name, so meta is looked up for dst and
    // written beside it before the local rename makes the file appear there.
    writeMetaInfo(dst);
    Path localSrc = transferNas2Local(src);
    Path localDst = transferNas2Local(dst);
    return this.localFS.rename(localSrc, localDst);
  }

  @Override
  public boolean delete(Path path, boolean b) throws IOException {
    LOG.debug("==delete: {}", path);
    Path localPath = transferNas2Local(path);
    // The sidecar goes first, with its result ignored, and the cache entry is dropped so stale
    // meta is not served. The return value reports only the deletion of the file itself.
    Path metaFile = getMetaFile(localPath);
    this.localFS.delete(metaFile, b);
    this.nasFileMetaMap.remove(path);
    return this.localFS.delete(localPath, b);
  }

  private FileStatus getFileStatus(Path nasFile, FileStatus localStatus) throws IOException {
    FileStatus fileStatus;
    // map localStatus to nasStatus
    NasFileMeta fileMeta = readMetaInfo(nasFile);
    if (fileMeta == null) {
      fileStatus = AdapterUtils.replacePathOfFileStatus(localStatus, nasFile);
    } else {
      fileStatus = fileMeta.getFileStatus(nasFile);
    }
    return fileStatus;
  }

  @Override
  public FileStatus getFileStatus(Path path) throws IOException {
    Path localPath = transferNas2Local(path);
    FileStatus status = this.localFS.getFileStatus(localPath);
    return getFileStatus(path, status);
  }

  @Override
  public FileStatus[] listStatus(Path path) throws IOException {
    Path localPath = transferNas2Local(path);
    FileStatus[] fileStatuses = this.localFS.listStatus(localPath);
    // Null or empty results pass through unchanged.
    if (fileStatuses == null || fileStatuses.length == 0) {
      return fileStatuses;
    }
    List<FileStatus> newFileStatuses = new ArrayList<FileStatus>(fileStatuses.length);
    for (FileStatus fileStatus : fileStatuses) {
      Path localFile = fileStatus.getPath();
      // Sidecars are hidden, and each remaining entry is reported under its NAS path with stored
      // meta where present.
      if (!isMetaFile(localFile)) {
        Path nasFile = transferLocal2Nas(localFile);
        newFileStatuses.add(getFileStatus(nasFile, fileStatus));
      }
    }
    LOG.debug("====listStatus {} : {}.", path, newFileStatuses);
    return newFileStatuses.toArray(new FileStatus[0]);
  }

  @Override
  public Path getWorkingDirectory() {
    // Until a working directory is set this is the share dir under the NAS prefix; a failed
    // mapping later also falls back to it.
    Path nasPath = new Path(nasPathPrefix + nasShareDir);
    if (this.isSetWorkDir) {
      try {
        nasPath = transferLocal2Nas(this.localFS.getWorkingDirectory());
      } catch (IOException e) {
        LOG.info("Failed to get working directory: ", e);
      }
    }
    return nasPath;
  }

  @Override
  public void setWorkingDirectory(Path path) {
    LOG.debug("==setWorkingDirectory: {}", path);
    // If the path is outside the share dir, the error is logged and this prefix path is used
    // instead.
    Path localPath = new Path(nasPathPrefix + '/');
    try {
      localPath = transferNas2Local(path);
    } catch (IOException e) {
      LOG.error("Error: ", e);
    }
    this.isSetWorkDir = true;
    this.localFS.setWorkingDirectory(localPath);
  }

  /**
   * mkdir: create its parent dirs if not, and write its meta info.
   */
  @Override
  public boolean mkdirs(Path path, FsPermission fsPermission) throws IOException {
    LOG.debug("==mkdirs: {}", path);
    Path localPath = transferNas2Local(path);
    makeParentDirs(localPath);
    // Parents exist before the sidecar is written into the parent dir, and the meta is written
    // before the directory itself is created.
    writeMetaInfo(path);
    return this.localFS.mkdirs(localPath, DIR_PERMISSION);
  }

  @Override
  public Token<?>[] addDelegationTokens(String renewer, Credentials credentials) throws IOException {
    return null;
  }

  /**
   * getFileChecksum(): checksum from NAS meta info, or the default one if there is none.
   */
  @Override
  public FileChecksum getFileChecksum(Path path, long length) throws IOException {
    NasFileMeta fileMeta = readMetaInfo(path);
    if (fileMeta == null) {
      // Without stored meta the base FileSystem default is used, which returns null.
      return super.getFileChecksum(path, length);
    } else {
      return fileMeta.getFileChecksum();
    }
  }

  /**
   * write file meta info watcher point.
   */
  @Override
  public void setTimes(Path path, long mtime, long atime) throws IOException {
    // No times are set on the underlying file; the call only refreshes the stored meta from the
    // source file.
    writeMetaInfo(path);
  }

  @Override
  public void setAcl(Path path, List<AclEntry> aclSpec) throws IOException {
    // ignored
  }

  @Override
  public void removeAcl(Path path) {
    // ignored
  }

  @Override
  public AclStatus getAclStatus(Path path) throws IOException {
    NasFileMeta fileMeta;
    try{
      fileMeta = readMetaInfo(path);
    } catch (IOException e) {
      // The root is never under the share dir, so in NAS mode mapping it throws; for the root that
      // failure yields null instead of an error.
      if (path.isRoot()) {
        return null;
      }
      throw e;
    }
    
    if (fileMeta == null) {
      return DEFAULT_ACLS;
    }
    FileStatus fileStatus = fileMeta.getFileStatus(path);
    // Owner, group and permission come from the stored source status, and the entries come from
    // the stored meta.
    AclStatus.Builder builder = new AclStatus.Builder()
      .owner(fileStatus.getOwner())
      .group(fileStatus.getGroup())
      .setPermission(fileStatus.getPermission())
      .addEntries(fileMeta.getPureAclEntries());
    return builder.build();
  }

  @Override
  public void setXAttr(Path path, String name, byte[] value) throws IOException {
    // ignored
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path) throws IOException {
    NasFileMeta fileMeta;
    try{
      fileMeta = readMetaInfo(path);
    } catch (IOException e) {
      // Same root handling as getAclStatus; other failures propagate.
      if (path.isRoot()) {
        return null;
      }
      throw e;
    }

    if (fileMeta == null) {
      return DEFAULT_XATTRS;
    }
    return fileMeta.getXAttrs();
  }

  @Override
  public void setQuota(Path src, long namespaceQuota, long storagespaceQuota) {
    // ignored
  }

  @Override
  public void setQuotaByStorageType(Path src, StorageType type, long quota)
    throws IOException {
    // ignored
  }


  @Override
  public QuotaUsage getQuotaUsage(Path path) throws IOException {
    NasFileMeta fileMeta;
    try{
      fileMeta = readMetaInfo(path);
    } catch (IOException e) {
      // For the root a mapping failure yields NasFileMeta.DEFAULT_QUOTA.
      if (path.isRoot()) {
        return NasFileMeta.DEFAULT_QUOTA;
      }
      throw e;
    }
    if (fileMeta == null) {
      // no meta info, compute it from the local content.
      return  getContentSummary(path);
    }
    return fileMeta.getQuotaUsage();
  }

  public void close() throws IOException {
    super.close();
    // The shared local instance is never closed here, since other instances use it; only the
    // per-instance sftp file system is.
    if (this.isSftp) {
      this.localFS.close();
    }
  }
}
