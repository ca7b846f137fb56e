package org.briteria.framework;

/**
 * Stand-in for the OM server framework's application properties (the framework is not part of
 * this project): read from the JVM's system properties.
 */
public class AppProperties {
    public static String get(String key) {
        return System.getProperty(key);
    }

    public static int getAsInt(String key) {
        return Integer.parseInt(System.getProperty(key, "0").trim());
    }
}
