/*
 * Starts a MiniKdc with one keytab for the HTTP/localhost and client principals, then five web
 * servers that differ in their filter initializers and settings. There is an HttpServer2 with the
 * internal SPNEGO filter, admin checks and an omm ACL, and one with the YARN variant. There is one
 * with the /jmx cookie filter on a port chosen ahead of time, and one with the datasight SPNEGO
 * and CAS filters. The fifth is an HBase HttpServer with its own SPNEGO and CAS filters. Each test
 * sends plain GETs with a chosen User-Agent and checks the prefix of the status and body. tearDown
 * stops whatever was started.
 */
package com.huawei.hadoop.adapter.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.http.HttpServer;
import org.apache.hadoop.http.HttpServer2;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authorize.AccessControlList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The internal SPNEGO and /jmx authentication filters in HttpServer2 and HBase's HttpServer, with
 * a MiniKdc.
 */
public class SpnegoFiltersTest {
    /**
     * Hadoop's standard authentication filter, appended after the custom initializer on the admin
     * and jmx servers.
     */
    private static final String AUTH_INIT = "org.apache.hadoop.security.AuthenticationFilterInitializer";
    private static MiniKdc kdc;
    private static File keytab;
    private static HttpServer2 adminWeb;
    private static HttpServer2 yarnWeb;
    private static HttpServer2 jmxWeb;
    private static HttpServer2 datasightWeb;
    private static HttpServer hbaseWeb;

    @BeforeClass
    public static void setUp() throws Exception {
        File dir = new File("target/SpnegoFiltersTest");
        dir.mkdirs();
        kdc = new MiniKdc(MiniKdc.createConf(), dir);
        kdc.start();
        keytab = new File(dir, "test.keytab");
        // One keytab holds both principals, so the same file serves as the servers' HTTP identity
        // and the client login.
        kdc.createPrincipal(keytab, "HTTP/localhost", "client");

        Configuration conf = spnegoConf();
        conf.set("hadoop.http.filter.initializers", InternalSpnegoFilter.class.getName() + "," + AUTH_INIT);
        // requires.admin with authorization on and the omm ACL makes /jmx admin-only; the static
        // user omm is in that ACL.
        conf.setBoolean("hadoop.security.instrumentation.requires.admin", true);
        conf.setBoolean("hadoop.security.authorization", true);
        conf.set("hadoop.http.staticuser.user", "omm");
        conf.setBoolean("hadoop.http.authentication.simple.anonymous.allowed", false);
        adminWeb = new HttpServer2.Builder().setName("test").addEndpoint(URI.create("http://localhost:0"))
                .setConf(conf).setACL(new AccessControlList("omm")).build();
        adminWeb.start();

        conf = spnegoConf();
        conf.set("hadoop.http.filter.initializers", InternalSpnegoFilterForYARN.class.getName());
        conf.set("sas.plugin.enable", "true");
        yarnWeb = start(conf);

        conf = new Configuration();
        conf.set("hadoop.http.filter.initializers", JmxAuthFilterInitializer.class.getName() + "," + AUTH_INIT);
        conf.set("hadoop.http.authentication.type", "kerberos");
        conf.set("hadoop.http.authentication.kerberos.principal", "HTTP/localhost@" + kdc.getRealm());
        conf.set("hadoop.http.authentication.kerberos.keytab", keytab.getPath());
        // The JMX filter authenticates as the client principal from the shared keytab, not as
        // HTTP/localhost.
        conf.set("hadoop.jmx.auth.principal", "client@" + kdc.getRealm());
        conf.set("hadoop.jmx.auth.keytab", keytab.getPath());
        // the filter fetches its cookie from a page of the same server (bound to this port)
        int port;
        // Binding port 0 obtains a free port, which is released and reused for jmxWeb because
        // hadoop.jmx.auth.url must name it before the server exists.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        conf.set("hadoop.jmx.auth.url", "http://localhost:" + port + "/conf");
        jmxWeb = new HttpServer2.Builder().setName("test").addEndpoint(URI.create("http://localhost:" + port))
                .setConf(conf).build();
        jmxWeb.start();

        conf = spnegoConf();
        conf.set("hadoop.http.filter.initializers", com.huawei.hadoop.datasight.InternalSpnegoFilter.class.getName()
                + "," + com.huawei.hadoop.datasight.CASClientFilter.class.getName());
        // Port 1 is not expected to serve anything; the CAS URLs only have to appear in redirect
        // Location headers.
        conf.set("hadoop.http.authentication.center", "http://localhost:1/cas/");
        conf.set("hadoop.http.server.name", "http://localhost");
        datasightWeb = start(conf);

        conf = spnegoConf();
        // The HBase server reads hbase.http.filter.initializers, so its filters are named there as
        // strings.
        conf.set("hbase.http.filter.initializers", "com.huawei.hadoop.hbase.adapter.sso.InternalSpnegoFilter,"
                + "com.huawei.hadoop.hbase.adapter.sso.CASClientFilter");
        conf.set("cas.conf.casServerLoginUrl", "http://localhost:1/cas/login");
        conf.set("cas.conf.serverName.on", "http://localhost");
        conf.set("cas.conf.casServerUrlPrefix.on", "http://localhost:1/cas");
        hbaseWeb = new HttpServer.Builder().setName("test").addEndpoint(URI.create("http://localhost:0"))
                .setConf(conf).build();
        hbaseWeb.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The null checks let tearDown run after a partial setUp, stopping only the servers
        // already built.
        for (HttpServer2 s : new HttpServer2[] {adminWeb, yarnWeb, jmxWeb, datasightWeb}) {
            if (s != null) {
                s.stop();
            }
        }
        if (hbaseWeb != null) {
            hbaseWeb.stop();
        }
        if (kdc != null) {
            kdc.stop();
        }
    }

    private static Configuration spnegoConf() {
        Configuration conf = new Configuration();
        conf.set("hadoop.http.kerberos.internal.spnego.principal", "HTTP/localhost@" + kdc.getRealm());
        conf.set("hadoop.http.kerberos.internal.spnego.keytab", keytab.getPath());
        conf.set("hadoop.spnego.allowed.ips", "127.0.0.1");
        return conf;
    }

    /**
     * Port 0 lets the server choose a free port; url reads it back from connector 0 after start.
     */
    private static HttpServer2 start(Configuration conf) throws IOException {
        HttpServer2 server = new HttpServer2.Builder().setName("test")
                .addEndpoint(URI.create("http://localhost:0")).setConf(conf).build();
        server.start();
        return server;
    }

    private static String url(HttpServer2 server, String path) {
        return "http://localhost:" + server.getConnectorAddress(0).getPort() + path;
    }

    /** Plain GET without cookies: "status body" or "status Location". */
    private static String call(String url, String userAgent) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 from a CAS filter is reported with its Location
        // instead of being chased to port 1.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("User-Agent", userAgent);
        int code = conn.getResponseCode();
        // For statuses of 400 and above getInputStream throws, so their bodies are read from
        // getErrorStream.
        String body = code == 302 ? conn.getHeaderField("Location") : IOUtils.toString(
                code < 400 ? conn.getInputStream() : conn.getErrorStream(), StandardCharsets.UTF_8);
        return code + " " + body;
    }

    private static void assertStarts(String prefix, String actual) {
        assertTrue(actual, actual.startsWith(prefix));
    }

    @Test
    public void testInternalSpnegoWithRequireAdmin() throws Exception {
        // no user: the admin filter passes the request on as the static user, an administrator
        assertStarts("200 {", call(url(adminWeb, "/jmx?qry=java.lang:type=Runtime"), "curl"));
        // user.name=bob names a user outside the omm ACL, so the admin check refuses.
        assertStarts("403 ", call(url(adminWeb, "/jmx?user.name=bob"), "curl"));
        // a path off the internal list is refused
        assertStarts("403 ", call(url(adminWeb, "/index.html"), "curl"));
        // With a browser User-Agent, the same server answers /conf with 200.
        assertStarts("200 ", call(url(adminWeb, "/conf"), "Mozilla/5.0"));
    }

    @Test
    public void testInternalSpnegoForYarn() throws Exception {
        // From curl, /conf asks for SPNEGO with 401 while /jmx is served, and an unknown proxied
        // application gives 404.
        assertStarts("401 ", call(url(yarnWeb, "/conf"), "curl"));
        assertStarts("200 {", call(url(yarnWeb, "/jmx?qry=java.lang:type=Runtime"), "curl"));
        assertStarts("404 ", call(url(yarnWeb, "/proxy/application_1_1/"), "curl"));
        // A browser request to the REST path still gets 401, while /conf answers the browser.
        assertStarts("401 ", call(url(yarnWeb, "/api/v1/applications"), "Mozilla/5.0"));
        assertStarts("200 ", call(url(yarnWeb, "/conf"), "Mozilla/5.0"));
        // a Kerberos client passes SPNEGO (the login user is the one JmxAuthFilter logged in)
        int code = UserGroupInformation.getLoginUser().doAs((PrivilegedExceptionAction<Integer>) () ->
                new AuthenticatedURL().openConnection(new URL(url(yarnWeb, "/conf")), new AuthenticatedURL.Token())
                        .getResponseCode());
        // The handshake runs inside doAs, so AuthenticatedURL uses the login user's Kerberos
        // credentials.
        assertEquals(200, code);
    }

    @Test
    public void testJmxAuthCookie() throws Exception {
        // curl reaches /jmx through the cookie flow, while /conf on the same server wants Kerberos
        // and answers 401.
        assertStarts("200 {", call(url(jmxWeb, "/jmx?qry=java.lang:type=Runtime"), "curl"));
        assertStarts("401 ", call(url(jmxWeb, "/conf"), "curl"));
    }

    @Test
    public void testDatasightAndHBaseInternalSpnego() throws Exception {
        // The datasight server serves /jmx to curl, answers /conf with 404 and /index.html with
        // 403, and sends a browser to the CAS login with a TARGET parameter.
        assertStarts("200 {", call(url(datasightWeb, "/jmx?qry=java.lang:type=Runtime"), "curl"));
        assertStarts("404 ", call(url(datasightWeb, "/conf"), "curl"));
        assertStarts("403 ", call(url(datasightWeb, "/index.html"), "curl"));
        assertStarts("302 http://localhost:1/cas/login?TARGET=", call(url(datasightWeb, "/jmx"), "Mozilla/5.0"));

        // hbaseWeb is HBase's own HttpServer, so its port is read here rather than through url,
        // which takes an HttpServer2.
        String hbase = "http://localhost:" + hbaseWeb.getConnectorAddress(0).getPort();
        assertStarts("200 {", call(hbase + "/jmx?qry=java.lang:type=Runtime", "curl"));
        // HBase's CAS filter names the return address with a service parameter instead of TARGET.
        assertStarts("302 http://localhost:1/cas/login?service=", call(hbase + "/jmx", "Mozilla/5.0"));
    }
}
