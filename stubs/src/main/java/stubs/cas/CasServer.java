/*
 * Stand-in for a CAS single sign-on server (the outside sign-in service that the CAS client
 * filters of 010_sso, 012_datasight and 003 talk to). It serves, under /cas:
 *   /login          issues a service ticket for the user (the "username" parameter, else the
 *                   user of the CASTGC cookie, else the default user) and redirects back to
 *                   "service" with "ticket", or to "TARGET" with "SAMLart";
 *   /serviceValidate CAS 2.0 validation of a ticket it issued (single use, same service);
 *   /samlValidate   SAML 1.1 validation (SOAP request with AssertionArtifact);
 *   /logout         sends a logoutRequest (SessionIndex = ticket) to every service the CASTGC
 *                   cookie's login gave a ticket for, then redirects to "service" if given.
 * No passwords: whoever asks is signed in.
 * Usage: bin/run stubs.cas.CasServer [port] [defaultUser]
 */
package stubs.cas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.jasig.cas.client.util.SamlUtils;

public class CasServer {
    private static final Pattern ARTIFACT = Pattern.compile("<[\\w:]*AssertionArtifact>([^<]*)<");
    private static final Pattern TGC = Pattern.compile("CASTGC=([\\w-]+)");

    private final HttpServer server;
    private final String defaultUser;
    private final AtomicLong counter = new AtomicLong();
    /** ticket -> {service, user} */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<>();
    /** TGT -> user */
    private final Map<String, String> logins = new ConcurrentHashMap<>();
    /** TGT -> {service, ticket} issued under it */
    private final Map<String, List<String[]>> issued = new ConcurrentHashMap<>();

    public CasServer(int port, String defaultUser) throws IOException {
        this.defaultUser = defaultUser;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cas/login", this::login);
        server.createContext("/cas/serviceValidate", this::serviceValidate);
        server.createContext("/cas/samlValidate", this::samlValidate);
        server.createContext("/cas/logout", this::logout);
    }

    public CasServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL prefix, e.g. http://127.0.0.1:8443/cas/ */
    public String getUrlPrefix() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cas/";
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> params = query(ex);
        String tgt = tgt(ex);
        String user = params.get("username");
        if (user == null) {
            user = tgt != null && logins.containsKey(tgt) ? logins.get(tgt) : defaultUser;
        }
        // The CAS protocol's renew and gateway parameters are ignored here, so a request carrying
        // gateway still signs the user in and gets a ticket.
        if (tgt == null || !user.equals(logins.get(tgt))) {
            tgt = "TGT-" + counter.incrementAndGet() + "-" + UUID.randomUUID();
            logins.put(tgt, user);
            issued.put(tgt, new ArrayList<String[]>());
            ex.getResponseHeaders().add("Set-Cookie", "CASTGC=" + tgt + "; Path=/cas");
        }
        boolean saml = params.containsKey("TARGET");
        String service = saml ? params.get("TARGET") : params.get("service");
        if (service == null) {
            send(ex, 200, "text/plain", "Logged in as " + user + "\n");
            return;
        }
        // Tickets issued here stay valid until they are validated, with none of the short timeout
        // a CAS server applies to an unused service ticket.
        String ticket = "ST-" + counter.incrementAndGet() + "-" + UUID.randomUUID();
        tickets.put(ticket, new String[] {service, user});
        issued.get(tgt).add(new String[] {service, ticket});
        redirect(ex, service + (service.contains("?") ? "&" : "?") + (saml ? "SAMLart=" : "ticket=") + ticket);
    }

    private String check(String ticket, String service) throws IOException {
        String[] t = ticket == null ? null : tickets.remove(ticket);
        // the service is compared URL-decoded: clients encode its query once or not at all
        String user = t != null && service != null && URLDecoder.decode(t[0], "UTF-8").equals(
                URLDecoder.decode(service, "UTF-8")) ? t[1] : null;
        System.out.println("validate " + ticket + " for " + service + ": " + (user != null ? user
                : t == null ? "unknown ticket" : "issued for " + t[0]));
        return user;
    }

    private void serviceValidate(HttpExchange ex) throws IOException {
        Map<String, String> params = query(ex);
        String ticket = params.get("ticket");
        String user = check(ticket, params.get("service"));
        // A ticket validated for a service other than its own also answers INVALID_TICKET here,
        // where the CAS protocol specifies INVALID_SERVICE.
        String body = user != null
                ? "<cas:authenticationSuccess><cas:user>" + esc(user) + "</cas:user></cas:authenticationSuccess>"
                : "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + esc(ticket)
                        + " not recognized</cas:authenticationFailure>";
        send(ex, 200, "text/xml", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body
                + "</cas:serviceResponse>");
    }

    private void samlValidate(HttpExchange ex) throws IOException {
        String service = query(ex).get("TARGET");
        Matcher m = ARTIFACT.matcher(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
        String user = m.find() ? check(m.group(1).trim(), service) : null;
        long now = System.currentTimeMillis();
        String assertion = "";
        String status = "samlp:RequestDenied";
        // The assertion carries only the user's name, with no attribute statement, unlike a CAS
        // server configured to release user attributes.
        if (user != null) {
            status = "samlp:Success";
            assertion = "<Assertion xmlns=\"urn:oasis:names:tc:SAML:1.0:assertion\" AssertionID=\"_"
                    + UUID.randomUUID() + "\" IssueInstant=\"" + utc(now) + "\" Issuer=\"localhost\""
                    + " MajorVersion=\"1\" MinorVersion=\"1\"><Conditions NotBefore=\"" + utc(now)
                    + "\" NotOnOrAfter=\"" + utc(now + 30000) + "\"><AudienceRestrictionCondition><Audience>"
                    + esc(service) + "</Audience></AudienceRestrictionCondition></Conditions>"
                    + "<AuthenticationStatement AuthenticationInstant=\"" + utc(now) + "\""
                    + " AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\"><Subject>"
                    + "<NameIdentifier>" + esc(user) + "</NameIdentifier></Subject></AuthenticationStatement>"
                    + "</Assertion>";
        }
        send(ex, 200, "text/xml", "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><Response xmlns=\"urn:oasis:names:tc:SAML:1.0:protocol\""
                + " xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" IssueInstant=\"" + utc(now)
                + "\" MajorVersion=\"1\" MinorVersion=\"1\" ResponseID=\"_" + UUID.randomUUID() + "\">"
                + "<Status><StatusCode Value=\"" + status + "\"/></Status>" + assertion
                + "</Response></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    private void logout(HttpExchange ex) throws IOException {
        String tgt = tgt(ex);
        List<String[]> services = tgt == null ? null : issued.remove(tgt);
        if (services != null) {
            logins.remove(tgt);
            for (String[] s : services) {
                sendLogoutRequest(s[0], s[1]);
            }
        }
        ex.getResponseHeaders().add("Set-Cookie", "CASTGC=; Path=/cas; Max-Age=0");
        String service = query(ex).get("service");
        if (service != null) {
            redirect(ex, service);
        } else {
            send(ex, 200, "text/plain", "Logged out\n");
        }
    }

    private void sendLogoutRequest(String service, String ticket) {
        String message = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-"
                + counter.incrementAndGet() + "\" Version=\"2.0\" IssueInstant=\"" + utc(System.currentTimeMillis())
                + "\"><saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">@NOT_USED@</saml:NameID>"
                + "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(service).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("logoutRequest=" + URLEncoder.encode(message, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("logoutRequest for " + ticket + " to " + service + ": " + conn.getResponseCode());
            conn.disconnect();
        } catch (IOException e) {
            System.out.println("logoutRequest to " + service + " failed: " + e);
        }
    }

    private static String tgt(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = cookie == null ? null : TGC.matcher(cookie);
        return m != null && m.find() ? m.group(1) : null;
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    params.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String utc(long time) {
        return SamlUtils.formatForUtcTime(new Date(time));
    }

    private static String esc(String s) {
        return StringEscapeUtils.escapeXml(s);
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/plain", "");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + ";charset=UTF-8");
        try (InputStream in = ex.getRequestBody()) {
            IOUtils.toByteArray(in);
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CasServer cas = new CasServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "admin").start();
        System.out.println("CAS server at " + cas.getUrlPrefix());
    }
}
