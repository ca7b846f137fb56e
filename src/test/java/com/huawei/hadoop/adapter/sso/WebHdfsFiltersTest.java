/*
 * Starts a MiniDFSCluster whose NameNode web server carries the WebHDFS location setter filter. It
 * also starts a separate HttpServer2 with the CAS client filter followed by the token setter
 * filter, in front of TokenOwnerServlet. The token filter finds the cluster through a site file
 * that setUp writes into the test classpath and registers as a default resource, so that step has
 * to come before the second server starts. One test signs in through CAS and reads back whose
 * token the servlet received; the other reads the NameNode's own OPEN response.
 */
package com.huawei.hadoop.adapter.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.http.HttpServer2;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authorize.ProxyUsers;
import org.apache.hadoop.security.token.Token;
import org.apache.http.Header;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.cas.CasServer;

/**
 * The WebHDFS filters: the prefix filter in a NameNode's web server, and the delegation-token
 * filter for a CAS user, with tokens from that NameNode.
 */
public class WebHdfsFiltersTest {
    private static MiniDFSCluster dfs;
    private static CasServer cas;
    private static HttpServer2 web;
    private static String webUrl;

    @BeforeClass
    public static void setUp() throws Exception {
        String me = UserGroupInformation.getCurrentUser().getShortUserName();
        Configuration conf = new Configuration();
        // Lets the NameNode hand out delegation tokens although security is off.
        conf.setBoolean("dfs.namenode.delegation.token.always-use", true);
        // Wildcard proxy-user rights let the current user obtain tokens on behalf of the CAS user
        // alice.
        conf.set("hadoop.proxyuser." + me + ".hosts", "*");
        conf.set("hadoop.proxyuser." + me + ".groups", "*");
        conf.set("hadoop.http.filter.initializers", WebHDFSLocationSetterFilterInitializer.class.getName());
        dfs = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        dfs.waitActive();
        // A ten-byte file /f with replication 1 and seed 0, for the OPEN request in
        // testProxyPrefixInNameNode.
        DFSTestUtil.createFile(dfs.getFileSystem(), new Path("/f"), 10, (short) 1, 0L);
        // Applies the proxy-user settings to this JVM's static ProxyUsers.
        ProxyUsers.refreshSuperUserGroupsConfiguration(conf);
        // the token filter reads the cluster's client configuration from the classpath, as on a NameNode host
        File site = new File(WebHdfsFiltersTest.class.getResource("/jhs-info.xml").toURI()).getParentFile();
        try (OutputStream out = new FileOutputStream(new File(site, "webhdfs-test-site.xml"))) {
            Configuration client = new Configuration(false);
            client.set("fs.defaultFS", dfs.getFileSystem().getUri().toString());
            client.writeXml(out);
        }
        // From here on, every new Configuration in this JVM loads fs.defaultFS from that file.
        Configuration.addDefaultResource("webhdfs-test-site.xml");

        cas = new CasServer(0, "alice").start();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        webUrl = "http://127.0.0.1:" + port;
        conf = new Configuration();
        conf.set("hadoop.http.filter.initializers", CASClientFilter.class.getName() + ","
                + WebHDFSTokenSetterFilterInitializer.class.getName());
        conf.set("cas.conf.casServerLoginUrl", cas.getUrlPrefix() + "login");
        conf.set("cas.conf.casServerUrlPrefix.on", cas.getUrlPrefix());
        conf.set("cas.conf.serverName.on", webUrl);
        web = new HttpServer2.Builder().setName("test").addEndpoint(URI.create(webUrl)).setConf(conf).build();
        // The servlet has to be added before start and is mapped under /webhdfs/ so the token
        // filter covers it.
        web.addServlet("webhdfs", "/webhdfs/*", TokenOwnerServlet.class);
        web.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (web != null) {
            web.stop();
        }
        if (cas != null) {
            cas.stop();
        }
        if (dfs != null) {
            dfs.shutdown();
        }
    }

    @Test
    public void testDelegationTokenForCasUser() throws Exception {
        // Strips " ; Secure" from cookies so the session cookie is sent back over plain http.
        try (CloseableHttpClient client = HttpClients.custom().addInterceptorFirst((HttpResponseInterceptor) (r, c) -> {
            for (Header h : r.getHeaders("Set-Cookie")) {
                r.removeHeader(h);
                r.addHeader("Set-Cookie", h.getValue().replace("; Secure", ""));
            }
        }).build()) {
            HttpGet login = new HttpGet(webUrl + "/jmx?qry=java.lang:type=Runtime");
            login.setHeader("User-Agent", "Mozilla/5.0");
            // Redirects are followed by default, so this one request completes the whole CAS
            // sign-in and ends at 200.
            assertEquals(200, client.execute(login).getStatusLine().getStatusCode());
            HttpGet list = new HttpGet(webUrl + "/webhdfs/v1/?op=LISTSTATUS");
            list.setHeader("User-Agent", "Mozilla/5.0");
            String first = EntityUtils.toString(client.execute(list).getEntity());
            // The servlet answers "owner token", so the owner here is the CAS user, not the
            // process user.
            assertTrue(first, first.startsWith("alice "));
            // the session keeps the token
            assertEquals(first, EntityUtils.toString(client.execute(list).getEntity()));
            // no CAS user, or not a browser: no token
            HttpGet curl = new HttpGet(webUrl + "/webhdfs/v1/?op=LISTSTATUS");
            curl.setHeader("User-Agent", "curl");
            // Same client and session, but a curl agent: the filter adds no token, and the servlet
            // answers none.
            assertEquals("none", EntityUtils.toString(client.execute(curl).getEntity()));
        }
    }

    @Test
    public void testProxyPrefixInNameNode() throws Exception {
        // Addresses the NameNode directly; noredirect=true makes OPEN return the DataNode location
        // as JSON instead of a redirect.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + dfs.getNameNode().getHttpAddress().getHostString()
                + ":" + dfs.getNameNode().getHttpAddress().getPort() + "/webhdfs/v1/f?op=OPEN&noredirect=true")
                .openConnection();
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        String body = IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
        assertTrue(body, body.startsWith("{\"Location\":\"" + System.getenv("PROXY_PREFIX") + "http://"));
    }

    /** Stands for WebHDFS behind the filter: tells whose delegation token the request carries. */
    public static class TokenOwnerServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String delegation = req.getParameter("delegation");
            // Without a delegation parameter, the filter did not add a token.
            if (delegation == null) {
                resp.getWriter().write("none");
                return;
            }
            Token<?> token = new Token<>();
            // Decodes the URL-safe token string from the query back into a Token.
            token.decodeFromUrlString(delegation);
            // The identifier is cast to read its owner; the reply is the owner, a space, then the
            // token string unchanged.
            resp.getWriter().write(((org.apache.hadoop.security.token.delegation.AbstractDelegationTokenIdentifier)
                    token.decodeIdentifier()).getOwner() + " " + delegation);
        }
    }
}
