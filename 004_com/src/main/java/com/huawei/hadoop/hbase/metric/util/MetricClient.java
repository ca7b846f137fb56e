/*
 * Keeps one process-wide HTTP client for the metric controller and sends GET and POST requests to
 * it, using Kerberos when HBase security is on. The two synchronized factories first call
 * initMetricClient, which compares the cached instance's configuration with the new one on a fixed
 * set of keys. If any key differs, the client is closed and rebuilt; if only the hostname differs,
 * the address is resolved again in place. A request path starting with "/" is expanded by
 * checkPath into an absolute URL on the resolved address. executeURI then copies the request onto
 * that URL, and authenticateAndRequest sends it. The per-thread start time set in executeURI is
 * read by getHttpResponse to log how long the call took.
 */
package com.huawei.hadoop.hbase.metric.util;

import com.huawei.hadoop.hbase.metric.MetricControllerConstants;
import com.huawei.hadoop.hbase.metric.model.ResponseModel;
import com.huawei.us.common.random.UsSecureRandom;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CommonUtils;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.client.KerberosAuthenticator;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpClient class for requesting metric controller
 */
public class MetricClient {

  private static final Logger LOG = LoggerFactory.getLogger(MetricClient.class);
  /**
   * Cookie name under which injectToken sends the authentication token, as "hadoop.auth=<token>".
   */
  private static final String AUTH_COOKIE = "hadoop.auth";
  private static final String AUTH_COOKIE_EQ = AUTH_COOKIE + "=";
  private static final String COOKIE = "Cookie";

  /**
   * Stays null when construction fails; the factories set isInitialized only when this is
   * non-null.
   */
  CloseableHttpClient httpClient;

  boolean sslEnabled;
  Configuration conf;
  String hostname;
  String ip;
  int port;

  private long startTime;

  /**
   * Per-thread so that concurrent requests on the shared instance do not overwrite each other's
   * start time.
   */
  private final ThreadLocal<Long> requestStart = new ThreadLocal<>();

  /**
   * Both factories share this single instance, so whichever factory builds it first fixes
   * sslEnabled until a watched configuration key changes.
   */
  private static MetricClient instance;
  private static volatile boolean isInitialized = false;
  /**
   * Keys whose values decide whether the cached client can be reused; filled once, under the
   * factories' class lock.
   */
  private static final Set<String> configSet = new HashSet<>();

  private MetricClient(Configuration conf, String hostname) {
    this(conf, hostname, conf.getBoolean("hbase.metric.controller.ssl.enabled", false));
  }

  private MetricClient(Configuration conf, String hostname, boolean isSslEnable) {
    try {
      this.conf = conf;
      this.sslEnabled = isSslEnable;
      this.hostname = hostname;
      // On an unresolvable hostname the constructor logs and returns, leaving ip and httpClient
      // unset, and the caller leaves the instance uninitialized so the next factory call rebuilds it.
      this.ip = InetAddress.getByName(hostname).getHostAddress();
      this.port = this.conf.getInt("hbase.metric.controller.port",
          MetricControllerConstants.HBASE_METRIC_CONTROLLER_PORT_DEFAULT);
      HttpClientBuilder httpClientBuilder = configHttpClient();
      initHttpClient(httpClientBuilder);
    } catch (UnknownHostException uhe) {
      LOG.warn("Parse MetricController hostname failed. hostname:{}, ", hostname, uhe);
    } catch (IOException ioe) {
      LOG.warn("Initialize Http client failed.", ioe);
    }
  }

  private HttpClientBuilder configHttpClient() {
    HttpClientBuilder httpClientBuilder = HttpClients.custom();
    int connTimeout = this.conf.getInt("hbase.metric.controller.client.conn.timeout",
        MetricControllerConstants.DEFAULT_METRIC_CONTROLLER_CLIENT_CONN_TIMEOUT);
    int socketTimeout = this.conf.getInt("hbase.metric.controller.client.socket.timeout",
        MetricControllerConstants.DEFAULT_METRIC_CONTROLLER_CLIENT_SOCKET_TIMEOUT);
    // Timeouts are in milliseconds. URI normalization is off so that request paths are sent
    // exactly as they were built.
    RequestConfig requestConfig = RequestConfig.custom()
      .setConnectTimeout(connTimeout)
      .setSocketTimeout(socketTimeout)
      .setNormalizeUri(false)
      .build();
    httpClientBuilder.setDefaultRequestConfig(requestConfig)
      .setConnectionManagerShared(true)
      .setRetryHandler((exception, executionCount, context) -> {
        // executionCount is 1 after the first failure. Counts 1 to 3 retry only on
        // NoHttpResponseException, giving at most four attempts; any other exception fails at
        // once.
        if (executionCount > 3) {
          LOG.warn("Maximum tries reached for client http pool ");
          return false;
        }
        if (exception instanceof NoHttpResponseException) {
          LOG.warn("No response from server on {} call", executionCount);
          return true;
        }
        return false;
      });
    // Responses are not decompressed automatically and no Accept-Encoding header is added.
    httpClientBuilder.disableContentCompression();
    return httpClientBuilder;
  }

  /**
   * Returns the cached client when no watched key changed. If construction failed, the returned
   * instance has a null httpClient, and the next call tries again.
   */
  public static synchronized MetricClient getInstance(Configuration newConf, String newHostname) {
    initMetricClient(newConf, newHostname);
    if (!isInitialized) {
      instance = new MetricClient(newConf, newHostname);
      isInitialized = instance.httpClient != null;
    }
    return instance;
  }

  public static synchronized MetricClient getInstanceWithSslEnabled(
    Configuration newConf, String newHostname) {
    initMetricClient(newConf, newHostname);
    if (!isInitialized) {
      // Forces SSL on whatever the configuration key says; a cached client that is still valid is
      // returned as is, even if it was built without SSL.
      instance = new MetricClient(newConf, newHostname,true);
      isInitialized = instance.httpClient != null;
    }
    return instance;
  }

  private static void initMetricClient(Configuration newConf, String newHostname) {
    initConfigSet();
    if (isInitialized) {
      // A configuration change takes precedence over a hostname change; the factory's rebuild then
      // uses the new hostname.
      if (!isConfEquals(instance.conf, newConf, configSet)) {
        LOG.info("Client conf updated, Metric Client will be reinitialized");
        instance.close();
        isInitialized = false;
      } else if (!StringUtils.equals(instance.hostname, newHostname)) {
        instance.hostname = newHostname;
        try {
          // If resolution fails, hostname is already updated but ip keeps the previous address.
          instance.ip = InetAddress.getByName(newHostname).getHostAddress();
        } catch (UnknownHostException uhe) {
          LOG.warn("Parse MetricController hostname failed. hostname:{}, ", newHostname, uhe);
        }
      }
    }
  }

  private static boolean isConfEquals(Configuration oldConf, Configuration newConf,
    Set<String> configSet) {
    // Loads ssl-server.xml into the caller's newConf so that the truststore location is compared
    // the same way as in the old conf, which initHttpClient loaded it into.
    if (instance.sslEnabled) {
      newConf.addResource("ssl-server.xml");
    }
    for (String configName : configSet) {
      // Objects.equals treats two unset keys as equal, so a key that is set in only one of the two
      // configurations counts as a change.
      if (!Objects.equals(oldConf.get(configName), newConf.get(configName))) {
        return false;
      }
    }
    return true;
  }

  private static void initConfigSet() {
    if (configSet.isEmpty()) {
      configSet.add("hbase.metric.controller.ssl.enabled");
      configSet.add("hbase.metric.controller.port");
      configSet.add("hbase.metric.controller.client.conn.timeout");
      configSet.add("hbase.metric.controller.client.socket.timeout");
      configSet.add("ssl.server.truststore.location");
      configSet.add("hbase.metric.controller.kerberos.principal");
      configSet.add("hbase.metric.controller.keytab.file");
    }
  }

  private void initHttpClient(HttpClientBuilder httpClientBuilder) throws IOException {
    if (sslEnabled) {
      conf.addResource("ssl-server.xml");
      String trustLocation = conf.get("ssl.server.truststore.location");
      // A null password loads the truststore without an integrity check.
      String trustPass = HBaseConfiguration.getPassword(conf, "ssl.server.truststore.password", null);
      if (trustLocation == null) {
        throw new IOException("Client init keystore failed with empty truststore location.");
      }
      // Load trust material directly from the configured truststore.
      try (FileInputStream ioStream = new FileInputStream(trustLocation)) {
        KeyStore trustStore  = KeyStore.getInstance("jks");
        trustStore.load(ioStream, trustPass == null ? null : trustPass.toCharArray());
        // Only trust material is set, so the client presents no certificate of its own.
        SSLContext sslcontext = SSLContexts.custom()
          .loadTrustMaterial(trustStore, null)
          .setSecureRandom(UsSecureRandom.getInstance())
          .build();
        httpClientBuilder.setSSLContext(sslcontext);
      } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
        // These errors escape as unchecked exceptions, which the constructor does not catch, so
        // they propagate out of the factory.
        throw new RuntimeException(e);
      }
    }
    httpClient = httpClientBuilder.build();
  }

  /**
   * Headers are added to the given request first and then copied onto a new request of the same
   * type for uri, so the given request's own URI is ignored. The entity object is reused, not
   * copied. Request types other than these five are sent unchanged.
   */
  public HttpResponse executeURI(HttpUriRequest method, Header[] headers, String uri)
    throws IOException {
    if (headers != null) {
      for (Header header : headers) {
        method.addHeader(header);
      }
    }
    requestStart.set(System.currentTimeMillis());
    if (method instanceof HttpPut) {
      HttpPut put = new HttpPut(uri);
      put.setEntity(((HttpPut) method).getEntity());
      put.setHeaders(method.getAllHeaders());
      method = put;
    } else if (method instanceof HttpGet) {
      HttpGet get = new HttpGet(uri);
      get.setHeaders(method.getAllHeaders());
      method = get;
    } else if (method instanceof HttpHead) {
      HttpHead head = new HttpHead(uri);
      head.setHeaders(method.getAllHeaders());
      method = head;
    } else if (method instanceof HttpDelete) {
      HttpDelete delete = new HttpDelete(uri);
      delete.setHeaders(method.getAllHeaders());
      method = delete;
    } else if (method instanceof HttpPost) {
      HttpPost post = new HttpPost(uri);
      post.setEntity(((HttpPost) method).getEntity());
      post.setHeaders(method.getAllHeaders());
      method = post;
    }
    return authenticateAndRequest(method, uri);
  }

  private HttpResponse authenticateAndRequest(HttpUriRequest method, String uri)
    throws IOException {
    if (User.isHBaseSecurityEnabled(conf)) {
      // Only checks that a principal and keytab are configured; the request itself runs as the
      // process login user.
      String principal = conf.get("hbase.metric.controller.kerberos.principal");
      if (principal == null) {
        throw new IOException("principal is empty");
      }
      String keyTab = conf.get("hbase.metric.controller.keytab.file");
      if (keyTab == null) {
        throw new IOException("keytab file path is empty");
      }
      // Inside the action, I/O and authentication failures are logged and null is returned, so
      // callers get a null response instead of an exception; parseHttpEntity returns null for it.
      PrivilegedAction<HttpResponse> sendAction = () -> {
        HttpResponse resp = null;
        try {
          KerberosAuthenticator authenticator = new KerberosAuthenticator();
          AuthenticatedURL.Token token = new AuthenticatedURL.Token();
          // Negotiates against the same URL to fill the token, which is then added to the request
          // as a cookie before it is sent.
          authenticator.authenticate(new URL(uri), token);
          injectToken(method, token);
          resp = getHttpResponse(method, uri);
        } catch (IOException e) {
          LOG.error("Failed send request.", e);
        } catch (AuthenticationException e) {
          LOG.error("Authetication failed", e);
        }
        return resp;
      };
      UserGroupInformation loginUgi = UserGroupInformation.getLoginUser();
      return loginUgi.doAs(sendAction);
    } else {
      return getHttpResponse(method, uri);
    }
  }

  private HttpResponse getHttpResponse(HttpUriRequest method, String uri)
    throws IOException {
    // The response is returned without being consumed; reading and releasing its entity is left to
    // the caller.
    HttpResponse resp = httpClient.execute(method);
    long endTime = System.currentTimeMillis();
    if (LOG.isTraceEnabled()) {
      LOG.trace("{} {} {} {} in {} ms", method.getMethod(), uri,
        resp.getStatusLine().getStatusCode(), resp.getStatusLine().getReasonPhrase(),
        endTime - requestStart.get());
    }
    return resp;
  }

  public static ResponseModel parseHttpEntity(HttpResponse response) throws IOException {
    if (response == null) {
      return null;
    }
    ResponseModel res = new ResponseModel();
    // The status code is recorded even when the request failed, so callers can inspect it.
    int statusCode = response.getStatusLine().getStatusCode();
    res.setStatusCode(statusCode);
    BufferedHttpEntity entity = null;
    try {
      // Buffering lets the body be read for either the content or the error log and then consumed;
      // the entity is null when the response has no body.
      entity = response.getEntity() == null ? null : new BufferedHttpEntity(response.getEntity());
      if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT
        || statusCode == HttpStatus.SC_CREATED) {
        // Only 200, 201 and 204 store content, and an empty body leaves content unset. The charset
        // comes from the Content-Type header, which for plain text defaults to ISO-8859-1, while
        // the error branch falls back to UTF-8.
        if (entity != null && entity.getContentLength() > 0) {
          res.setContent(EntityUtils.toString(entity));
        }
      } else {
        LOG.error("Request failed. Status: {}, Details: {}.",
            response.getStatusLine(),
            entity == null ? "No more" : EntityUtils.toString(entity, "UTF-8"));
      }
    } finally {
      // Does nothing when entity is null.
      EntityUtils.consume(entity);
    }
    return res;
  }

  private void injectToken(HttpUriRequest method, AuthenticatedURL.Token token) {
    // Null when authentication set no token, in which case no cookie is added.
    String t = token.toString();
    if (t != null) {
      // Quotes an unquoted token, e.g. abc becomes "abc", giving Cookie: hadoop.auth="abc".
      if (!t.startsWith("\"")) {
        t = "\"" + t + "\"";
      }
      method.addHeader(COOKIE, AUTH_COOKIE_EQ + t);
    }
  }

  public HttpResponse post(String path, Header[] headers, byte[] content) throws IOException {
    HttpPost method = new HttpPost(path);
    try {
      // content must be non-null; its length becomes the Content-Length.
      method.setEntity(new InputStreamEntity(new ByteArrayInputStream(content), content.length));
      // The request built from the raw path is only a carrier for headers and entity; executeURI
      // rebuilds it on the expanded URL.
      path = checkPath(path);
      return executeURI(method, headers, path);
    } finally {
      method.releaseConnection();
    }
  }

  public HttpResponse get(String path, Header[] headers) throws IOException {
    HttpGet method = new HttpGet(path);
    try {
      path = checkPath(path);
      return executeURI(method, headers, path);
    } finally {
      method.releaseConnection();
    }
  }

  private String checkPath(String path) {
    if (path.startsWith("/")) {
      StringBuilder sb = new StringBuilder();
      if (sslEnabled) {
        sb.append("https://");
      } else {
        sb.append("http://");
      }
      sb.append(CommonUtils.formatRmiHost(ip));
      sb.append(":");
      sb.append(port);
      sb.append(path);
      return sb.toString();
    }
    return path;
  }

  /**
   * Errors are logged, not thrown, because initMetricClient calls this before replacing a stale
   * client.
   */
  public void close() {
    try {
      if (httpClient != null) {
        httpClient.close();
      }
    } catch (IOException e) {
      LOG.error("httpClient close error", e);
    }
  }
}
