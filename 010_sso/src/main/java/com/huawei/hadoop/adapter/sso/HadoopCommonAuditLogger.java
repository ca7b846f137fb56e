/*
 * Writes one-line audit records to a commons-logging logger named after this class plus ".audit".
 * A caller picks a LogLevel constant. logAuditEvent builds a tab-separated key=value record and
 * hands it to logAuditMessage. That method strips line breaks, then the chosen constant writes the
 * record at its own level. The only shared state is the static logger, so the class needs no setup
 * and no call order.
 */
package com.huawei.hadoop.adapter.sso;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HadoopCommonAuditLogger {

    /**
     * All entry points are static, so the private constructor keeps the class from being
     * instantiated.
     */
    private HadoopCommonAuditLogger() {}

    /**
     * The ".audit" suffix gives audit records their own logger name, apart from other logging by
     * this class.
     */
    private static final Log AUDIT_LOG = LogFactory
            .getLog(HadoopCommonAuditLogger.class.getName() + ".audit");

    /**
     * Strips newline and carriage return characters so each audit record stays on one line. A
     * null input is returned as null.
     */
    private static String replaceBlank(String str) {
        return StringUtils.replaceEach(str,
                new String[] { "\n", "\r" }, new String[] { "", "" });
    }

    /**
     * enumeration for log level
     *
     */
    public static enum LogLevel {
        WARN() {
            @Override
            public void printLog(Object logMsg) {
                if (AUDIT_LOG.isWarnEnabled()) {
                    AUDIT_LOG.warn(logMsg);
                }
            }
        },
        ERROR() {
            @Override
            public void printLog(Object logMsg) {
                if (AUDIT_LOG.isErrorEnabled()) {
                    AUDIT_LOG.error(logMsg);
                }
            }
        },
        FATAL() {
            @Override
            public void printLog(Object logMsg) {
                if (AUDIT_LOG.isFatalEnabled()) {
                    AUDIT_LOG.fatal(logMsg);
                }
            }
        },
        DEBUG() {
            @Override
            public void printLog(Object logMsg) {
                if (AUDIT_LOG.isDebugEnabled()) {
                    AUDIT_LOG.debug(logMsg);
                }
            }
        },
        TRACE() {
            @Override
            public void printLog(Object logMsg) {
                if (AUDIT_LOG.isTraceEnabled()) {
                    AUDIT_LOG.trace(logMsg);
                }
            }
        },
        INFO() {
            @Override
            public void printLog(Object logMsg) {
                if (AUDIT_LOG.isInfoEnabled()) {
                    AUDIT_LOG.info(logMsg);
                }
            }
        };

        /**
         * Each constant writes to AUDIT_LOG at its own level only when that level is enabled,
         * otherwise the message is dropped.
         */
        public abstract void printLog(Object logMsg);
    }

    /**
     * Removing line breaks first means a message with an embedded newline still produces exactly
     * one record line. A null message passes through as null, and a null logLevel throws
     * NullPointerException.
     */
    public static void logAuditMessage(LogLevel logLevel, String logMsg) {
        logLevel.printLog(replaceBlank(logMsg));
    }

    /**
     * Example: with "Namenode", "start", "hdfs" and "success", this yields process=Namenode,
     * operation=start, ugi=hdfs and result=success, each pair followed by a tab, including a
     * trailing tab after the last pair. A null process, op or status is appended as the text
     * "null".
     */
    public static void logAuditEvent(LogLevel logLevel, String processName,
            String op, String userName, String opStatus) {
        StringBuilder sb = new StringBuilder(100);
        sb.setLength(0);
        sb.append("process=").append(processName).append(AuditConstants.PAIR_SEPARATOR);
        sb.append("operation=").append(op).append(AuditConstants.PAIR_SEPARATOR);
        // A null or whitespace-only user name leaves the ugi pair out entirely, so no empty "ugi="
        // field is logged.
        if (StringUtils.isNotBlank(userName)) {
            sb.append("ugi=").append(userName).append(AuditConstants.PAIR_SEPARATOR);
        }
        sb.append("result=").append(opStatus).append(AuditConstants.PAIR_SEPARATOR);
        logAuditMessage(logLevel, sb.toString());
    }

    /**
     * Shared values for audit records: result words, process names, operation names and
     * separators. PAIR_SEPARATOR is the tab written after every pair in logAuditEvent.
     */
    public static class AuditConstants {

        public static final String SUCCESS = "success";
        public static final String FAILURE = "failure";
        public static final String INIT = "init";
        public static final String INVOKED = "invoked";
        public static final String KEY_VAL_SEPARATOR = "=";
        public static final char PAIR_SEPARATOR = '\t';
        public static final String NN_PROCESS = "Namenode";
        public static final String DN_PROCESS = "Datanode";
        public static final String JN_PROCESS = "JournalNode";
        public static final String SN_PROCESS = "SecondaryNamenode";
        public static final String ZKFC_PROCESS = "Zkfc";
        public static final String OP_START = "start";
        public static final String OP_STOP = "shutdown";
        public static final String UNAUTHORIZED_USER = "Unauthorized user";

    }
}
