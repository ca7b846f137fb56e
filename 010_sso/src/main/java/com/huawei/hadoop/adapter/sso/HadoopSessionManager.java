/*
 * Keeps a process-wide, static registry of HTTP sessions reachable by CAS token and by session ID,
 * and evicts idle sessions on a timer. One map links each token to its session, another links each
 * session ID to its tokens, and a set holds login session IDs. Every mutator is synchronized on
 * the class, so the maps change together. getSessionByID and the timer task read the concurrent
 * collections without that lock. The timer starts when the class loads.
 */
package com.huawei.hadoop.adapter.sso;

import io.netty.util.internal.ConcurrentSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class HadoopSessionManager {
    private static final Log LOG = LogFactory.getLog(HadoopSessionManager.class);

    /**
     * Session attribute holding the last update time in milliseconds, a Long that the timeout task
     * compares.
     */
    public static final String FI_LAST_UPDATE_TIME = "fi_last_update_time";
    public static final String FI_REMOTE_USER = "fi_remote_user";
    public static final String FI_REMOTE_IP = "fi_remote_ip";
    public static final String FI_SERVICE_NAME = "fi_service_name";

    // session timeout, unit:milliseconds
    private static final long SESSION_TIMEOUT_MS = 1200000L;

    /**
     * Five minutes between checks, so a session idle past 20 minutes can stay registered for up to
     * about 25 minutes.
     */
    private static final long SESSION_TIMEOUT_CHECK_PERIOD_MS = 300000L;

    /**
     * Maps each token to the HttpSession object recorded with it.
     */
    private static final Map<String, HttpSession> TOKEN_TO_SESSIONID_MAP = new ConcurrentHashMap<>();

    /**
     * One session ID can collect several tokens, and each token keeps its own entry in the token
     * map.
     */
    private static final Map<String, Set<String>> SESSIONID_TO_TOKENS_MAP = new ConcurrentHashMap<>();

    /**
     * Filled by addLoginSession and emptied only through removeSessionById.
     */
    private static final Set<String> LOGIN_SESSIONID_SET = new ConcurrentSet<>();

    /**
     * Created with the no-argument constructor, so its thread is not a daemon.
     */
    private static final Timer TIMEOUT_CHECK_TIMER = new Timer();

    static {
        // The first check runs 20 minutes after class loading, and later checks follow every 5
        // minutes.
        TIMEOUT_CHECK_TIMER.schedule(new SessionTimeoutCheckTask(), SESSION_TIMEOUT_MS,
                SESSION_TIMEOUT_CHECK_PERIOD_MS);
    }

    private HadoopSessionManager() {
    }

    /**
     * Returns the session stored for whichever of the ID's tokens the iterator yields first, or
     * null when the ID is unknown or has no tokens.
     */
    public static HttpSession getSessionByID(String sessionId) {
        Set<String> tokens = SESSIONID_TO_TOKENS_MAP.get(sessionId);
        if (tokens != null && !tokens.isEmpty()) {
            return TOKEN_TO_SESSIONID_MAP.get(tokens.iterator().next());
        } else {
            return null;
        }
    }

    /**
     * synchronized to record if one session is added.
     */
    public static synchronized boolean addLoginSession(String sessionId) {
        // Returns true only the first time a given ID is added, so callers can act once per
        // session.
        return LOGIN_SESSIONID_SET.add(sessionId);
    }

    /**
     * synchronized to record the session according to token.
     */
    public static synchronized void addSessionByToken(String token, HttpSession session) {
        String sessionId = session.getId();
        // The check and the put run under the class lock, so two tokens recorded at once for the
        // same ID end up in one set.
        if (!SESSIONID_TO_TOKENS_MAP.containsKey(sessionId)) {
            SESSIONID_TO_TOKENS_MAP.put(sessionId, new ConcurrentSet<String>());
        }
        SESSIONID_TO_TOKENS_MAP.get(sessionId).add(token);
        // Re-adding a known token replaces the session it points to.
        TOKEN_TO_SESSIONID_MAP.put(token, session);
    }

    /**
     * synchronized to remove the session with sessionId.
     */
    public static synchronized void removeSessionById(String sessionId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Attempting to remove Session=[" + sessionId + "]");
        }

        Set<String> tokens = SESSIONID_TO_TOKENS_MAP.get(sessionId);
        if (LOG.isDebugEnabled()) {
            if (tokens != null) {
                LOG.debug("Found mapping for session. Session Removed.");
            } else {
                LOG.debug("No mapping for session found. Ignoring.");
            }
        }
        // Every token of the ID is dropped from the token map before the ID entries go, so no
        // token is left pointing at a removed session.
        if (null != tokens) {
            for (String token : tokens) {
                TOKEN_TO_SESSIONID_MAP.remove(token);
            }
        }
        SESSIONID_TO_TOKENS_MAP.remove(sessionId);
        LOGIN_SESSIONID_SET.remove(sessionId);
    }

    /**
     * synchronized to remove the session with the token.
     */
    public static synchronized HttpSession removeSessionByToken(String token) {
        HttpSession session = TOKEN_TO_SESSIONID_MAP.get(token);
        if (session != null) {
            // Reentrant on the class lock, and it removes all tokens of that session, not just
            // this one.
            removeSessionById(session.getId());
        }
        // Null for an unknown token; otherwise the caller gets the removed session for
        // invalidation and auditing.
        return session;
    }

    private static class SessionTimeoutCheckTask extends TimerTask {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            try {
                Collection<HttpSession> allSessions = TOKEN_TO_SESSIONID_MAP.values();
                if (allSessions.isEmpty()) {
                    return;
                }

                // Copying into a HashSet lists a session shared by several tokens only once, even
                // while removeSessionById changes the map.
                Set<HttpSession> allSessionsNew = new HashSet<>(allSessions.size());
                allSessionsNew.addAll(allSessions);
                for (HttpSession session : allSessionsNew) {
                    Object lastAccessTimeObj = SSOUtils.getSessionAttribute(session, FI_LAST_UPDATE_TIME);
                    // A session without a timestamp is evicted at the first check.
                    if (lastAccessTimeObj == null) {
                        // when lastAccessTimeObj is null, it also should be removed
                        removeSessionById(session.getId());
                        continue;
                    }

                    Long lastAccessTime = (Long) lastAccessTimeObj;
                    // With a last update at t, a check at t+1,199,999 keeps the session and a
                    // check at t+1,200,000 removes it.
                    if (now - lastAccessTime < SESSION_TIMEOUT_MS) {
                        continue;
                    }

                    LOG.info("Session is timeout and delete it: lastAccessTime = " + lastAccessTime);
                    removeSessionById(session.getId());

                    // report the timeout to the audit log
                    String serviceName = (String) SSOUtils.getSessionAttribute(session, FI_SERVICE_NAME);
                    String userName = (String) SSOUtils.getSessionAttribute(session, FI_REMOTE_USER);
                    final String operation = "Session is timeout and delete it";
                    String logMessage = String.format("Resource=%s\tOperation=%s\tugi=%s\tResult=%s\t", 
                            serviceName, operation, userName, "Success");
                    HadoopCommonAuditLogger.logAuditMessage(HadoopCommonAuditLogger.LogLevel.INFO, logMessage);

                    try {
                        // Invalidation failures, such as on a session that is already invalid, are
                        // only logged at debug level.
                        session.invalidate();
                    } catch (Exception e) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Error in invalidating session " + session.getId());
                        }
                    }
                }
            } catch (Throwable t) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Check timeout session failed: ", t);
                }
            }
        }
    }
}
