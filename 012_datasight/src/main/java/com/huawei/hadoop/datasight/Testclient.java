/*
 * Standalone main that logs three checks: whether "host-.*" fully matches a sample host string,
 * what StringUtils.trim does to a single space (the result is printed between asterisks), and that
 * a new list has size 0.
 */
package com.huawei.hadoop.datasight;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.mortbay.log.Log;

public class Testclient {

    public static void main(String[] args) {
        Pattern p = Pattern.compile("host-.*");
        String ip = "host-10-18-51-57";
        Matcher matcher = p.matcher(ip);
        if(matcher.matches()){
            Log.info("Success");
        } else {
            Log.info("fail");
        }
        String s=" ";
        String trim = StringUtils.trim(s);
        Log.info("***"+trim+"******");
        List<String> list = new ArrayList<>();
        Log.info(list.size()+"");
    }
}
