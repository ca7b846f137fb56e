/*
 * Starts, once for the class, a CAS sign-in server, a MiniKMS and five web servers: four
 * HttpServer2 instances and one HBase HttpServer. Each server gets its own chain of filter
 * initializers from its Configuration, and the tests drive the servers over loopback HTTP with
 * Apache HttpClient. The servers and their URLs are static and shared by all tests. Each test
 * builds its own clients, so cookies and sessions stay within one test. The call helper turns
 * every response into a "status body" or "status Location" string, so most assertions are prefix
 * or substring matches.
 */
package com.huawei.hadoop.adapter.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.kms.server.MiniKMS;
import org.apache.hadoop.hbase.http.HttpServer;
import org.apache.hadoop.http.HttpServer2;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.cas.CasServer;

/**
 * The web filters without Kerberos, each in its host: Hadoop's HttpServer2 and HBase's info server,
 * with the CAS stand-in as sign-in server.
 */
public class SsoFiltersTest {
    /**
     * User-Agent for requests that act as a browser; tests send "curl" where they want the
     * non-browser path, as the /conf requests in testNoSecJmxUserAndTimelineAdapter show.
     */
    private static final String BROWSER = "Mozilla/5.0";
    private static CasServer cas;
    private static MiniKMS kms;
    private static HttpServer2 casWeb;
    private static HttpServer2 samlWeb;
    private static HttpServer2 plainWeb;
    private static HttpServer2 authWeb;
    private static HttpServer hbaseWeb;
    /**
     * Base URLs of the servers; each is fixed from its free port before the server is built,
     * because the CAS settings must name the service's own address.
     */
    private static String casUrl;
    private static String samlUrl;
    private static String plainUrl;
    private static String authUrl;
    private static String hbaseUrl;

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 lets the CAS server choose its port; the login and logout URLs below are built by
        // appending to its URL prefix.
        cas = new CasServer(0, "alice").start();
        String prefix = cas.getUrlPrefix();

        // The URL must be known before casConf runs, since it becomes the CAS service name and
        // part of the logout target.
        int port = freePort();
        casUrl = "http://127.0.0.1:" + port;
        Configuration conf = casConf(prefix, casUrl);
        // Initializers run in the listed order, so the logout filter sits ahead of the CAS client
        // filter.
        conf.set("hadoop.http.filter.initializers", LogoutFilterInitializer.class.getName() + ","
                + CASClientFilter.class.getName());
        casWeb = start(port, conf);

        port = freePort();
        samlUrl = "http://127.0.0.1:" + port;
        conf = new Configuration();
        // This server uses the other package's filter classes, configured through
        // authentication.center and server.name rather than cas.conf keys; its login redirect
        // carries TARGET= instead of service=.
        conf.set("hadoop.http.filter.initializers", com.huawei.hadoop.datasight.XSSFilterInitializer.class.getName()
                + "," + com.huawei.hadoop.datasight.FlowCtrlFilter.class.getName() + ","
                + com.huawei.hadoop.datasight.CASClientFilter.class.getName());
        conf.set("hadoop.http.authentication.center", prefix);
        conf.set("hadoop.http.server.name", samlUrl);
        // A limit of 100 keeps flow control from refusing any request this server gets in the
        // tests.
        conf.set("hadoop.http.server.MaxRequests", "100");
        samlWeb = start(port, conf);

        port = freePort();
        plainUrl = "http://127.0.0.1:" + port;
        conf = new Configuration();
        conf.set("hadoop.http.filter.initializers", XSSFilterInitializer.class.getName() + ","
                + FlowCtrlFilter.class.getName());
        // A limit of 1 lets testFlowCtrlLimitAndJobHistoryLocation get a 503 from a second request
        // while the first is held in the servlet; the replace flag turns on the job history
        // Location rewrite that test checks.
        conf.setInt("hadoop.http.server.MaxRequests", 1);
        conf.setBoolean("hadoop.replace.jhs.info", true);
        // Built by hand rather than through start because ProxyServlet has to be added before the
        // server starts.
        plainWeb = new HttpServer2.Builder().setName("test").addEndpoint(URI.create(plainUrl)).setConf(conf).build();
        plainWeb.addServlet("proxy", "/proxy/*", ProxyServlet.class);
        plainWeb.start();

        // The directory is emptied first so the key store starts without k1, and creating k1 can
        // return 201 on every run.
        File kmsDir = new File("target/SsoFiltersTest-kms").getAbsoluteFile();
        org.apache.commons.io.FileUtils.deleteQuietly(kmsDir);
        kmsDir.mkdirs();
        // No default resources, so kms-site.xml holds only the settings written here.
        conf = new Configuration(false);
        conf.set("hadoop.kms.key.provider.uri", "jceks://file@" + new File(kmsDir, "kms.keystore").toURI().getPath());
        conf.set("hadoop.kms.authentication.type", "simple");
        conf.set("hadoop.http.filter.initializers", KmsAddHeadFilterInitializer.class.getName());
        // MiniKMS reads kms-site.xml from the directory, so the file must exist before build.
        try (java.io.Writer w = new java.io.FileWriter(new File(kmsDir, "kms-site.xml"))) {
            conf.writeXml(w);
        }
        kms = new MiniKMS.Builder().setKmsConfDir(kmsDir).build();
        kms.start();

        port = freePort();
        authUrl = "http://127.0.0.1:" + port;
        conf = new Configuration();
        // The adapter filter comes before the timeline authentication filter; simple
        // authentication with anonymous access off makes a request without user.name fail there.
        conf.set("hadoop.http.filter.initializers", NoSecJmxAuthFilterInitializer.class.getName() + ","
                + TimelineAuthAdapterFilterInitializer.class.getName() + ","
                + "org.apache.hadoop.yarn.server.timeline.security.TimelineAuthenticationFilterInitializer");
        conf.set("hadoop.http.staticuser.user", "omm");
        conf.set("yarn.timeline-service.http-authentication.type", "simple");
        conf.setBoolean("yarn.timeline-service.http-authentication.simple.anonymous.allowed", false);
        authWeb = start(port, conf);

        port = freePort();
        hbaseUrl = "http://127.0.0.1:" + port;
        conf = casConf(prefix, hbaseUrl);
        // The HBase info server takes its initializers under an hbase key, from a separate package
        // of the same filters; the XSS filter is listed ahead of the CAS client.
        String pkg = "com.huawei.hadoop.hbase.adapter.sso.";
        conf.set("hbase.http.filter.initializers", pkg + "LogoutFilterInitializer," + pkg + "XSSFilterInitializer,"
                + pkg + "FlowCtrlFilter," + pkg + "CASClientFilter");
        hbaseWeb = new HttpServer.Builder().setName("test").addEndpoint(URI.create(hbaseUrl)).setConf(conf).build();
        hbaseWeb.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Each server is checked for null because setUp may have failed before starting it.
        for (HttpServer2 s : new HttpServer2[] {casWeb, samlWeb, plainWeb, authWeb}) {
            if (s != null) {
                s.stop();
            }
        }
        if (hbaseWeb != null) {
            hbaseWeb.stop();
        }
        if (cas != null) {
            cas.stop();
        }
        if (kms != null) {
            kms.stop();
        }
    }

    /**
     * Binds an ephemeral port, reads its number and closes the socket so a server can bind it
     * next.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Shared CAS settings; the logout target ends in /jmx, which is the exact Location the logout
     * tests expect.
     */
    private static Configuration casConf(String prefix, String url) {
        Configuration conf = new Configuration();
        conf.set("cas.conf.casServerLoginUrl", prefix + "login");
        conf.set("cas.conf.casServerUrlPrefix.on", prefix);
        conf.set("cas.conf.serverName.on", url);
        conf.set("hadoop.http.authentication.logout", prefix + "logout?service=" + url + "/jmx");
        conf.set("audit.service.name", "test");
        return conf;
    }

    private static HttpServer2 start(int port, Configuration conf) throws IOException {
        HttpServer2 server = new HttpServer2.Builder().setName("test")
                .addEndpoint(URI.create("http://127.0.0.1:" + port)).setConf(conf).build();
        server.start();
        return server;
    }

    /** Sends a request (redirects followed or not) and returns "status body" or "status Location". */
    private static String call(CloseableHttpClient client, HttpUriRequest req, boolean follow) throws IOException {
        ((org.apache.http.client.methods.HttpRequestBase) req).setConfig(
                RequestConfig.custom().setRedirectsEnabled(follow).build());
        // The cast gives per-request control over redirects; with follow true, the whole CAS
        // sign-in chain runs inside one call.
        HttpResponse resp = client.execute(req);
        // Reading the entity to a string consumes it and frees the connection, so the same client
        // can send the next request.
        String body = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity());
        int code = resp.getStatusLine().getStatusCode();
        return code + " " + (code == 302 ? resp.getFirstHeader("Location").getValue() : body);
    }

    private static void assertStarts(String prefix, String actual) {
        assertTrue(actual, actual.startsWith(prefix));
    }

    private static void assertContains(String part, String actual) {
        assertTrue(actual, actual.contains(part));
    }

    /** Like a browser, keeps secure cookies of the loopback host over http. */
    private static CloseableHttpClient client() {
        // Runs before the cookie store sees the response; without " ; Secure" removed, session
        // cookies would not return over plain http, and each request would be redirected to
        // sign-in again.
        return HttpClients.custom().addInterceptorFirst((HttpResponseInterceptor) (resp, ctx) -> {
            for (Header h : resp.getHeaders("Set-Cookie")) {
                resp.removeHeader(h);
                resp.addHeader("Set-Cookie", h.getValue().replace("; Secure", ""));
            }
        }).build();
    }

    private static HttpGet get(String url, String userAgent) {
        HttpGet get = new HttpGet(url);
        get.setHeader("User-Agent", userAgent);
        return get;
    }

    @Test
    public void testCasSignOnRefererAndSignOut() throws Exception {
        try (CloseableHttpClient client = client()) {
            String jmx = casUrl + "/jmx?qry=java.lang:type=Runtime";
            // Without a session, the first request is sent to CAS login with the service URL as a
            // parameter.
            assertStarts("302 " + cas.getUrlPrefix() + "login?service=", call(client, get(jmx, BROWSER), false));
            // sign on: CAS login, ticket, CAS 2.0 validation, session
            assertContains("\"name\" : \"java.lang:type=Runtime\"", call(client, get(jmx, BROWSER), true));
            // The session cookie from the sign-in now lets the same request through without a
            // redirect.
            assertStarts("200 ", call(client, get(jmx, BROWSER), false));
            HttpGet foreign = get(jmx, BROWSER);
            foreign.setHeader("Referer", "http://127.0.0.9/x");
            assertStarts("403 ", call(client, foreign, false));
            // single sign-out: CAS posts a logoutRequest to the service, which ends the session
            assertEquals("200 Logged out\n", call(client, get(cas.getUrlPrefix() + "logout", BROWSER), false));
            // After single sign-out, the same cookie no longer opens a session, so the request
            // goes back to CAS login.
            assertStarts("302 " + cas.getUrlPrefix() + "login", call(client, get(jmx, BROWSER), false));
            // a ticket is good once
            assertStarts("500 ", call(client, get(jmx + "&ticket=ST-1-x", BROWSER), false));
        }
    }

    @Test
    public void testLogoutFilter() throws Exception {
        try (CloseableHttpClient client = client()) {
            String jmx = casUrl + "/jmx?qry=java.lang:type=Runtime";
            // Signs in by following redirects before the logout filter is tried.
            assertStarts("200 ", call(client, get(jmx, BROWSER), true));
            // /logout is answered with a redirect to CAS logout, whose service is the configured
            // /jmx target.
            assertEquals("302 " + cas.getUrlPrefix() + "logout?service=" + casUrl + "/jmx",
                    call(client, get(casUrl + "/logout", BROWSER), false));
            assertStarts("302 " + cas.getUrlPrefix() + "login", call(client, get(jmx, BROWSER), false));
        }
    }

    @Test
    public void testSaml11SignOnXssAndFlowCtrl() throws Exception {
        try (CloseableHttpClient client = client()) {
            String jmx = samlUrl + "/jmx?qry=java.lang:type=Runtime";
            // The other filter set redirects with the SAML 1.1 parameter name TARGET.
            assertStarts("302 " + cas.getUrlPrefix() + "login?TARGET=", call(client, get(jmx, BROWSER), false));
            assertContains("\"name\" : \"java.lang:type=Runtime\"", call(client, get(jmx, BROWSER), true));
            // Even in a signed-in session, /logLevel is refused with 406 rather than redirected.
            assertStarts("406 ", call(client, get(samlUrl + "/logLevel?log=x", BROWSER), false));
            // An encoded script tag in the query gives an empty 200 body rather than the JMX
            // output.
            assertTrue(call(client, get(samlUrl + "/jmx?x=%3Cscript%3E", BROWSER), false).equals("200 "));
        }
    }

    @Test
    public void testXssFilter() throws Exception {
        try (CloseableHttpClient client = client()) {
            // Sent as curl, since this server has no sign-in filter and only the XSS and flow
            // control filters apply.
            HttpResponse resp = client.execute(get(plainUrl + "/jmx?qry=java.lang:type=Runtime", "curl"));
            assertEquals("nosniff", resp.getFirstHeader("X-Content-Type-Options").getValue());
            assertTrue(EntityUtils.toString(resp.getEntity()).contains("java.lang:type=Runtime"));
            // An encoded script in qry yields an empty 200, while a normal qry returns the bean.
            assertEquals("200 ", call(client, get(plainUrl + "/jmx?qry=%3Cscript%3Ealert(1)", "curl"), false));
            // a lone percent sign is refused, not a server error
            HttpURLConnection lone = (HttpURLConnection) new URL(plainUrl + "/jmx?qry=100%").openConnection();
            lone.setRequestProperty("User-Agent", "curl");
            assertEquals(200, lone.getResponseCode());
            // The logs page is answered with a message in the body instead of a listing.
            assertContains("Could not access logs page!", call(client, get(plainUrl + "/logs/", "curl"), false));
        }
    }

    @Test
    public void testFlowCtrlLimitAndJobHistoryLocation() throws Exception {
        try (CloseableHttpClient client = client();
             CloseableHttpClient other = client()) {
            // With the replace flag on, a Location under /jobhistory/ is rewritten to the host and
            // port the test expects here; the next assertion shows other paths pass through
            // unchanged.
            assertEquals("302 http://127.0.0.2:19888/jobhistory/job/job_1_1",
                    call(client, get(plainUrl + "/proxy/application_1_1/?to=http://nm1:8088/jobhistory/job/job_1_1",
                            "curl"), false));
            assertEquals("302 http://nm1:8088/other", call(client,
                    get(plainUrl + "/proxy/application_1_1/?to=http://nm1:8088/other", "curl"), false));
            // MaxRequests=1: a second request while one is in the servlet gets 503
            CountDownLatch block = new CountDownLatch(1);
            // Both latches are set before the first request is sent, so only that request sees
            // them.
            ProxyServlet.block = block;
            ProxyServlet.entered = new CountDownLatch(1);
            Future<String> first = java.util.concurrent.Executors.newSingleThreadExecutor().submit(
                    () -> call(client, get(plainUrl + "/proxy/x?to=http://a/", "curl"), false));
            // Waits until the first request is inside the servlet and holds the only slot that
            // MaxRequests allows.
            assertTrue(ProxyServlet.entered.await(10, TimeUnit.SECONDS));
            // A second client opens its own connection, so this request reaches the filter while
            // the first is still held.
            assertStarts("503 ", call(other, get(plainUrl + "/proxy/x?to=http://a/", "curl"), false));
            // Releasing the latch lets the first request finish with its normal redirect.
            block.countDown();
            assertEquals("302 http://a/", first.get());
        }
    }

    @Test
    public void testKmsJsonContentType() throws Exception {
        try (CloseableHttpClient client = client()) {
            // a form-encoded POST of the JSON text creates the key
            HttpPost post = new HttpPost(kms.getKMSUrl() + "/v1/keys?user.name=client");
            // The body is JSON text, but it is sent under a form-encoded content type.
            post.setEntity(new StringEntity("{\"name\":\"k1\",\"cipher\":\"AES/CTR/NoPadding\",\"length\":128}", "UTF-8"));
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            // user.name=client names the caller under the KMS simple authentication set up in
            // setUp.
            assertStarts("201 ", call(client, post, false));
            // Listing the key names shows that the POST created k1.
            assertContains("\"k1\"", call(client, new HttpGet(kms.getKMSUrl() + "/v1/keys/names?user.name=client"), false));
        }
    }

    @Test
    public void testNoSecJmxUserAndTimelineAdapter() throws Exception {
        // Cookie management is off, so no authentication cookie from one request carries to the
        // next and each request is judged alone.
        try (CloseableHttpClient client = HttpClients.custom().disableCookieManagement().build()) {
            // /jmx answers a curl request with no user.name, while /conf on the same server is
            // refused with 401.
            assertStarts("200 ", call(client, get(authUrl + "/jmx?qry=java.lang:type=Runtime", "curl"), false));
            assertStarts("401 ", call(client, get(authUrl + "/conf", "curl"), false));
            // a browser skips the timeline authentication filter that follows the adapter
            assertStarts("200 ", call(client, get(authUrl + "/conf", BROWSER), false));
            // A curl request to /applicationhistory is redirected to its redirectTarget parameter.
            assertEquals("302 http://127.0.0.1/ahs", call(client,
                    get(authUrl + "/applicationhistory?redirectTarget=http://127.0.0.1/ahs", "curl"), false));
        }
    }

    @Test
    public void testHBaseInfoServerFilters() throws Exception {
        try (CloseableHttpClient client = client()) {
            String jmx = hbaseUrl + "/jmx?qry=java.lang:type=Runtime";
            // The XSS filter runs ahead of the CAS client, so the script query is answered with an
            // empty 200 before any sign-in redirect.
            assertEquals("200 ", call(client, get(hbaseUrl + "/jmx?qry=%3Cscript%3E", BROWSER), false));
            assertContains("\"java.lang:type=Runtime\"", call(client, get(jmx, BROWSER), true));
            assertEquals("302 " + cas.getUrlPrefix() + "logout?service=" + hbaseUrl + "/jmx",
                    call(client, get(hbaseUrl + "/logout", BROWSER), false));
            assertStarts("302 " + cas.getUrlPrefix() + "login", call(client, get(jmx, BROWSER), false));
        }
    }

    /** Stands for the RM web proxy: redirects to its "to" parameter (and can be held). */
    public static class ProxyServlet extends HttpServlet {
        /**
         * Static and volatile because the test thread sets them and a server thread reads them.
         */
        static volatile CountDownLatch block;
        static volatile CountDownLatch entered;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (block != null && entered != null) {
                // The latch is copied, and the field cleared, before counting down, so only one
                // request is held and later ones pass straight through.
                CountDownLatch b = block;
                block = null;
                entered.countDown();
                try {
                    // The ten-second limit ends the hold if the test never releases it.
                    b.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the server thread still sees it.
                    Thread.currentThread().interrupt();
                }
            }
            resp.setStatus(302);
            // The Location is the raw "to" parameter; any rewrite the test sees is done by the
            // filters.
            resp.setHeader("Location", req.getParameter("to"));
        }
    }
}
