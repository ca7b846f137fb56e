package com.huawei.hadoop.om.common.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Parameter checks shared by the OM code.
 */
public class ValidateUtil {
    private static final Pattern IP_PATTERN = Pattern.compile(
        "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final int MAX_PORT = 65535;

    /**
     * Throws IllegalArgumentException when any argument is null or empty (see isNull).
     */
    public static void checkNull(Object... objects) {
        if (isNull(objects)) {
            throw new IllegalArgumentException("Parameter is null or empty.");
        }
    }

    /**
     * True when the array itself, or any element, is null, an empty string, an empty array,
     * collection or map.
     */
    public static boolean isNull(Object... objects) {
        if (objects == null || objects.length == 0) {
            return true;
        }
        for (Object obj : objects) {
            if (obj == null) {
                return true;
            }
            if (obj instanceof String && ((String) obj).isEmpty()) {
                return true;
            }
            if (obj instanceof Object[] && isNull((Object[]) obj)) {
                return true;
            }
            if (obj instanceof Collection && ((Collection<?>) obj).isEmpty()) {
                return true;
            }
            if (obj instanceof Map && ((Map<?, ?>) obj).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no string is given or any of them is blank.
     */
    public static boolean isEmpty(String... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (String value : values) {
            if (StringUtils.isBlank(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when value parses strictly with the given date pattern.
     */
    public static boolean isValidDate(String format, String value) {
        if (isEmpty(format, value)) {
            return false;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(value);
            ParsePosition position = new ParsePosition(0);
            return dateFormat.parse(value, position) != null && position.getIndex() == value.length();
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * True for a dotted IPv4 address.
     */
    public static boolean checkIp(String ip) {
        return ip != null && IP_PATTERN.matcher(ip.trim()).matches();
    }

    /**
     * True for a port in 1..65535.
     */
    public static boolean checkInetPort(int port) {
        return port > 0 && port <= MAX_PORT;
    }
}
