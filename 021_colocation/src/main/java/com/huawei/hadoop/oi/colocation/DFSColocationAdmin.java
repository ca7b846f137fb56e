/*
 * Manages colocation groups kept in ZooKeeper through ZKColocationMetaStore, both as a
 * command-line Tool and as a Java API. run hands argv to runCmd, which picks one of createGroup,
 * deleteGroup, queryGroup, listGroups or help and prints the result; any exception becomes a
 * message on stderr and a return of -1. The DFSClient and the metastore are opened lazily on first
 * need, reused by later calls on the same instance and released by close(). Group creation first
 * looks up live datanodes from the active NameNode, then hands them with the default replication
 * to the metastore. Queries map the stored address strings back to DatanodeInfo objects.
 */
package com.huawei.hadoop.oi.colocation;

import static com.huawei.hadoop.oi.colocation.ColocationConstants.COMMA_SEPARATOR;
import static com.huawei.hadoop.oi.colocation.ColocationConstants.LINE_SPLITTER;
import static com.huawei.hadoop.oi.colocation.ColocationConstants.TAB_SPLITTER;
import static com.huawei.hadoop.oi.colocation.ColocationConstants.VERSION_KEY;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.CommonConfigurationKeys;
import org.apache.hadoop.ha.HAServiceProtocol;
import org.apache.hadoop.ha.HAServiceProtocol.HAServiceState;
import org.apache.hadoop.ha.HAServiceTarget;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.DFSUtilClient;
import org.apache.hadoop.hdfs.HAUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.tools.DFSHAAdmin;
import org.apache.hadoop.hdfs.tools.NNHAServiceTarget;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * DFS Colocation Groups admin to manage the the colocation groups.
 * This includes create/remove/query/list the DA sets for the 
 * locator id.
 */
@InterfaceAudience.Public
public class DFSColocationAdmin extends Configured implements Tool, Closeable {

  private static final Log LOG = LogFactory.getLog(DFSColocationAdmin.class);

  private static final String GROUP_ID = "GroupId";
  private static final String CREATION_TIME = "CreationTime";

  /**
   * Both streams are fixed to the process's stderr and stdout, so command output cannot be
   * redirected per instance.
   */
  private final PrintStream errOut = System.err;
  private final PrintStream out = System.out;
  /*
   * DFSClient to get the Datanode details
   */
  private DFSClient dfsClient;
  /**
   * Stays null until connectZKMetastore runs; every ZooKeeper-backed operation calls that first.
   */
  private ZKColocationMetaStore zkColocMetaStore;
  /**
   * Filled exactly once by the static block below; after that only its snapshot in
   * CURRENT_META_VERSION is read.
   */
  private static final StringBuilder META_DATA = new StringBuilder();

  /**
   * Holds the full header line, version key, tab, version number and newline, not just the bare
   * number in ColocationConstants.
   */
  static final String CURRENT_META_VERSION;
  static {
    META_DATA.append(VERSION_KEY).append(TAB_SPLITTER).append(ColocationConstants.CURRENT_META_VERSION).append(LINE_SPLITTER);
    CURRENT_META_VERSION = META_DATA.toString();
  }

  static {
    // Registers the HDFS default and site resources so that Configuration objects built later in
    // this JVM pick up HDFS settings.
    HdfsConfiguration.init();
  }

  /**
   * Argument synopsis and help text for one command, looked up by command name in USAGE.
   */
  private static class UsageInfo {
    private final String args;
    private final String help;

    UsageInfo(String args, String help) {
      this.args = args;
      this.help = help;
    }
  }

  /**
   * ImmutableMap keeps insertion order, so printUsage lists the commands in exactly this order.
   */
  private static final Map<String, UsageInfo> USAGE = ImmutableMap.<String, UsageInfo> builder()
      .put("-createGroup",
          new UsageInfo("-groupId <groupID> -locatorIds <comma separated locatorIds> or -file <path of the file contains all of locatorIds>",
              "DA sets to create with the given groupID and locatorIds or fileName\n" +
                  ""))
      .put("-deleteGroup", new UsageInfo("<groupId>",
          "Delete the colocation group table"))
      .put("-queryGroup", new UsageInfo("<groupID>",
          "Query the locator-->datanodes table for the group"))
      .put("-listGroups", new UsageInfo("", "Lists all colocation groups"))
      .put("-help", new UsageInfo("<command>", "Displays help on the specified command"))
      .build();

  @Override
  public void close() {
    try {
      // A failure to close the metastore is only logged at debug level, so the DFSClient below is
      // still closed.
      if (zkColocMetaStore != null) {
        zkColocMetaStore.close();
      }
    } catch (IOException e) {
      LOG.debug("Ignore exception when closing the metastore", e);
    }
    // IOUtils.cleanup skips a null client and logs rather than throws on close failure.
    IOUtils.cleanup(LOG, dfsClient);
  }

  public DFSColocationAdmin(Configuration conf) throws IOException {
    // A null conf is stored as is; otherwise the HA security settings are added before it becomes
    // this tool's configuration.
    if (null != conf) {
      conf = DFSHAAdmin.addSecurityConfiguration(conf);
    }
    setConf(conf);
  }
  
  //Have to get connection when required specially the colocation groups are created in zk.
  private void connectZKMetastore() throws IOException {
    if (zkColocMetaStore == null) {
      zkColocMetaStore = new ZKColocationMetaStore(getConf());
    }
  }

  public DFSColocationAdmin() throws IOException {
    this(new HdfsConfiguration());
  }

  @InterfaceAudience.Private
  public int run(String[] argv) throws Exception {
    // HadoopIllegalArgumentException extends IllegalArgumentException, so the validation errors
    // thrown below are reported as "Illegal argument"; no exception escapes run.
    try {
      return runCmd(argv);
    } catch (IllegalArgumentException iae) {
      errOut.println("Illegal argument: " + iae.getLocalizedMessage());
      return -1;
    } catch (Exception e) {
      errOut.println("Operation failed: " + e.getLocalizedMessage());
      LOG.debug("Operation failed", e);
      return -1;
    }
  }

  /**
   * runCmd is where all the main filtering of the command is done and
   * the matching colocation operation is invoked.
   */
  private int runCmd(String[] args) throws IOException {
    // With no arguments the usage goes to stderr and the exit code is -1.
    if (args.length < 1) {
      printUsage(errOut);
      return -1;
    }

    final String cmd = args[0];

    if (!StringUtils.startsWith(cmd, "-")) {
      errOut.println("Bad command '" + cmd + "': expected command starting with '-'");
      printUsage(errOut);
      return -1;
    }
    int exitCode = 0;
    if ("-createGroup".equals(cmd)) {
      // Exactly five arguments are needed, for example "-createGroup -groupId g1 -locatorIds
      // l1,l2". The -groupId pair must come first, because the group is created as soon as
      // -locatorIds or -file is seen. In the reversed order groupId is still null, and validate
      // rejects it.
      if (args.length != 5) {
        errOut.println("Invalid number of arguments for " + cmd);
        return -1;
      }
      String groupId = null;
      Map<String, List<DatanodeInfo>> table = null;
      List<String> locators = null;
      for (int i = 1; i < args.length; i++) {
        if ("-groupId".equals(args[i])) {
          // args[++i] consumes the option's value, so the loop skips it. An option in the last
          // position has no value, and the resulting index error is reported by run as "Operation
          // failed".
          groupId = args[++i];
        } else if ("-locatorIds".equals(args[i])) {
          String locatorStr = args[++i];
          // StringUtils.split treats each character of ", " as a separator and merges adjacent
          // ones, so "l1, l2,l3 l4" gives [l1, l2, l3, l4].
          String[] locatorsArray = StringUtils.split(locatorStr, COMMA_SEPARATOR);
          locators = Arrays.asList(locatorsArray);
          table = createColocationGroup(groupId, locators);
        } else if ("-file".equals(args[i])) {
          table = createColocationGroup(groupId, args[++i]);
        } else {
          throw new HadoopIllegalArgumentException("Unwanted arguments");
        }
      }
      out.println("Group '" + groupId + "' created successfully.");
      printLocatorGroup(groupId, table);
    } else if ("-deleteGroup".equals(cmd)) {
      if (args.length != 2) {
        errOut.println("Invalid number of arguments for " + cmd);
        return -1;
      }
      String groupId = args[1];
      deleteColocationGroup(groupId);
    } else if ("-queryGroup".equals(cmd)) {
      if (args.length != 2) {
        errOut.println("Invalid number of arguments for " + cmd);
        return -1;
      }
      String groupId = args[1];
      Map<String, List<String>> table = getColocationGroupTable(groupId);
      printLocatorGroupTable(groupId, table);
    } else if ("-listGroups".equals(cmd)) {
      if (args.length != 1) {
        errOut.println("Invalid number of arguments for " + cmd);
        return -1;
      }
      Map<String, Long> groups = getAllLocatorGroups();
      printLocatorGroups(groups);
    } else if ("-help".equals(cmd)) {
      // With more than two arguments, -help prints nothing and still returns 0.
      if (args.length == 1) {
        printUsage(out);
      } else if (args.length == 2) {
        String command = args[1];
        printHelp(command);
      }
    } else {
      throw new HadoopIllegalArgumentException("unknown command: " + cmd);
    }

    // Reaching here means success, so the value is always 0; failures return -1 above or throw.
    return exitCode;
  }

  /**
   * creates the colocationgroup details with the locatorIds read from the
   * given file
   * 
   * @throws IOException
   */
  public Map<String, List<DatanodeInfo>> createColocationGroup(String groupId,
      String file) throws IOException {
    // Reads the path from the local file system. Each non-blank line is split on commas and
    // spaces, and the pieces go into a set, so duplicates across lines collapse and their order is
    // lost. For example, lines "a,b" and "b c" give {a, b, c}.
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(file), Charsets.UTF_8));
    Set<String> locators = new HashSet<>(16);
    try {
      String line = reader.readLine();
      while (line != null) {
        if (StringUtils.isNotBlank(line)) {
          locators.addAll(Arrays.asList(StringUtils.split(line,
              COMMA_SEPARATOR)));
        }
        line = reader.readLine();
      }
    } finally {
      reader.close();
    }
    // An empty file, or one with only blank lines, fails here before any NameNode or ZooKeeper
    // call. groupId itself is checked only in the overload called below.
    if (locators.isEmpty()) {
      throw new IOException("can't create group as the file is empty.");
    }
    return createColocationGroup(groupId, new ArrayList<>(locators));
  }

  /**
   * Creates the colocationGroup for the given locators in zookeeper, using
   * the live datanodes reported by the active namenode.
   */
  public Map<String, List<DatanodeInfo>> createColocationGroup(String groupId,
      List<String> locators) throws IOException {
    validate(groupId, "groupId cannot be null or empty to create group");
    if (locators== null || locators.isEmpty()) {
      throw new HadoopIllegalArgumentException(
          "locatorIds cannot be null or empty to create group");
    }

    String err = "No Active Namenode, so failing the colocation group: "
        + groupId + " creation!";
    // Covers HA name services only; it throws if HA is configured and no NameNode answered as
    // active.
    DatanodeInfo[] datanodes = getDatanodes(err,
        HdfsConstants.DatanodeReportType.LIVE);
    // For non-HA setups the result is null or empty, so each internal name service URI is asked
    // directly. Every pass replaces datanodes, so with several URIs the report from the last one
    // is kept.
    if (datanodes == null || datanodes.length <= 0) {
      // It may be single NN.
      Collection<URI> connectNNClient = connectNNClient();
      for (URI nameNodeUri : connectNNClient) {
        datanodes = getDatanodeInfo(nameNodeUri,
            HdfsConstants.DatanodeReportType.LIVE);
      }
    }

    connectDFSClient();
    // The default replication comes from the client configuration and is passed on to the
    // metastore together with the datanodes.
    short defaultReplication = this.dfsClient.getConf().getDefaultReplication();
    connectZKMetastore();
    // Copying into a HashSet drops duplicate locator ids given on the command line.
    return zkColocMetaStore.createColocationGroup(groupId, new HashSet<>(locators),
        defaultReplication, datanodes);
  }
  @VisibleForTesting
  DatanodeInfo[] getDatanodes(String msg,
      HdfsConstants.DatanodeReportType dntype) throws IOException {
    // activeNN serves as a counter: getDatanodeInfo appends to it each time an active NameNode
    // returns a report.
    DatanodeInfo[] datanodes = null;
    List<HAServiceState> activeNN = new ArrayList<>(1);
    boolean isHa = false;
    Collection<String> nsIds = DFSUtilClient.getNameServiceIds(getConf());
    for (String nsId : nsIds) {
      if (HAUtil.isHAEnabled(getConf(), nsId)) {
        isHa = true;
        Collection<String> nnIds = DFSUtilClient.getNameNodeIds(getConf(), nsId);
        datanodes = askDatanodeDetailsToEachNN(nsId, nnIds, activeNN, dntype);
      }
      // Stops at the first name service that yields a non-empty report. A non-HA name service
      // leaves datanodes as it was.
      if (datanodes != null && datanodes.length > 0) {
        break;
      }
    }

    // Fails only when at least one HA name service exists and no NameNode in any of them answered
    // as active. Without HA, a null result is returned and callers fall back to other lookups.
    if (isHa && activeNN.size() == 0) {
      LOG.error(msg);
      throw new IOException(msg);
    }
    return datanodes;
  }
  
  private DatanodeInfo[] askDatanodeDetailsToEachNN(String nsId,
      Collection<String> nnIds, List<HAServiceState> activeNN,
      HdfsConstants.DatanodeReportType dntype) {
    // NameNodes are tried in configuration order, and the first non-empty report wins. Standbys
    // return an empty array, so the loop moves on past them.
    for (String eachnnId : nnIds) {
      HAServiceTarget haService = new NNHAServiceTarget(getConf(), nsId,
          eachnnId);
      DatanodeInfo[] datanodes = getDatanodeInfo(nsId, haService, activeNN,
          dntype);
      if (datanodes != null && datanodes.length > 0) {
        return datanodes;
      }
    }
    // An empty array rather than null tells getDatanodes that this name service had no usable
    // report.
    return new DatanodeInfo[0];
  }

  private DatanodeInfo[] getDatanodeInfo(String nsId, HAServiceTarget haService,
      List<HAServiceState> activeNN, HdfsConstants.DatanodeReportType dntype) {
    DatanodeInfo[] dns = null;
    try {
      // The HA status check uses the failover-controller CLI check timeout, so an unreachable
      // NameNode fails after that timeout instead of the default RPC wait.
      int rpcTimeoutForChecks = getConf().getInt(
          CommonConfigurationKeys.HA_FC_CLI_CHECK_TIMEOUT_KEY,
          CommonConfigurationKeys.HA_FC_CLI_CHECK_TIMEOUT_DEFAULT);

      HAServiceProtocol proxy = haService.getProxy(getConf(),
          rpcTimeoutForChecks);
      // A non-active NameNode gives an empty array and does not add to activeNN.
      if (HAServiceState.ACTIVE != proxy.getServiceStatus().getState()) {
        return new DatanodeInfo[0];
      }
      URI nameNodeUri = new URI(HdfsConstants.HDFS_URI_SCHEME + "://" + nsId);
      dns = getDatanodeInfo(nameNodeUri, dntype);
      // The active marker is added only after the report call succeeds. If it throws, the marker
      // is skipped and null is returned.
      activeNN.add(HAServiceState.ACTIVE);
    } catch (URISyntaxException e) {
      LOG.error("Exception when finding the active NN, nameserviceId :" + nsId,
          e);
    } catch (IOException e) {
      // Errors are logged and swallowed, so one unreachable NameNode does not stop the search over
      // the others.
      String msg = "Unable to get service state for " + haService;
      LOG.error(msg + ": " + e.getLocalizedMessage());
    }
    return dns;
  }

  private DatanodeInfo[] getDatanodeInfo(URI nameNodeUri,
      HdfsConstants.DatanodeReportType dntype) throws IOException {
    // A fresh ClientProtocol proxy is made for each report and stopped in finally, even when the
    // report call throws.
    ClientProtocol client = NameNodeProxies.createProxy(getConf(),
        nameNodeUri, ClientProtocol.class).getProxy();
    try {
      return client.getDatanodeReport(dntype);
    } finally {
      RPC.stopProxy(client);
    }
  }

  /**
   * Deletes the colocation related details in zookeeper for the given groupId.
   * 
   * @param groupId
   * @throws IOException
   */
  public void deleteColocationGroup(String groupId) throws IOException {
    // Blank ids are rejected before any ZooKeeper connection is opened.
    validate(groupId, "groupId cannot be null or empty to delete ColocationGroup");
    connectZKMetastore();
    zkColocMetaStore.deleteColocationGroup(groupId);
  }

  /**
   * Gets the list of existing locator groups.
   * 
   * @return the map of group id and its creation time.
   * @throws IOException
   */
  @InterfaceAudience.Private
  public Map<String, Long> getAllLocatorGroups() throws IOException {
    // Opens both connections, though only the metastore answers this call.
    connectDFSClient();
    connectZKMetastore();
    return zkColocMetaStore.getAllLocatorGroups();
  }

  public List<String> listColocationGroups() throws IOException {
    // The group ids are ordered by GroupComparator, built from each group's creation time.
    Map<String, Long> groupsWithCreateTime = getAllLocatorGroups();
    return getSortedGroups(groupsWithCreateTime);
  }

  public Map<String, List<String>> getColocationGroupTable(String groupId)
      throws IOException {
    validate(groupId, "groupId cannot be null or empty to query ColocationGroupTable");
    connectDFSClient();
    connectZKMetastore();
    // Returns the raw locator-to-address strings stored in ZooKeeper, without resolving them to
    // datanodes.
    return zkColocMetaStore.getGroupInfo(groupId);
  }

  /**
   * Gets the <locatorId --> List<Datanodes>> by querying locator-->hostnames 
   * details for colocation group in zookeeper and the datanode 
   * details by DFSClient#datanodeReport(DatanodeReportType).
   * 
   * @param groupId
   * @return the map locatorId and respective datanodes.
   * @throws IOException
   */
  public Map<String, List<DatanodeInfo>> queryColocationGroupTable(String groupId)
      throws IOException {
    validate(groupId, "groupId cannot be null or empty to query ColocationGroupTable");

    connectDFSClient();
    connectZKMetastore();
    // Uses the ALL report type, so stored addresses of dead or decommissioned nodes can still be
    // resolved. Addresses that match no datanode are left out of the locator's list.
    DatanodeInfo[] allDns = dfsClient
        .datanodeReport(HdfsConstants.DatanodeReportType.ALL);
    Map<String, List<String>> groupInfo = zkColocMetaStore.getGroupInfo(groupId);
    Map<String, List<DatanodeInfo>> locatorVsDns = new HashMap<>(groupInfo.size());
    for (Entry<String, List<String>> entrySet : groupInfo.entrySet()) {
      List<String> locatorDnSet = entrySet.getValue();
      List<DatanodeInfo> datanodes = getDatanodes(allDns, locatorDnSet);
      locatorVsDns.put(entrySet.getKey(), datanodes);
    }
    return locatorVsDns;
  }

  /**
   * Gets the list of nodes for the respective locator from the zookeeper for
   * the group.
   * 
   * @param groupId
   * @param locatorId
   * @return the list of nodes
   * @throws IOException
   */
  public List<DatanodeInfo> getNodesForLocator(String groupId, String locatorId)
      throws IOException {
    validate(groupId, "groupId cannot be null or empty to get group details");
    validate(locatorId, "locatorId cannot be null or empty to get group details");
    connectDFSClient();
    String err = "No Active Namenode, so failed to get the nodes for the colocation group: "
        + groupId + " locator: " + locatorId;
    // Tries the HA path first. For a non-HA cluster, a null or empty result falls back to the
    // default DFSClient's report.
    DatanodeInfo[] allDns = getDatanodes(err,
        HdfsConstants.DatanodeReportType.ALL);
    if (allDns == null || allDns.length <= 0) {
      allDns = dfsClient.datanodeReport(HdfsConstants.DatanodeReportType.ALL);
    }
    connectZKMetastore();
    List<String> locatorDnSet = zkColocMetaStore.getNodesForLocator(groupId,
        locatorId);
    return getDatanodes(allDns, locatorDnSet);
  }

  private void validate(String groupId, String msg) {
    // Blank means null, empty or whitespace only; the parameter name notwithstanding, locator ids
    // are checked here too.
    if (StringUtils.isBlank(groupId)) {
      throw new HadoopIllegalArgumentException(msg);
    }
  }

  @VisibleForTesting
  List<DatanodeInfo> getDatanodes(DatanodeInfo[] allDns,
      List<String> locatorDnSet) {
    // For each stored address, takes the first datanode whose host:port transfer address matches
    // it, ignoring case. Addresses with no match are skipped, and the output order follows
    // locatorDnSet. For example, "DN1:9866" matches a node reporting "dn1:9866".
    List<DatanodeInfo> locatorVsDn = new ArrayList<>(10);
    for (String lDn : locatorDnSet) {
      for (DatanodeInfo datanodeInfo : allDns) {
        if (datanodeInfo.getXferAddrWithHostname().equalsIgnoreCase(lDn)) {
          locatorVsDn.add(datanodeInfo);
          break;
        }
      }
    }
    return locatorVsDn;
  }

  private void connectDFSClient() throws IOException {
    if (dfsClient == null) {
      // Connects to the NameNode of the configured default file system; later calls reuse the same
      // client.
      dfsClient = new DFSClient(DFSUtilClient.getNNAddress(getConf()), getConf());
    }
  }
  
  private Collection<URI> connectNNClient() {
    // Returns the RPC URIs of the name services this cluster serves.
    return DFSUtil.getInternalNsRpcUris(getConf());
  }

  public DFSClient getDfsClient() {
    // Null until an operation that calls connectDFSClient has run on this instance.
    return dfsClient;
  }

  @VisibleForTesting
  void printUsage(PrintStream errOut) {
    // Prints the header, one "[cmd args]" line per USAGE entry, a blank line, then Hadoop's
    // generic options.
    errOut.println(getUsageString());
    for (Map.Entry<String, UsageInfo> e : USAGE.entrySet()) {
      String cmd = e.getKey();
      UsageInfo usage = e.getValue();

      errOut.println("    [" + cmd + ' ' + usage.args + ']');
    }
    errOut.println();
    ToolRunner.printGenericCommandUsage(errOut);
  }

  private String getUsageString() {
    return "Usage: ColocationAdmin";
  }

  private ArrayList<String> getSortedGroups(Map<String, Long> groupsWithCreateTime) {
    // Sorts a new list of the keys, leaving the given map untouched.
    ArrayList<String> groups = new ArrayList<>(groupsWithCreateTime.keySet());
    Comparator<String> c = new GroupComparator(groupsWithCreateTime);
    Collections.sort(groups, c);
    return groups;
  }

  @VisibleForTesting
  void printLocatorGroup(String groupId,
      Map<String, List<DatanodeInfo>> group) {
    Set<Entry<String, List<DatanodeInfo>>> entrySet = group.entrySet();
    // An empty map prints the "doesn't exists" message instead of a header.
    if (entrySet.size() == 0) {
      out.println("DA table for group '" + groupId + "' doesn't exists!");
      return;
    }
    String msg = getDAOutputMessage(groupId);
    out.println(msg);
    // One line per locator, such as "l1-->dn1:9866, dn2:9866", with no trailing separator. Lines
    // follow the map's own iteration order.
    for (Entry<String, List<DatanodeInfo>> entry : entrySet) {
      StringBuilder sb = new StringBuilder();
      sb.append(entry.getKey());
      sb.append("-->");
      Iterator<DatanodeInfo> nodeIterator = entry.getValue().iterator();
      while (nodeIterator.hasNext()) {
        DatanodeInfo datanodeInfo = nodeIterator.next();
        sb.append(datanodeInfo.getXferAddrWithHostname());
        if (nodeIterator.hasNext()) {
          sb.append(COMMA_SEPARATOR);
        }
      }
      out.println(sb.toString());
    }
  }

  @VisibleForTesting
  void printLocatorGroupTable(String groupId,
      Map<String, List<String>> group) {
    Set<Entry<String, List<String>>> entrySet = group.entrySet();
    // Same layout as printLocatorGroup, but the stored address strings are printed as they are,
    // without looking up datanodes.
    if (entrySet.size() == 0) {
      out.println("DA table for group '" + groupId + "' doesn't exists!");
      return;
    }
    String msg = getDAOutputMessage(groupId);
    out.println(msg);
    for (Entry<String, List<String>> entry : entrySet) {
      StringBuilder sb = new StringBuilder();
      sb.append(entry.getKey());
      sb.append("-->");
      Iterator<String> nodeIterator = entry.getValue().iterator();
      while (nodeIterator.hasNext()) {
        String datanodeInfo = nodeIterator.next();
        sb.append(datanodeInfo);
        if (nodeIterator.hasNext()) {
          sb.append(COMMA_SEPARATOR);
        }
      }
      out.println(sb.toString());
    }
  }

  private String getDAOutputMessage(String groupId) {
    StringBuilder msg = new StringBuilder();
    msg.append("Following are the DA table details for group '");
    msg.append(groupId);
    msg.append("'");
    msg.append(LINE_SPLITTER);
    msg.append("-----------------------------------------------------------");
    msg.append(LINE_SPLITTER);
    msg.append("LocatorId-->DataNodes");
    msg.append(LINE_SPLITTER);
    msg.append("-----------------------------------------------------------");
    // No trailing newline is added, since the caller prints this with println.
    return msg.toString();
  }

  @VisibleForTesting
  void printLocatorGroups(Map<String, Long> groups) {
    // The column width is the longest group name, but never less than the 7 characters of
    // "GroupId".
    int maxGroupNameLen = GROUP_ID.length();
    for (String key : groups.keySet()) {
      maxGroupNameLen = Math.max(maxGroupNameLen, key.length());
    }

    // Print the groups in columns, group names right justified to the
    // longest name
    StringBuilder fmt = new StringBuilder();
    // For names "g1" and "colocGroup1" the width is 11 and the format is "%11s %s", so the ids are
    // right-justified in that column.
    fmt.append("%" + maxGroupNameLen + "s ");
    fmt.append("%s");
    String lineFormat = fmt.toString();

    // Creation times are epoch milliseconds and are shown in the JVM's default time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    out.println("Colocation Groups are as follows : ");
    out.println(String.format(lineFormat, GROUP_ID, CREATION_TIME));
    out.println(String.format(lineFormat, "--------", "-------------"));
    ArrayList<String> sortedGroups = getSortedGroups(groups);
    for (String groupName : sortedGroups) {
      Long value = groups.get(groupName);
      String createTime = dateFormat.format(new Date(value.longValue()));

      out.println(String.format(lineFormat, groupName, createTime));
    }
  }

  @VisibleForTesting
  void printHelp(String command) {
    UsageInfo usageInfo = USAGE.get(command);
    // An unknown command name throws, which run reports as "Illegal argument".
    if (usageInfo == null) {
      throw new HadoopIllegalArgumentException("Unknown command help requested : " + command);
    }
    out.println(usageInfo.help);
    out.println(getUsageString() + ' ' + command + ' ' + usageInfo.args);
  }

  /**
   * Runs the colocation admin tool; exits the JVM unless the system
   * property skip.exit is true.
   * @param args Command line arguments
   * @throws Exception in case of errors
   */
  @InterfaceAudience.Private
  public static void main(String[] args) throws Exception {
    // The default constructor builds a new HdfsConfiguration.
    DFSColocationAdmin admin = new DFSColocationAdmin();
    int res;
    try {
      // ToolRunner first applies generic options such as -D to the configuration, then calls run.
      // The finally block releases connections even if that throws.
      res = ToolRunner.run(admin, args);
    } finally {
      admin.close();
    }
    // Setting the system property skip.exit to "true" lets a caller in the same JVM get control
    // back instead of the process exiting.
    String skipExit = System.getProperty("skip.exit", "false");
    if (StringUtils.equalsIgnoreCase(skipExit, "true")) {
      return;
    }
    System.exit(res);
  }
}
