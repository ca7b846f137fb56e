/*
 * Runs the metric controller under Kerberos, using a MiniKdc whose principals all share one
 * keytab. `setUp` starts the KDC, points the controller's keytab and principal settings at it, and
 * then starts the controller on a free port. `status` logs in as a given principal and sends a
 * SPNEGO request to /healthCheck, turning an `AuthenticationException` into -1. The test then
 * compares an anonymous caller, the controller's own principal and an ordinary user.
 */
package com.huawei.hadoop.hbase.metric;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The controller in secure mode under MiniKdc: SPNEGO, then super users only.
 */
public class SecureMetricControllerTest {
  private static MiniKdc kdc;
  private static HMetricController controller;
  private static File keytab;

  @BeforeClass
  public static void setUp() throws Exception {
    // The temporary directory holds both the KDC's working files and the shared keytab.
    File dir = Files.createTempDirectory("kdc").toFile();
    kdc = new MiniKdc(MiniKdc.createConf(), dir);
    kdc.start();
    keytab = new File(dir, "test.keytab");
    // All three principals go into one keytab file, so `status` can log in as any of them from the
    // same path.
    kdc.createPrincipal(keytab, "hbase/localhost", "HTTP/localhost", "alice");
    Configuration conf = HBaseConfiguration.create();
    conf.set("hadoop.security.authentication", "kerberos");
    conf.set("hbase.security.authentication", "kerberos");
    conf.set("hbase.metric.controller.keytab.file", keytab.getPath());
    conf.set("hbase.metric.controller.kerberos.principal", "hbase/localhost@" + kdc.getRealm());
    conf.set("hbase.metric.controller.authentication.kerberos.principal",
        "HTTP/localhost@" + kdc.getRealm());
    // Port 0 lets the controller bind any free port; `getPort` reports the one it actually got.
    conf.setInt("hbase.metric.controller.port", 0);
    // This must run before the controller is built, so that `UserGroupInformation` uses Kerberos
    // rather than simple authentication.
    UserGroupInformation.setConfiguration(conf);
    controller = new HMetricController(conf);
    controller.run();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    controller.stop();
    kdc.stop();
  }

  /**
   * Logs in from the keytab as principal@realm and opens the URL inside `doAs`, so
   * `AuthenticatedURL` negotiates SPNEGO with that user's ticket. It returns the HTTP status, or
   * -1 when `AuthenticationException` is raised.
   */
  private static int status(String principal) throws Exception {
    URL url = new URL("http://localhost:" + controller.getPort() + "/healthCheck");
    return UserGroupInformation.loginUserFromKeytabAndReturnUGI(
        principal + "@" + kdc.getRealm(), keytab.getPath()).doAs(
            (java.security.PrivilegedExceptionAction<Integer>) () -> {
              try {
                HttpURLConnection conn =
                    new AuthenticatedURL().openConnection(url, new AuthenticatedURL.Token());
                return conn.getResponseCode();
              } catch (AuthenticationException e) {
                return -1;
              }
            });
  }

  @Test
  public void onlySuperUsersAreServed() throws Exception {
    // A plain connection sends no SPNEGO token, so it is rejected with 401.
    HttpURLConnection anonymous = (HttpURLConnection) new URL(
        "http://localhost:" + controller.getPort() + "/healthCheck").openConnection();
    assertEquals(401, anonymous.getResponseCode());
    // the controller's own user is a super user
    assertEquals(200, status("hbase/localhost"));
    // "alice" has valid Kerberos credentials but is not a super user; the -1 shows that
    // `AuthenticatedURL` raised `AuthenticationException` for her request.
    assertEquals(-1, status("alice"));
  }
}
