/*
 * Runs a standalone HTTP service built on Jetty and Jersey. main parses the command line into a
 * configuration and constructs the controller. run() then logs in under Kerberos when security is
 * on, builds a Jersey application from this package, creates the server with its thread pool and
 * connector (plain or TLS), adds the filters, and starts the server and the HotSpotHandler. main
 * then blocks in join(). The configuration is held in a static field that every constructor
 * overwrites. The server field is read under the instance lock. run() must come before join(),
 * stop(), getPort() and getHost(), which all throw IllegalStateException while server is null.
 */
package com.huawei.hadoop.hbase.metric;

import com.huawei.hadoop.hbase.metric.handle.HotSpotHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import javax.servlet.DispatcherType;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.http.HttpServerUtil;
import org.apache.hadoop.hbase.http.SecurityHeadersFilter;
import org.apache.hadoop.hbase.log.HBaseMarkers;
import org.apache.hadoop.hbase.security.UserProvider;
import org.apache.hadoop.hbase.util.DNS;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.util.ReflectionUtils;
import org.apache.hadoop.hbase.util.ServerCommandLine;
import org.apache.hadoop.hbase.util.Strings;
import org.apache.hadoop.hbase.util.VersionInfo;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.authentication.server.AuthenticationFilter;
import org.apache.hbase.thirdparty.com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.apache.hbase.thirdparty.com.google.common.base.Preconditions;
import org.apache.hbase.thirdparty.org.apache.commons.cli.CommandLine;
import org.apache.hbase.thirdparty.org.apache.commons.cli.HelpFormatter;
import org.apache.hbase.thirdparty.org.apache.commons.cli.Options;
import org.apache.hbase.thirdparty.org.apache.commons.cli.ParseException;
import org.apache.hbase.thirdparty.org.apache.commons.cli.PosixParser;
import org.apache.hbase.thirdparty.org.eclipse.jetty.http.HttpVersion;
import org.apache.hbase.thirdparty.org.eclipse.jetty.server.ConnectionFactory;
import org.apache.hbase.thirdparty.org.eclipse.jetty.server.HttpConfiguration;
import org.apache.hbase.thirdparty.org.eclipse.jetty.server.HttpConnectionFactory;
import org.apache.hbase.thirdparty.org.eclipse.jetty.server.SecureRequestCustomizer;
import org.apache.hbase.thirdparty.org.eclipse.jetty.server.Server;
import org.apache.hbase.thirdparty.org.eclipse.jetty.server.ServerConnector;
import org.apache.hbase.thirdparty.org.eclipse.jetty.server.SslConnectionFactory;
import org.apache.hbase.thirdparty.org.eclipse.jetty.servlet.FilterHolder;
import org.apache.hbase.thirdparty.org.eclipse.jetty.servlet.ServletContextHandler;
import org.apache.hbase.thirdparty.org.eclipse.jetty.servlet.ServletHolder;
import org.apache.hbase.thirdparty.org.eclipse.jetty.util.ssl.SslContextFactory;
import org.apache.hbase.thirdparty.org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.apache.hbase.thirdparty.org.glassfish.jersey.server.ResourceConfig;
import org.apache.hbase.thirdparty.org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMetricController {

  private static final Logger LOG = LoggerFactory.getLogger(HMetricController.class);
  private static final Logger AUDITLOG =
      LoggerFactory.getLogger("SecurityLogger."+ HMetricController.class.getName());

  /**
   * Applied to both the request and the response header size limits.
   */
  static final int DEFAULT_HTTP_MAX_HEADER_SIZE = 64 * 1024; // 64k
  static final String HTTP_HEADER_CACHE_SIZE = "hbase.metric.controller.http.header.cache.size";
  /**
   * 65534, since Character.MAX_VALUE is 65535.
   */
  static final int DEFAULT_HTTP_HEADER_CACHE_SIZE = Character.MAX_VALUE - 1;

  /**
   * When true, only the keytab login is skipped. The keytab and principal checks and the SPNEGO
   * filter still apply.
   */
  public static final String SKIP_LOGIN_KEY = "hbase.metric.controller.skip.login";
  private static final String PATH_SPEC_ANY = "/*";
  private static final String METRIC_CONTROLLER_HTTP_ALLOW_OPTIONS_METHOD =
      "hbase.metric.controller.http.allow.options.method";
  private static final boolean METRIC_CONTROLLER_HTTP_ALLOW_OPTIONS_METHOD_DEFAULT = true;

  /**
   * Static, so it is shared by every instance and rewritten by each constructor. The static
   * keystore and truststore helpers read it.
   */
  private static Configuration conf = null;

  private final UserProvider userProvider;
  private Server server;
  private MetricServlet servlet;

  public HMetricController(Configuration conf) {
    this.conf = conf;
    this.userProvider = UserProvider.instantiate(conf);
  }

  /**
   * Returns a new Configuration built from the shared one, so changes made by callers do not reach
   * it. Returns null until a controller has been constructed.
   */
  public static Configuration getConf() {
    return conf != null ? HBaseConfiguration.create(conf) : null;
  }

  protected MetricServlet getServlet() {
    return servlet;
  }

  /**
   * Returns the authentication filter, or null, paired with the servlet container class to use.
   * Both stay at their plain defaults unless Hadoop and HBase security are both enabled.
   */
  private Pair<FilterHolder, Class<? extends ServletContainer>> loginServerPrincipal(
      UserProvider userProvider, Configuration conf) throws Exception {
    Class<? extends ServletContainer> containerClass = ServletContainer.class;
    FilterHolder authFilter = null;
    if (userProvider.isHadoopSecurityEnabled() && userProvider.isHBaseSecurityEnabled()) {
      // The local host name is passed to login and to getServerPrincipal, which substitutes it for
      // a _HOST placeholder in the principal.
      String machineName = Strings.domainNamePointerToHostName(DNS.getDefaultHost("default", "default"));
      String keytabFilename = conf.get("hbase.metric.controller.keytab.file");
      // A missing or empty keytab or principal setting fails here with IllegalArgumentException,
      // before any login is attempted.
      Preconditions.checkArgument(keytabFilename != null && !keytabFilename.isEmpty(),
          "hbase.metric.controller.keytab.file should be set if security is enabled");
      String principalConfig = conf.get("hbase.metric.controller.kerberos.principal");
      Preconditions.checkArgument(principalConfig != null && !principalConfig.isEmpty(),
          "hbase.metric.controller.kerberos.principal should be set if security is enabled");
      if (!conf.getBoolean(SKIP_LOGIN_KEY, false)) {
        // login takes the configuration key names, not their values, and reads the keytab and
        // principal from the configuration itself.
        userProvider.login("hbase.metric.controller.keytab.file",
            "hbase.metric.controller.kerberos.principal", machineName);
      }
      containerClass = MetricServletContainer.class;
      // SPNEGO, as MetricClient speaks it, so that the container sees the remote user
      authFilter = new FilterHolder();
      authFilter.setName("AuthenticationFilter");
      authFilter.setClassName(AuthenticationFilter.class.getName());
      authFilter.setInitParameter("type",
          conf.get(MetricControllerConstants.METRIC_CONTROLLER_AUTHENTICATION_TYPE, "kerberos"));
      authFilter.setInitParameter("kerberos.principal", SecurityUtil.getServerPrincipal(
          conf.get(MetricControllerConstants.METRIC_CONTROLLER_AUTHENTICATION_PRINCIPAL), machineName));
      authFilter.setInitParameter("kerberos.keytab", keytabFilename);
    }
    return new Pair<FilterHolder, Class<? extends ServletContainer>>(authFilter, containerClass);
  }

  /**
   * Installs the security headers filter on every path and every dispatcher type. The SSL flag
   * selects which default header parameters are used.
   */
  private void addSecurityHeadersFilter(ServletContextHandler ctxHandler, Configuration conf) {
    FilterHolder holder = new FilterHolder();
    holder.setName("securityheaders");
    holder.setClassName(SecurityHeadersFilter.class.getName());
    boolean isSecure = conf.getBoolean("hbase.metric.controller.ssl.enabled", false);
    holder.setInitParameters(SecurityHeadersFilter.getDefaultParameters(conf, isSecure));
    ctxHandler.addFilter(holder, PATH_SPEC_ANY, EnumSet.allOf(DispatcherType.class));
  }

  /**
   * Order matters. The servlet must exist before initServer reads its configuration, and the
   * server must exist before the context handler is attached to it. All filters are added before
   * start(). If start() throws, the HotSpotHandler is never started.
   */
  public void run() throws Exception {
    Pair<FilterHolder, Class<? extends ServletContainer>> pair = loginServerPrincipal(
            userProvider, conf);
    FilterHolder authFilter = pair.getFirst();
    Class<? extends ServletContainer> containerClass = pair.getSecond();
    this.servlet = MetricServlet.getInstance(conf, userProvider);
    // Jersey scans this package for resource classes, such as the heartbeat and hot key resources.
    // The Jackson provider converts their model objects to and from JSON.
    ResourceConfig application = (new ResourceConfig()).packages("com.huawei.hadoop.hbase.metric")
        .register(JacksonJaxbJsonProvider.class);
    // Creates the chosen container class through its constructor that takes the ResourceConfig.
    ServletContainer servletContainer = ReflectionUtils.newInstance(containerClass, application);
    ServletHolder sh = new ServletHolder(servletContainer);

    initServer(this.servlet);

    // context to add Servlets
    ServletContextHandler ctxHandler = new ServletContextHandler(this.server, "/");
    ctxHandler.addServlet(sh, PATH_SPEC_ANY);
    if (authFilter != null) {
      // The authentication filter runs only on direct requests, while the security headers filter
      // covers every dispatcher type.
      ctxHandler.addFilter(authFilter, PATH_SPEC_ANY, EnumSet.of(DispatcherType.REQUEST));
    }

    // Add the security headers filter.
    addSecurityHeadersFilter(ctxHandler, this.conf);

    // Limits the HTTP methods the context accepts. OPTIONS stays allowed unless the key is set to
    // false.
    HttpServerUtil.constrainHttpMethods(ctxHandler,
      servlet.getConfiguration().getBoolean(METRIC_CONTROLLER_HTTP_ALLOW_OPTIONS_METHOD,
        METRIC_CONTROLLER_HTTP_ALLOW_OPTIONS_METHOD_DEFAULT));

    server.start();
    ServerCommandLine.logJVMInfo();
    HotSpotHandler hotSpotHandler = HotSpotHandler.getInstance();
    hotSpotHandler.start();
  }

  private void initServer(MetricServlet servlet) throws IOException {
    int maxThreads = servlet.getConfiguration().getInt("hbase.metric.controller.threads.max", 100);
    // Minimum number of threads to keep. Default to 2.
    int minThreads = servlet.getConfiguration().getInt("hbase.metric.controller.threads.min", 2);
    // Thread idle timeout in milliseconds. Default is 1 minute.
    int idleTimeout = servlet.getConfiguration().getInt("hbase.metric.controller.thread.idle.timeout", 60000);
    // Task queue size; a value of 0 or less means no bounded queue.
    int queueSize = servlet.getConfiguration().getInt("hbase.metric.controller.task.queue.size", -1);

    // A positive queue size bounds pending jobs. For example, 500 gives an ArrayBlockingQueue that
    // holds 500 jobs. Zero or a negative value uses Jetty's default queue.
    QueuedThreadPool threadPool = queueSize > 0 ?
      new QueuedThreadPool(maxThreads, minThreads, idleTimeout, new ArrayBlockingQueue<>(queueSize)) :
      new QueuedThreadPool(maxThreads, minThreads, idleTimeout);
    this.server = new Server(threadPool);

    String hostname = servlet.getConfiguration().get("hbase.metric.controller.host", "0.0.0.0");
    int port = servlet.getConfiguration().getInt("hbase.metric.controller.port",
        MetricControllerConstants.HBASE_METRIC_CONTROLLER_PORT_DEFAULT);
    // http config
    HttpConfiguration httpConfig = getHttpConfiguration(servlet, port);
    ServerConnector serverConnector;
    // ssl-server.xml is added to the shared conf before initKeyStore and initTrustStore read the
    // ssl.server.* keys from it.
    if (conf.getBoolean("hbase.metric.controller.ssl.enabled", false)) {
      conf.addResource("ssl-server.xml");
      // The HTTPS configuration starts from the plain one and adds SecureRequestCustomizer, so
      // requests arriving over TLS are marked as secure.
      HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
      httpsConfig.addCustomizer(new SecureRequestCustomizer());

      SslContextFactory.Server sslCtxFactory = initSSlctxFactory(servlet);

      // TLS is decoded first and hands HTTP/1.1 traffic to the HTTP connection factory, which uses
      // the HTTPS configuration.
      serverConnector =
        new ServerConnector(server, new ConnectionFactory[] {new SslConnectionFactory(sslCtxFactory,
          HttpVersion.HTTP_1_1.toString()), new HttpConnectionFactory(
          httpsConfig)});
    }
    else {
      serverConnector =
        new ServerConnector(server, new ConnectionFactory[] {new HttpConnectionFactory(httpConfig)});
    }

    // The default of -1 leaves Jetty's accept queue size unchanged, while any value of 0 or more
    // is applied.
    int acceptQueueSize =
      servlet.getConfiguration().getInt("hbase.metric.controller.connector.accept.queue.size", -1);
    if (acceptQueueSize >= 0) {
      serverConnector.setAcceptQueueSize(acceptQueueSize);
    }

    serverConnector.setPort(port);
    serverConnector.setHost(hostname);
    server.addConnector(serverConnector);
    // Jetty registers a JVM shutdown hook so that the server is stopped when the process exits.
    server.setStopAtShutdown(true);
  }

  /**
   * Builds the shared HTTP settings. The listening port doubles as the secure port used for HTTPS
   * redirects and scheme reporting.
   */
  private HttpConfiguration getHttpConfiguration(MetricServlet servlet, int port) {
    int httpHeaderCacheSize = servlet.getConfiguration()
      .getInt(HTTP_HEADER_CACHE_SIZE, DEFAULT_HTTP_HEADER_CACHE_SIZE);
    // http config
    HttpConfiguration httpConfig = new HttpConfiguration();
    httpConfig.setSecureScheme("https");
    httpConfig.setSecurePort(port);
    httpConfig.setHeaderCacheSize(httpHeaderCacheSize);
    httpConfig.setRequestHeaderSize(DEFAULT_HTTP_MAX_HEADER_SIZE);
    httpConfig.setResponseHeaderSize(DEFAULT_HTTP_MAX_HEADER_SIZE);
    // The Server version header and the Date header are left out of responses.
    httpConfig.setSendServerVersion(false);
    httpConfig.setSendDateHeader(false);
    return httpConfig;
  }

  /**
   * Each cipher or protocol list is applied only when it is non-empty, so unset keys keep Jetty's
   * defaults. getStrings splits the values on commas.
   */
  private SslContextFactory.Server initSSlctxFactory(MetricServlet servlet) throws IOException {
    SslContextFactory.Server sslCtxFactory = new SslContextFactory.Server();
    initKeyStore(sslCtxFactory);
    initTrustStore(sslCtxFactory);
    String[] excludeCiphers =
      servlet.getConfiguration().getStrings("hbase.metric.controller.ssl.exclude.cipher.suites",
        ArrayUtils.EMPTY_STRING_ARRAY);
    if (excludeCiphers.length != 0) {
      sslCtxFactory.setExcludeCipherSuites(excludeCiphers);
    }
    String[] includeCiphers =
      servlet.getConfiguration().getStrings("hbase.metric.controller.ssl.include.cipher.suites",
        ArrayUtils.EMPTY_STRING_ARRAY);
    if (includeCiphers.length != 0) {
      sslCtxFactory.setIncludeCipherSuites(includeCiphers);
    }

    String[] excludeProtocols =
      servlet.getConfiguration().getStrings("hbase.metric.controller.ssl.exclude.protocols",
        ArrayUtils.EMPTY_STRING_ARRAY);
    if (excludeProtocols.length != 0) {
      sslCtxFactory.setExcludeProtocols(excludeProtocols);
    }
    String[] includeProtocols =
      servlet.getConfiguration().getStrings("hbase.metric.controller.ssl.include.protocols",
        ArrayUtils.EMPTY_STRING_ARRAY);
    if (includeProtocols.length != 0) {
      sslCtxFactory.setIncludeProtocols(includeProtocols);
    }
    return sslCtxFactory;
  }

  private static void initKeyStore(SslContextFactory.Server sslCtxFactory) throws IOException {
    String keystore = conf.get("ssl.server.keystore.location");
    String keystoreType = conf.get("ssl.server.keystore.type");
    String password =
      HBaseConfiguration.getPassword(conf, "ssl.server.keystore.password", null);
    String keyPassword =
      HBaseConfiguration.getPassword(conf, "ssl.server.keystore.keypassword", password);
    sslCtxFactory.setKeyStorePath(keystore);
    if (StringUtils.isNotBlank(keystoreType)) {
      sslCtxFactory.setKeyStoreType(keystoreType);
    }
    sslCtxFactory.setKeyStorePassword(password);
    sslCtxFactory.setKeyManagerPassword(keyPassword);
    // TLS renegotiation stays disabled unless hbase.renegotiation.allowed is true.
    sslCtxFactory.setRenegotiationAllowed(conf.getBoolean("hbase.renegotiation.allowed", false));
  }

  /**
   * Every truststore setting is optional and applied only when it is non-blank. Otherwise Jetty
   * keeps its own default.
   */
  private static void initTrustStore(SslContextFactory.Server sslCtxFactory) throws IOException {
    String trustStore = conf.get("ssl.server.truststore.location");
    if (StringUtils.isNotBlank(trustStore)) {
      sslCtxFactory.setTrustStorePath(trustStore);
    }
    String trustStorePassword =
      HBaseConfiguration.getPassword(conf, "ssl.server.truststore.password", null);
    if (StringUtils.isNotBlank(trustStorePassword)) {
      sslCtxFactory.setTrustStorePassword(trustStorePassword);
    }
    String trustStoreType = conf.get("ssl.server.truststore.type");
    if (StringUtils.isNotBlank(trustStoreType)) {
      sslCtxFactory.setTrustStoreType(trustStoreType);
    }
  }

  /**
   * The server reference is read under the lock, but join() is called outside it. Otherwise a
   * thread blocked here would hold the monitor, and stop(), which is synchronized, could never
   * run.
   */
  public void join() throws Exception {
    Server current;
    synchronized (this) {
      current = server;
    }
    if (current == null) {
      throw new IllegalStateException("Server is not running");
    }
    current.join();
  }

  /**
   * Clears server, so a second call throws IllegalStateException. MetricServlet.stop() runs only
   * after the Jetty server has stopped.
   */
  public synchronized void stop() throws Exception {
    if (server == null) {
      throw new IllegalStateException("Server is not running");
    }
    server.stop();
    server = null;
    MetricServlet.stop();
  }

  /**
   * initServer adds exactly one connector, so index 0 is the connector configured from
   * hbase.metric.controller.port.
   */
  public synchronized int getPort() {
    if (server == null) {
      throw new IllegalStateException("Server is not running");
    }
    // This will always return a ServerConnector
    // if the server is constructed through the constructor used in this class.
    return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  public synchronized String getHost() {
    if (server == null) {
      throw new IllegalStateException("Server is not running");
    }
    return ((ServerConnector)server.getConnectors()[0]).getHost();
  }

  /**
   * Prints the usage text and ends the JVM with the given status.
   */
  private static void printUsageAndExit(Options options, int exitCode) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("hbase metric controller start", "", options,
      "\nTo run the metric controller as a daemon, execute " +
        "hbase-daemon.sh start|stop metricController [-p <port>] \n", true);
    System.exit(exitCode);
  }

  /**
   * Applies an optional -p/--port override to conf, then requires exactly one positional command.
   * For example, "-p 21400 start" sets hbase.metric.controller.port to 21400 and returns. A
   * non-numeric port throws NumberFormatException.
   */
  private static void parseCommandLine(String[] args, Configuration conf) {
    Options options = new Options();
    options.addOption("p", "port", true, "Port to bind to [default: 21328]");

    CommandLine commandLine = null;
    try {
      commandLine = new PosixParser().parse(options, args);
    } catch (ParseException e) {
      LOG.error("Could not parse: ", e);
      printUsageAndExit(options, -1);
    }

    // check for user-defined port setting, if so override the conf
    if (commandLine != null && commandLine.hasOption("port")) {
      String val = commandLine.getOptionValue("port");
      conf.setInt("hbase.metric.controller.port", Integer.parseInt(val));
      if (LOG.isDebugEnabled()) {
        LOG.debug("port set to {}", val);
      }
    }

    List<String> remainingArgs = commandLine != null ? commandLine.getArgList() : new ArrayList<>();
    if (remainingArgs.size() != 1) {
      printUsageAndExit(options, 1);
    }

    String command = remainingArgs.get(0);
    if ("start".equals(command)) {
      LOG.info("MetricController start operation called.");
    } else if ("stop".equals(command)) {
      LOG.info("MetricController exiting.");
      // "stop" only logs and ends this process with status 1. It does not contact a running
      // controller.
      System.exit(1);
    } else {
      // Any command other than start or stop shows usage and exits with status 1.
      printUsageAndExit(options, 1);
    }
  }

  /**
   * Start metricController
   *
   * @param args    args to pass
   * @throws Exception exception
   */
  public static void main(String[] args) throws Exception {
    LOG.info("***** STARTING service {} *****", HMetricController.class.getSimpleName());
    VersionInfo.logVersion();
    Configuration conf = HBaseConfiguration.create();
    // Process command-line args.
    parseCommandLine(args, conf);

    // run() starts the server, and join() blocks until it stops. Any exception from either ends
    // the JVM with status 1, so the closing log lines appear only after a normal join.
    HMetricController controller = new HMetricController(conf);
    try {
      controller.run();
      controller.join();
    } catch (Exception e) {
      LOG.error(HBaseMarkers.FATAL, "Failed to start metricController", e);
      System.exit(1);
    }
    LOG.info("MetricController exiting.");
    LOG.info("***** STOPPING service {} *****", HMetricController.class.getSimpleName());
  }
}
