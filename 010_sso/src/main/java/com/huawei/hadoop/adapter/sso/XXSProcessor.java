/*
 * Decides whether a request parameter value could carry a cross-site scripting payload.
 * isXSSpossible URL-decodes the value and returns false early for blank or plain alphanumeric
 * input. Otherwise it escapes '<', lowercases, rewrites escaped character codes into decimal
 * references, and runs the result through the shared HTML parser. The parser's extracted text,
 * with whitespace runs collapsed, is then tested in turn against tag patterns, attribute
 * fragments, dialog and eval calls, and a few fixed script strings, stopping at the first hit. The
 * tag and attribute lists are filled in the static initializer and only read afterwards, and the
 * shared parser is used under a lock.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * checks the parameter possible for Cross Script Processing
 *
 */
public final class XXSProcessor {

    private static final Log LOG =
            LogFactory.getLog(XXSProcessor.class.getName());

    /**
     * One parser instance serves every call; isXSSpossible locks on it so that the parse and
     * getText of one value are not interleaved with another thread's.
     */
    private static final transient HtmlToJavaConverter PARSER =
            new HtmlToJavaConverter();

    /**
     * Values made only of letters, digits, '-', '_', '@', '$' and whitespace are treated as
     * harmless without parsing; the empty string also matches.
     */
    private static final Pattern SIMPLE_CONTENT = Pattern
            .compile("[-A-Za-z0-9_@$\\s]*");

    /**
     * Lowercase opening-tag fragments; a hit counts only when a '>' follows it, see
     * findForHtmlTag.
     */
    private static List<String > htmlTagsList = new ArrayList<String> ();

    /**
     * Attribute and parenthesis fragments; the leading space makes ' onclick' match after
     * whitespace but not inside a longer word such as 'xonclick'.
     */
    private static List<String> jsFunctionCalls = new ArrayList<String>();

    static {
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

        jsFunctionCalls.add(" onmouseover");
        jsFunctionCalls.add(" onbegin");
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

    /**
     * empty constructor
     */
    private XXSProcessor() {
        super();
    }

    /**
     * Returns true when the value may be a script injection, and also when decoding reports an
     * unsupported encoding or parsing fails, so errors count as suspicious.
     */
    public static boolean isXSSpossible(String paramValue) {
        boolean isXssPossible = false;
        Reader reader = null;
        String inputValue = paramValue;
        // Null, empty and whitespace-only values are reported as not suspicious.
        if (StringUtils.isBlank(inputValue)) {
            return isXssPossible;
        }
        try {
            // Malformed percent escapes raise IllegalArgumentException from decodeValue, which is
            // not caught here and reaches the caller.
            inputValue = (String) decodeValue(inputValue);
        } catch (UnsupportedEncodingException e1) {
            LOG.error("Error decoding URL: " + e1.getMessage());
            return true;
        }

        if (SIMPLE_CONTENT.matcher(inputValue).matches()) {
            return isXssPossible;
        }
        String text = null;
        try {
            // Every '<' becomes a numeric character reference before lowercasing and hex
            // rewriting, so the parser receives angle brackets as entities rather than as markup.
            text = inputValue.replaceAll("<", "&#60;");
            text = hexToAscii(text.toLowerCase(Locale.getDefault()));
            reader = new StringReader(text);
            synchronized (PARSER) {
                PARSER.parse(reader);
                reader.close();
                // Collapsing whitespace lets ' onclick' match when a tab or newline preceded the
                // attribute, e.g. '<p\tonclick=x>'.
                text = PARSER.getText().replaceAll("(\\s)+", " ");
            }

            // Each later check runs only while nothing has been found yet.
            isXssPossible = findForHtmlTag(text);
            if (!isXssPossible) {
                isXssPossible = findForAlert(text);
            }

            if (!isXssPossible) {
                isXssPossible = text.contains("document.cookie");
            }
            if (!isXssPossible) {
                isXssPossible = text.contains("javascript:alert");
            }
            if (!isXssPossible) {
                isXssPossible = text.contains("valueof:alert");
            }
            if (!isXssPossible) {
                isXssPossible = text.contains("tostring:alert");
            }
        } catch (IOException e) {
            LOG.error("check XSS possible: ", e);
            isXssPossible = true;
        }
        return isXssPossible;
    }

    /**
     * First looks for any listed tag fragment followed later by '>'; e.g. '<img src=x>' matches
     * '<img ' at 0 and '>' at 10. Otherwise it searches for each attribute fragment after the
     * first '<' and requires a '>' after it, so '<p onclick=x>' hits ' onclick' at 2 with '>' at
     * 12.
     */
    private static boolean findForHtmlTag(String paramValue) {
        boolean isXssPossible = false;
        int tagstart = -1, tagend = -1;

        int size = htmlTagsList.size();

        for (int i = 0; i < size && !isXssPossible; i++) {
            tagstart = paramValue.indexOf(htmlTagsList.get(i));
            if (tagstart != -1) {
                tagend = paramValue.indexOf('>', tagstart);
                isXssPossible = tagend > tagstart;
            }
        }
        if (!isXssPossible) {
            size = jsFunctionCalls.size();
            tagstart = paramValue.indexOf('<');
            if (tagstart != -1) {
                int functionIndex = -1;
                for (int i = 0; i < size && !isXssPossible; i++) {
                    tagend = -1;
                    functionIndex = paramValue.indexOf(jsFunctionCalls.get(i), tagstart);
                    if (functionIndex > tagstart) {
                        tagend = paramValue.indexOf('>', functionIndex);
                        isXssPossible = tagend > functionIndex;
                    }
                }
            }
        }
        return isXssPossible;

    }

    private static String hexToAscii(String text) {
        text = text.toLowerCase(Locale.getDefault());
        String hexCode = null;
        String message = null;
        message = text.replace("\\u00", "&#x");
        message = message.replaceAll("\\\\", "&#");
        // Covers 'A' to 'Z' (65 to 90); '[0]*' also accepts zero-padded forms such as 'x0041'.
        for (int code = 65; code <= 90; code++) {
            hexCode = Integer.toHexString(code);
            message = message.replaceAll("x[0]*" + hexCode, String.valueOf(code));
        }
        // Covers 'a' to 'z' (97 to 122).
        for (int code = 97; code <= 122; code++) {
            hexCode = Integer.toHexString(code);
            message = message.replaceAll("x[0]*" + hexCode, String.valueOf(code));
        }

        // Punctuation used in markup and scripts: '<', '>', '/', '\', parentheses, both quotes,
        // space, ':', '=', '.' and ';'.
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
     * A dialog or eval call counts only when its name followed by '(' has a ')' somewhere after
     * it; e.g. 'alert(1)' has its start at 0 and ')' at 7.
     */
    private static boolean findForAlert(String text) {
        boolean isXssPossible;
        int tagstart = -1, tagend = -1;
        isXssPossible = false;
        tagstart = text.indexOf("alert(");
        if (tagstart != -1) {
            tagend = text.indexOf(')', tagstart);
        }
        isXssPossible = tagend > tagstart;
        if (!isXssPossible) {
            tagstart = text.indexOf("confirm(");
            if (tagstart != -1) {
                tagend = text.indexOf(')', tagstart);
            }
            isXssPossible = tagend > tagstart;
        }
        if (!isXssPossible) {
            tagstart = text.indexOf("prompt(");
            if (tagstart != -1) {
                tagend = text.indexOf(')', tagstart);
            }
            isXssPossible = tagend > tagstart;
        }
        if (!isXssPossible) {
            tagstart = text.indexOf("eval(");
            if (tagstart != -1) {
                tagend = text.indexOf(')', tagstart);
            }
            isXssPossible = tagend > tagstart;
        }
        return isXssPossible;
    }

    /**
     * Decodes with UTF-8, turning '%3C' into '<' and '+' into a space; an IllegalArgumentException
     * for a malformed escape is logged and rethrown.
     */
    private static Object decodeValue(Object inputObjectValue)
            throws UnsupportedEncodingException {
        try {
            inputObjectValue = URLDecoder
                    .decode((String) inputObjectValue, "UTF-8");
        } catch (IllegalArgumentException iae) {
            LOG.error("Error decoding URL: ", iae);
            throw iae;
        }
        return inputObjectValue;
    }
}
