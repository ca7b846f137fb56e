/*
 * Handles CAS single sign-out for a web server. It classifies requests as ticket requests or
 * logout requests. On a ticket request it records the session under the ticket in
 * HadoopSessionManager. On a logout request it parses the CAS logout XML, removes and invalidates
 * the matching session, and writes an audit record. Parameter names default to "ticket" and
 * "logoutRequest" and can be replaced through init. recordSession and destroySession read the same
 * parameters that isTokenRequest and isLogoutRequest test.
 */
package com.huawei.hadoop.adapter.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.http.HtmlQuoting;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.XmlUtils;

public class HadoopSingleSignOutHandler {
    private static final Log LOG = LogFactory.getLog(HadoopSingleSignOutHandler.class.getName());

    private String artifactParameterName = "ticket";
    private String logoutParameterName = "logoutRequest";

    /**
     * The check ignores case, so "multipart/form-data; boundary=x" gives true, and a null request
     * or a missing Content-Type gives false.
     */
    public static boolean isMultipartRequest(final HttpServletRequest request) {
        if (null == request) {
            return false;
        }
        return request.getContentType() != null && request.getContentType().toLowerCase().startsWith("multipart");
    }

    private String safeGetParameter(final HttpServletRequest request, final String parameter) {
        String value = null;
        // A logout request may carry its parameter in a POST body. Other parameters are read only
        // when their name appears in the query string. The POST branch compares with
        // logoutParameterName.
        if ("POST".equals(request.getMethod()) && this.logoutParameterName.equals(parameter)) {
            value = request.getParameter(parameter);
        } else if (request.getQueryString() != null && request.getQueryString().indexOf(parameter) != -1) {
            value = request.getParameter(parameter);
        }
        // Turns HTML entities back into characters before the value is tested or parsed.
        return HtmlQuoting.unquoteHtmlChars(value);
    }

    /**
     * Both names replace the defaults as given.
     */
    public void init(String artifactParameterName, String logoutParameterName) {
        this.artifactParameterName = artifactParameterName;
        this.logoutParameterName = logoutParameterName;
    }

    public boolean isTokenRequest(HttpServletRequest request) {
        // A missing, empty or whitespace-only ticket means the request is not a token request.
        return CommonUtils.isNotBlank(safeGetParameter(request, this.artifactParameterName));
    }

    public boolean isLogoutRequest(HttpServletRequest request) {
        // A multipart POST is never treated as a logout, even when it carries a logoutRequest
        // field.
        return "POST".equals(request.getMethod()) && !isMultipartRequest(request)
                && CommonUtils.isNotBlank(safeGetParameter(request, this.logoutParameterName));
    }

    public void recordSession(HttpServletRequest request) {
        // Creates a container session when the request has none.
        HttpSession session = request.getSession(true);

        String token = safeGetParameter(request, this.artifactParameterName);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Recording session for ticket request");
        }
        HttpSession sessionInMem = HadoopSessionManager.getSessionByID(session.getId());
        // When the registry already holds a session for this ID, that stored object is stamped and
        // registered, so all tokens of the ID point to one object.
        if (sessionInMem != null) {
            session = sessionInMem;
        }
        //Set last update time.
        session.setAttribute(HadoopSessionManager.FI_LAST_UPDATE_TIME, System.currentTimeMillis());
        // The ticket parameter becomes the token that a later logout finds through SessionIndex.
        HadoopSessionManager.addSessionByToken(token, session);
    }

    public void destroySession(HttpServletRequest request) {
        String logoutMessage = safeGetParameter(request, this.logoutParameterName);
        LOG.debug("Logout request: " + logoutMessage);
        // The SessionIndex element carries the ticket recorded by recordSession, and a blank value
        // means nothing is removed.
        String token = XmlUtils.getTextForElement(logoutMessage, "SessionIndex");
        if (CommonUtils.isNotBlank(token)) {
            // Drops every token of the session and returns the session, or null if the ticket was
            // never recorded.
            HttpSession session = HadoopSessionManager.removeSessionByToken(token);
            if (session != null) {
                String sessionID = session.getId();
                // The user, IP and service name are read before the session is invalidated.
                String remoteUser = (String) SSOUtils.getSessionAttribute(session, HadoopSessionManager.FI_REMOTE_USER);
                String remoteIP = (String) SSOUtils.getSessionAttribute(session, HadoopSessionManager.FI_REMOTE_IP);
                String serviceName = (String) SSOUtils.getSessionAttribute(session,
                        HadoopSessionManager.FI_SERVICE_NAME);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Invalidating session [" + sessionID + "] for token [" + token + "]");
                }
                try {
                    session.invalidate();
                } catch (IllegalStateException e) {
                    LOG.warn("Error invalidating session.", e);
                }

                String logMessage;
                String type = XmlUtils.getTextForElement(logoutMessage, "Type");
                // Only the Type value "forcibly" selects the forced-logout wording, and any other
                // or missing value gives the normal logout message.
                if (StringUtils.equals(type, "forcibly")) {
                    LOG.info("The user is forcibly logged out, remoteUser=" + remoteUser + ", remoteIP=" + remoteIP);
                    final String operation = "The user is forcibly logged out in " + remoteIP;
                    logMessage = String.format("Resource=%s\tOperation=%s\tugi=%s\tResult=%s\t", 
                            serviceName, operation, remoteUser, "Success");
                } else {
                    LOG.info("The user is logged out, remoteUser=" + remoteUser + ", remoteIP=" + remoteIP);
                    final String operation = "The user is logged out in "+ remoteIP;
                    logMessage = String.format("Resource=%s\tOperation=%s\tugi=%s\tResult=%s\t", 
                            serviceName, operation, remoteUser, "Success");

                }
                // One audit record is written for each logout that found a registered session.
                HadoopCommonAuditLogger.logAuditMessage(HadoopCommonAuditLogger.LogLevel.INFO, logMessage);
            }
        }
    }

}
