/*
 * Starts mainClass in a child JVM taken from the same java.home with the current classpath. Of the
 * parent's JVM flags, only those starting with --add- or -Dio.netty are passed on. It then waits
 * for the child to exit and returns its exit code together with stdout and stderr merged. The
 * output is read from a temporary log file that is deleted in every case.
 */
package testutil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a main class in a new JVM with the test classpath, for mains that end with System.exit.
 */
public final class MainRunner {
    /** Exit code and everything the process printed. */
    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private MainRunner() {
    }

    public static Result run(String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Other parent flags, such as debug agents or heap sizes, are not copied to the child.
            if (arg.startsWith("--add-") || arg.startsWith("-Dio.netty")) {
                cmd.add(arg);
            }
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        for (String arg : args) {
            cmd.add(arg);
        }
        File out = File.createTempFile("main-run", ".log");
        try {
            // Output goes to a file rather than a pipe, so a child that prints a lot cannot block
            // on a full pipe while waitFor waits; waitFor has no time limit.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
            int code = p.waitFor();
            // Decoded as UTF-8 whatever the platform default charset is.
            return new Result(code, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        } finally {
            out.delete();
        }
    }
}
