/*
 * Decides whether a request parameter string looks like a cross-site scripting attempt.
 * isXSSpossible URL-decodes the value and returns false at once for text made only of letters,
 * digits, whitespace and -_@$. Otherwise it rewrites '<' and hex escapes into decimal entity form,
 * lowercases the text, and passes it through one shared static HtmlToJavaConverter under that
 * converter's lock. The plain text that comes back is checked in a fixed order: tag openings,
 * handler-style attributes after a '<', alert/confirm/prompt/eval calls, then a few fixed
 * substrings. The first check that matches ends the run. Both search lists are filled once by the
 * static initializer before any check runs.
 */
package com.huawei.hadoop.datasight;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Has only static members; callers use isXSSpossible, and every other method serves it.
 */
public class XXSProcessor {
    /**
     * There is one converter instance for all callers, so parse and getText must happen together
     * under its monitor.
     */
    private static final transient HtmlToJavaConverter parser = new HtmlToJavaConverter();
    private static List<String> htmlTagsList = new ArrayList<String>();
    private static List<String> jsFunctionCalls = new ArrayList<String>();
    /**
     * A full match of this pattern, which includes the empty string, skips all parsing; for
     * example, "user_01 test" returns false directly.
     */
    private static final Pattern simpleContent = Pattern.compile("[-A-Za-z0-9_@$\\s]*");

    public static boolean isXSSpossible(String parameter) {
        boolean hasError = false;
        if (null != parameter) {
            String plainText = null;
            String content = null;
            try {
                // Decoding runs before every other step, so "a%20b" is checked as "a b".
                parameter = (String) decodeValue(parameter);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            if (!simpleContent.matcher(parameter).matches()) {
                try {
                    content = parameter.replaceAll("<", "&#60;");
                    Reader reader = null;
                    // All the search lists are lowercase, so the text is lowercased before
                    // conversion. "<IMG " and "<img " then match alike.
                    reader = new StringReader(hexToAscii(content.toLowerCase(Locale.getDefault())));
                    // Holding the lock across parse and getText stops another thread's parse from
                    // replacing the text between the two calls.
                    synchronized (parser) {
                        parser.parse(reader);
                        reader.close();
                        // Whitespace runs become one space, so a tab or newline before "onclick"
                        // still matches the " onclick" entry.
                        plainText = parser.getText().replaceAll("(\\s)+", " ");
                    }
                    // Each later check runs only while nothing has matched yet. If reading or
                    // parsing throws IOException, the result stays false.
                    hasError = findForHtmlTag(plainText);
                    if (!hasError) {
                        hasError = findForAlert(plainText);
                    }

                    if (!hasError) {
                        // The remaining checks are plain substring tests on the converted text and
                        // need no closing character.
                        hasError = plainText.contains("document.cookie");
                    }

                    if (!hasError) {
                        hasError = plainText.contains("javascript:alert");
                    }

                    if (!hasError) {
                        hasError = plainText.contains("valueof:alert");
                    }

                    if (!hasError) {
                        hasError = plainText.contains("tostring:alert");
                    }
                } catch (IOException e) {
                }

            }
        }
        return hasError;
    }

    /**
     * The first pass returns true when any listed tag opening is followed later by a '>'. For
     * "<img src=x>", "<img " is at 0 and '>' at 10. The second pass runs only when no tag matched.
     * It takes the first '<' and looks for each attribute entry after it, then for a '>' after
     * that entry. For "<x onclick=y>", " onclick" is at 2 and '>' at 12, so the result is true.
     */
    private static boolean findForHtmlTag(String paramValue) {
        boolean hasTag = false;
        int tagstart = -1;
        int tagend = -1;

        int size = htmlTagsList.size();
        for (int i = 0; (i < size) && !hasTag; ++i) {
            tagstart = paramValue.indexOf((String) htmlTagsList.get(i));
            if (tagstart != -1) {
                tagend = paramValue.indexOf('>', tagstart);
                hasTag = tagend > tagstart;
            }

        }

        if (!hasTag) {
            size = jsFunctionCalls.size();
            tagstart = paramValue.indexOf('<');
            if (tagstart != -1) {
                int functionIndex = -1;
                for (int i = 0; (i < size) && !hasTag; ++i) {
                    functionIndex = paramValue.indexOf((String) jsFunctionCalls.get(i), tagstart);
                    if (functionIndex > tagstart) {
                        tagend = paramValue.indexOf('>', functionIndex);
                        hasTag = tagend > functionIndex;
                    }

                }

            }
        }

        return hasTag;
    }

    // Turns escaped hex character codes into decimal entity numbers
    private static String hexToAscii(String value) {
        // Works on the text after '<' has already been replaced in isXSSpossible.
        String hexCode = null;

        String message = value.toLowerCase(Locale.getDefault()).replace("\\u00", "&#x").replaceAll("\\\\", "&#");

        // Covers hex codes 41 to 5a, with any leading zeros after the x. Each becomes its decimal
        // value, so "&#x0041" turns into "&#65".
        for (int i = 65; i <= 90; ++i) {
            hexCode = Integer.toHexString(i);
            message = message.replaceAll(new StringBuilder().append("x[0]*").append(hexCode).toString(),
                    String.valueOf(i));
        }

        // Covers hex codes 61 to 7a in the same way; for example, "&#x61" becomes "&#97".
        for (int i = 97; i <= 122; ++i) {
            hexCode = Integer.toHexString(i);
            message = message.replaceAll(new StringBuilder().append("x[0]*").append(hexCode).toString(),
                    String.valueOf(i));
        }

        // Each following pair maps one punctuation hex code outside the letter ranges to decimal.
        // For example, x3c becomes 60 and x3e becomes 62.
        message = message.replaceAll("x[0]*3c", "60");

        message = message.replaceAll("x[0]*3e", "62");

        message = message.replaceAll("x[0]*2f", "47");

        message = message.replaceAll("x[0]*5c", "92");

        message = message.replaceAll("x[0]*28", "40");

        message = message.replaceAll("x[0]*29", "41");

        message = message.replaceAll("x[0]*27", "39");

        message = message.replaceAll("x[0]*22", "34");

        message = message.replaceAll("x[0]*20", "32");

        message = message.replaceAll("x[0]*3a", "58");

        message = message.replaceAll("x[0]*3d", "61");

        message = message.replaceAll("x[0]*2e", "46");

        message = message.replaceAll("x[0]*3b", "59");

        return message;
    }

    /**
     * Tries alert(, confirm(, prompt( and eval( in turn. Each uses only its first occurrence and
     * needs a ')' after it. For "x=alert(1)", "alert(" is at 2 and ')' at 9, so the result is
     * true.
     */
    private static boolean findForAlert(String message) {
        int tagstart = -1;
        int tagend = -1;
        boolean hasAlert = false;

        tagstart = message.indexOf("alert(");

        if (tagstart != -1) {
            tagend = message.indexOf(')', tagstart);
        }

        hasAlert = tagend > tagstart;

        if (!hasAlert) {
            tagstart = message.indexOf("confirm(");

            if (tagstart != -1) {
                tagend = message.indexOf(')', tagstart);
            }

            hasAlert = tagend > tagstart;

            if (!hasAlert) {
                tagstart = message.indexOf("prompt(");

                if (tagstart != -1) {
                    tagend = message.indexOf(')', tagstart);
                }

                hasAlert = tagend > tagstart;

                if (!hasAlert) {
                    tagstart = message.indexOf("eval(");

                    if (tagstart != -1) {
                        tagend = message.indexOf(')', tagstart);
                    }

                    hasAlert = tagend > tagstart;
                }
            }
        }
        return hasAlert;
    }

    private static Object decodeValue(Object inputObjectValue) throws UnsupportedEncodingException {
        try {
            // Besides %-escapes, '+' becomes a space. A malformed escape such as "100%" throws
            // IllegalArgumentException here, which is swallowed, so the undecoded string goes on
            // to the checks.
            inputObjectValue = URLDecoder.decode((String) inputObjectValue, "UTF-8");
        } catch (IllegalArgumentException iae) {
        }
        return inputObjectValue;
    }
    
    static {
        // Most tag entries end in a space, so they need an attribute after the name: "<a href=x>"
        // matches "<a ", but "<a>" does not.
        htmlTagsList.add("<script");
        htmlTagsList.add("</script");
        htmlTagsList.add("<a ");
        htmlTagsList.add("<b ");
        htmlTagsList.add("<frame ");
        htmlTagsList.add("<iframe ");
        htmlTagsList.add("<input ");
        htmlTagsList.add("<img ");
        htmlTagsList.add("<textarea ");
        htmlTagsList.add("<link ");
        htmlTagsList.add("<input ");
        htmlTagsList.add("<table ");
        htmlTagsList.add("<div ");
        htmlTagsList.add("<xml ");
        htmlTagsList.add("<object ");
        htmlTagsList.add("<style ");
        htmlTagsList.add("<body ");
        htmlTagsList.add("<bgsound ");
        htmlTagsList.add("<meta ");

        // Most attribute entries start with a space, so they match only as a separate word after
        // the first '<'. The bare "(" and ")" entries match any parenthesis after it.
        jsFunctionCalls.add(" onmouseover");
        jsFunctionCalls.add(" onblur");
        jsFunctionCalls.add(" onfocus");
        jsFunctionCalls.add(" onselect");
        jsFunctionCalls.add(" onchange");
        jsFunctionCalls.add(" onkeypress");
        jsFunctionCalls.add(" onkeydown");
        jsFunctionCalls.add(" onkeyup");
        jsFunctionCalls.add(" onload");
        jsFunctionCalls.add(" onunload");
        jsFunctionCalls.add(" onsubmit");
        jsFunctionCalls.add(" onreset");
        jsFunctionCalls.add(" onmouseover");
        jsFunctionCalls.add(" onclick");
        jsFunctionCalls.add(" onmouseout");
        jsFunctionCalls.add(" src");
        jsFunctionCalls.add(" dynsrc");
        jsFunctionCalls.add(" style");
        jsFunctionCalls.add(" type");
        jsFunctionCalls.add("(");
        jsFunctionCalls.add(")");
    }
}
