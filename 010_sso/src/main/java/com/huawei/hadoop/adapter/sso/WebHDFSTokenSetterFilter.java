/*
 * Attaches a delegation token to browser webhdfs requests whose user has been authenticated by
 * CAS. init takes the process login user and builds a private Configuration, switching
 * fs.defaultFS inside a DFSRouter process and, on an observer NameNode, adding this node to the HA
 * id list. doFilter finds the CAS user and reuses a token stored in the session under a per-user
 * key. Failing that, it calls getToken, which checks proxy-user rules and then consults a
 * process-wide cache, whose entries expire 30 minutes after writing, before fetching a fresh token
 * in getTokenInternal. The token is then exposed to the rest of the chain as the delegation
 * parameter and appended to the query string.
 */
package com.huawei.hadoop.adapter.sso;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authorize.AuthorizationException;
import org.apache.hadoop.security.authorize.ProxyUsers;
import org.apache.hadoop.security.token.Token;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHDFSTokenSetterFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(WebHDFSTokenSetterFilter.class);

    /**
     * Session attribute key prefix; the user name is appended so each user gets a separate slot in
     * the session.
     */
    private static final String WEB_HDFS_DELEGATION_TOKEN = "_WEB_HDFS_DELEGATION_TOKEN_";

    private static final Path ROOT_PATH = new Path("/");

    /**
     * Login user of the server process, set in init; tokens are fetched either as this user or as
     * a proxy user built on it.
     */
    private UserGroupInformation ugi = null;

    private final Configuration conf = new Configuration();

    /**
     * True when this NameNode's id is listed in dfs.namenode.observer.ids for its nameservice; set
     * by modifyConf.
     */
    private boolean isObserverNN;

    /**
     * Static, so it is shared by every filter instance and keyed by user name: a user whose
     * session has no token reuses one written to the cache within the last 30 minutes instead of
     * fetching a new one.
     */
    private static final Cache<String, String> USER_TOKEN_CACHE = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.MINUTES).build();

    /**
     * 初始化ugi
     *
     * @param filterConfig FilterConfig
     * @throws ServletException ServletException
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            ugi = UserGroupInformation.getLoginUser();
            // The bottom frame of the current thread's stack names the class that started the
            // thread; when that is DFSRouter, fs.defaultFS is replaced by the router's internal
            // value.
            StackTraceElement[] traceElement = Thread.currentThread().getStackTrace();
            if (traceElement.length > 0) {
                String mainClass = traceElement[traceElement.length - 1].getClassName();
                // DFSRouter进程使用内部的defaultFS
                if (mainClass.equals("org.apache.hadoop.hdfs.server.federation.router.DFSRouter")) {
                    conf.set("fs.defaultFS", conf.get("dfs.router.internal.defaultFS"));
                }
            }
        } catch (Exception e) {
            LOG.error("WebHDFSTokenSetterFilter init failed", e);
            // Any failure here, including getLoginUser, aborts filter startup with a
            // ServletException.
            throw new ServletException(e);
        }
        // Runs after the possible defaultFS switch so both changes land in the same conf that
        // getTokenInternal later uses.
        modifyConf();
    }

    /**
     * 修改Observer节点的active_standby ids
     */
    private void modifyConf() {
        String currentNNID = conf.get("dfs.ha.namenode.id");
        String currentNS = conf.get("dfs.current.nameservice");
        // Example: with dfs.current.nameservice=ns1, dfs.ha.namenode.id=nn3 and
        // dfs.namenode.observer.ids.ns1=nn3, this node counts as an observer.
        Collection<String> observerNNList = conf.getStringCollection("dfs.namenode.observer.ids." + currentNS);
        // Normal NN dealing
        isObserverNN = observerNNList.contains(currentNNID);

        if (!isObserverNN) {
            return;
        }

        String activeStandbyNNIds = conf
                .get("dfs.namenode.active_standby.ids." + currentNS);

        // Observer NN dealing
        String confName = "dfs.ha.namenodes." + currentNS;
        // Continuing the example, dfs.namenode.active_standby.ids.ns1=nn1,nn2 sets
        // dfs.ha.namenodes.ns1 to nn1,nn2,nn3, so the HA node list that FileSystem.get(conf) sees
        // also contains this observer.
        String confValue = activeStandbyNNIds + "," + currentNNID;
        LOG.info("Modify the Observer NN's {} value to {}.", confName, confValue);
        conf.set(confName, confValue);
    }

    @Override
    public void destroy() {
    }

    /**
     * 为浏览器访问的webhdfs请求附加delegation token
     *
     * @param request ServletRequest
     * @param response ServletResponse
     * @param filterChain FilterChain
     * @throws IOException IOException
     * @throws ServletException ServletException
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain
            filterChain) throws IOException, ServletException {
        // 将ServletRequest强转成HttpServletRequest
        final HttpServletRequest httpRequest = (HttpServletRequest) request;

        String servletPath = httpRequest.getServletPath();

        // Only browser requests under /webhdfs get a token; everything else is passed on
        // unchanged.
        if (!StringUtils.startsWith(servletPath, "/webhdfs")
                || !StringUtils.startsWith(httpRequest.getHeader("User-Agent"), "Mozilla")) {
            filterChain.doFilter(request, response);
            return;
        }

        // 用户登出不走filter
        if ("POST".equals(httpRequest.getMethod()) && StringUtils
                .isNotBlank(httpRequest.getParameter("logoutRequest"))) {
            filterChain.doFilter(request, response);
            return;
        }

        String tokenString = httpRequest.getParameter("delegation");
        // A request that already supplies a delegation parameter keeps its own value.
        if (tokenString != null) {
            filterChain.doFilter(httpRequest, response);
            return;
        }

        // getSession(false) never creates a session. Without a session or a CAS user, token stays
        // null, and the wrapper then returns the same delegation value and query string as the
        // original request.
        HttpSession session = httpRequest.getSession(false);
        String remoteUser = getUserName(httpRequest);
        String token = null;

        // 获取delegation token
        if (session != null && remoteUser != null) {
            // 尝试从session中获取token
            token = getTokenFromSesson(session, remoteUser);

            // getToken returns null on failure, and storing null through setAttribute removes the
            // attribute under the Servlet API, so the next request tries again.
            if (token == null) {
                token = getToken(remoteUser, httpRequest);
                // cache the token in session
                setTokenToSession(session, remoteUser, token);
            }
        }

        // 为request包装一个delegation token
        final String tokenStr = token;
        // The token is injected in two places: getParameter for code that reads the delegation
        // parameter, and getQueryString for code that rebuilds the URL.
        HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(httpRequest) {
            @Override
            public String getParameter(String name) {
                if ("delegation".equals(name)) {
                    return tokenStr;
                }
                return super.getParameter(name);
            }

            @Override
            public String getQueryString() {
                String queryString = super.getQueryString();
                if (tokenStr == null) {
                    return queryString;
                }
                // Example: the query op=LISTSTATUS becomes op=LISTSTATUS&delegation=<token>, and
                // an empty or missing query becomes just delegation=<token>; the token text comes
                // from encodeToUrlString.
                String addedToken = "delegation=" + tokenStr;
                if (StringUtils.isBlank(queryString)) {
                    return addedToken;
                } else {
                    return queryString + "&" + addedToken;
                }
            }
        };

        filterChain.doFilter(wrapper, response);
    }

    private void setTokenToSession(HttpSession session, String remoteUser, String token) {
        session.setAttribute(WEB_HDFS_DELEGATION_TOKEN + remoteUser, token);
    }

    private String getTokenFromSesson(HttpSession session, String remoteUser) {
        return (String)session.getAttribute(WEB_HDFS_DELEGATION_TOKEN + remoteUser);
    }

    /**
     * 获取token，这里不做retry，失败返回null
     *
     * @param remoteUser String
     * @param request ServletRequest
     * @return String
     */
    private String getToken(final String remoteUser, final ServletRequest request) {
        try {
            // The server's own user needs no check. Any other user must be allowed, under the
            // ProxyUsers rules, to be impersonated by the login user from this client address. The
            // check runs before the cache lookup, so even a cached token is handed out only after
            // the current request passes it.
            if (!StringUtils.equals(remoteUser, ugi.getShortUserName())) {
                ProxyUsers.authorize(UserGroupInformation.createProxyUser(remoteUser, ugi),
                        request.getRemoteAddr());
            }
            // Checked exceptions thrown by the loader reach this method wrapped in
            // ExecutionException; both that and a failed authorization are logged and turned into
            // a null result.
            return USER_TOKEN_CACHE.get(remoteUser, new Callable<String>() {
                public String call() throws IOException, InterruptedException {
                    return getTokenInternal(remoteUser, request);
                }
            });
        } catch (ExecutionException e) {
            LOG.error("Failed to get token of {}.", remoteUser, e);
            return null;
        } catch (AuthorizationException e) {
            LOG.error("Failed to get token of {}.", remoteUser, e);
            return null;
        }
    }

    /**
     * Runs only on a cache miss and returns the new token as a URL-safe string.
     */
    private String getTokenInternal(String remoteUser, ServletRequest request)
            throws IOException, InterruptedException {
        UserGroupInformation ownerUgi;
        LOG.info("Require token for {}.", remoteUser);
        // 判断是否是代理用户
        if (StringUtils.equals(remoteUser, ugi.getShortUserName())) {
            ownerUgi = ugi;
        } else {
            String remoteAddr = request.getRemoteAddr();
            ownerUgi = UserGroupInformation.createProxyUser(remoteUser, ugi);
            // The proxy user built here is the one doAs runs under, and it is authorized against
            // the same client address.
            ProxyUsers.authorize(ownerUgi, remoteAddr);
        }

        try {
            return ownerUgi.doAs(new PrivilegedExceptionAction<String>() {
                public String run() throws IOException {
                    // FileSystem.get caches instances per user, which is why the instance created
                    // for a proxy user is released in the finally block.
                    FileSystem fs = FileSystem.get(conf);
                    Token token = fs.getDelegationToken(null);
                    if (token == null) {
                        throw new IOException("Failed to getDelegationToken. token==null.");
                    }
                    // On an observer node, a getFileStatus on / is also issued; a failure there is
                    // only logged at debug level and does not affect the returned token.
                    if (isObserverNN) {
                        try {
                            fs.getFileStatus(ROOT_PATH);
                        } catch (IOException e) {
                            LOG.debug("Failed to getFileStatus.", e);
                        }
                    }
                    return token.encodeToUrlString();
                }
            });
        } finally {
            // The login user's FileSystem stays cached; only the per-request proxy user's
            // instances are closed, whether or not doAs threw.
            if (ownerUgi != ugi) {
                FileSystem.closeAllForUGI(ownerUgi);
            }
        }
    }

    /**
     * 获取当前请求用户
     *
     * @param hsreq HttpServletRequest
     * @return String
     */
    private String getUserName(HttpServletRequest hsreq) {
        // The CAS assertion is read from the session when one exists, otherwise from a request
        // attribute; a missing assertion or principal gives a null user.
        HttpSession session = hsreq.getSession(false);
        Assertion assertion = session == null ? (Assertion) hsreq
                .getAttribute("_const_cas_assertion_") :
                (Assertion) session.getAttribute("_const_cas_assertion_");
        AttributePrincipal principal = assertion == null ? null : assertion.getPrincipal();
        return principal == null ? null : principal.getName();
    }

}
