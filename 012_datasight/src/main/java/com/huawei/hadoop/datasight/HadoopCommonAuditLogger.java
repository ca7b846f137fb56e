/*
 * Writes audit records to a dedicated commons-logging logger whose name is this class's name plus
 * ".audit". A caller picks a LogLevel constant, and that constant's printLog writes the message
 * only if that level is enabled. logAuditEvent joins process, operation, optional user and result
 * into key=value pairs separated by tabs. logAuditMessage writes free text. Every value first
 * passes through replaceBlank, which removes newlines, carriage returns and tabs, so one call
 * yields one line and a value cannot add its own pair separators.
 */
package com.huawei.hadoop.datasight;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class defines the constants to be used for audit logging in various
 * servlets, along with methods.
 */

public class HadoopCommonAuditLogger {
    private static final Log auditLog = LogFactory
            .getLog(HadoopCommonAuditLogger.class.getName() + ".audit");

    /**
     * Removes each "\n", "\r" and "\t" from the input. StringUtils.replaceEach returns null for
     * null input, and StringBuilder.append then writes the text "null" for that field.
     */
    private static String replaceBlank(String instr) {
        final String blank = "";
        return StringUtils.replaceEach(instr, new String[] { "\n", "\r",
                "\t" }, new String[] { blank, blank, blank });
    }

    /**
     * Each constant overrides printLog to check whether its level is enabled before calling the
     * matching Log method, so a disabled level writes nothing.
     */
    public enum LogLevel {
        WARN {
            @Override
            public void printLog(Object logMsg) {
                if (auditLog.isWarnEnabled()) {
                    auditLog.warn(logMsg);
                }
            }
        },
        ERROR {
            @Override
            public void printLog(Object logMsg) {
                if (auditLog.isErrorEnabled()) {
                    auditLog.error(logMsg);
                }
            }
        },
        FATAL {
            @Override
            public void printLog(Object logMsg) {
                if (auditLog.isFatalEnabled()) {
                    auditLog.fatal(logMsg);
                }
            }
        },
        DEBUG {
            @Override
            public void printLog(Object logMsg) {
                if (auditLog.isDebugEnabled()) {
                    auditLog.debug(logMsg);
                }
            }
        },
        TRACE {
            @Override
            public void printLog(Object logMsg) {
                if (auditLog.isTraceEnabled()) {
                    auditLog.trace(logMsg);
                }
            }
        },
        INFO {
            @Override
            public void printLog(Object logMsg) {
                if (auditLog.isInfoEnabled()) {
                    auditLog.info(logMsg);
                }
            }
        };

        public abstract void printLog(Object logMsg);
    }

    public static class AuditConstants {
        public static final String SUCCESS = "success";
        public static final String FAILURE = "failure";
        public static final String INIT = "init";
        public static final String INVOKED = "invoked";
        public static final String KEY_VAL_SEPARATOR = "=";
        /**
         * The pair separator is the tab character, which replaceBlank strips from every value, so
         * a tab in a record always marks the boundary between two pairs.
         */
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


    /**
     * logAuditEvent to common auditLog in hadoop,using auditLog to print log
     *
     * @param logLevel log level
     * @param processName process name, e.g. Namenode
     * @param op operation, e.g. start or shutdown
     * @param ugi current user info
     * @param opStatus operation status, e.g. success or failure
     */
    public static void logAuditEvent(LogLevel logLevel, String processName,
                                     String op, String ugi, String opStatus) {
        // Example: logAuditEvent(INFO, "Namenode", "start", "", "success") writes
        // "process=Namenode\toperation=start\tresult=success\t". The ugi pair is left out, and the
        // record ends with a trailing tab.
        StringBuilder sb = new StringBuilder(100);

        sb.setLength(0);
        sb.append("process").append(AuditConstants.KEY_VAL_SEPARATOR)
                .append(replaceBlank(processName)).append(AuditConstants.PAIR_SEPARATOR);
        sb.append("operation").append(AuditConstants.KEY_VAL_SEPARATOR)
                .append(replaceBlank(op)).append(AuditConstants.PAIR_SEPARATOR);
        // A null, empty or whitespace-only ugi omits the whole "ugi=" pair instead of writing an
        // empty value.
        if (StringUtils.isNotBlank(ugi)) {
            sb.append("ugi").append(AuditConstants.KEY_VAL_SEPARATOR)
                    .append(replaceBlank(ugi)).append(AuditConstants.PAIR_SEPARATOR);
        }
        sb.append("result").append(AuditConstants.KEY_VAL_SEPARATOR)
                .append(replaceBlank(opStatus)).append(AuditConstants.PAIR_SEPARATOR);


        logLevel.printLog(sb.toString());
    }

    /**
     * log Audit Message according the log level
     * @param logLevel log level
     * @param message audit message
     */
    public static void logAuditMessage(LogLevel logLevel, String message) {
        // Only the three control characters are removed; the message gets no key=value structure.
        logLevel.printLog(replaceBlank(message));
    }

}
