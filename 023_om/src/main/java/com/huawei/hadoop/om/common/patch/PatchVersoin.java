/*
 * Parses patch version strings such as V100R001C00CP0203, handing the string to the Version
 * constructor, which matches it against this class's pattern and splits out the numbers.
 */
package com.huawei.hadoop.om.common.patch;

import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * format: VxRyCz(CP|HP)n
 */
public class PatchVersoin extends Version {
    /**
     * Groups 1 to 6 are baseline, V, R, C, patch suffix and patch number, the order the Version
     * index constants read.
     */
    private static final Pattern VERSION_PATTERN = Pattern
            .compile("^([V]([0-9]{1,3})[R]([0-9]{1,3})[C]([0-9]{1,3}))([CH]P([0-9]{1,4}))$");

    public PatchVersoin(String version) {
        super(version);
    }

    @Override
    protected Pattern getVersionPattern() {
        return VERSION_PATTERN;
    }
    
    /**
     * check is this format of string version
     * @param version as string
     * @return check format result
     */
    public static boolean checkFormat(String version) {
        ValidateUtil.checkNull(version);
        Matcher matcher = VERSION_PATTERN.matcher(version);
        // Because of the ^ and $ anchors, find() succeeds only when the whole string matches.
        if (matcher.find()) {
            return true;
        }
        return false;
    }
}
