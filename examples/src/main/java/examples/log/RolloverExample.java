package examples.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Logs through a log4j2 RollingFile appender whose strategy is HBaseRolloverStrategy.
 * Usage: RolloverExample <log4j2 config file> <lines>
 */
public class RolloverExample {
    public static void main(String[] args) {
        try (LoggerContext context = Configurator.initialize("rollover", args[0])) {
            Logger log = context.getLogger(RolloverExample.class.getName());
            for (int i = 0; i < Integer.parseInt(args[1]); i++) {
                log.info("line {} of the rollover example, padded to fill the log files faster ..........", i);
            }
        }
        LogManager.shutdown();
    }
}
