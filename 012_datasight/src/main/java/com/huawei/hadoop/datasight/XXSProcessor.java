/*
 * Decides whether a request value may carry script or markup injection. isXSSpossible URL-decodes
 * the value and returns false at once for values made only of letters, digits, whitespace, '-',
 * '_', '@' and '$'. Any other value is lowercased, has its hex escapes rewritten to decimal
 * character references by hexToAscii, and is run through one shared HtmlToJavaConverter under that
 * parser's lock. The parser's text, with whitespace collapsed, then goes through findForHtmlTag,
 * findForAlert and fixed substring checks, stopping at the first hit. The tag and attribute lists
 * are static and are filled once by static initializers.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.huawei.hadoop.adapter.sso.HtmlToJavaConverter;

/**
 * This class will be used for XSS validation.
 */
public class XXSProcessor {

  /* Constant for logging. */
  private static final Log LOG = LogFactory.getLog(XXSProcessor.class.getName());

  /* Constant for HtmlToJavaConverter. */
  private static final transient HtmlToJavaConverter parser = new HtmlToJavaConverter();

  /**
   * Lowercase opening-tag prefixes; most end in a space, so "<b>" does not match the entry "<b ".
   */
  private static List<String> htmlTagsList;
  /** Tags whose presence indicates possible markup injection. */
  static {
    htmlTagsList = new ArrayList<String>();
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
  }

  /** Few common function calls. */
  private static List<String> jsFunctionCalls;
  static {
    // Entries carry a leading space, so "<p onclick=x>" matches " onclick" but "<ponclick>" does
    // not.
    jsFunctionCalls = new ArrayList<String>();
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
  /** Pattern for simple content that needs no further checks. */
  private static final Pattern simpleContent = Pattern.compile("[-A-Za-z0-9_@$\\s]*");

  /**
   * @param parameter
   *  parameter to be checked.
   * @return boolean
   *  returns whether the XSS is possible.
   */
  public static boolean isXSSpossible(String parameter) {
    // Stays false for null input and for values the simple-content pattern accepts, the empty
    // string included.
    boolean hasError = false;

    if (null != parameter) {
      String plainText = null;
      String content = null;
      try {
        // Decoding first lets "%3Cscript%3E" be checked as "<script>"; a malformed escape throws
        // IllegalArgumentException out of this method, because only UnsupportedEncodingException
        // is caught here.
        parameter = (String) decodeValue(parameter);
      } catch (UnsupportedEncodingException e1) {
        LOG.error("Error decoding URL", e1);
        return true;
      }
      // Example: "john_doe 42" matches and returns false without parsing, while "a<b" goes on to
      // the full checks.
      if (!simpleContent.matcher(parameter).matches()) {
        try {
          content = parameter.replaceAll("<", "&#60;");
          Reader reader = null;
          // Lowercasing makes every later check case-insensitive, since all list entries and fixed
          // strings are lowercase; "ALERT(1)" is compared as "alert(1)".
          reader = new StringReader(hexToAscii(content.toLowerCase(Locale.getDefault())));

          // parse and getText must run under one lock because every thread shares this static
          // parser; otherwise another caller's parse could replace this text before it is read.
          synchronized (parser) {
            parser.parse(reader);

            reader.close();
            // Collapsing whitespace runs to one space keeps the space-prefixed list entries
            // matching when tabs or newlines separate a tag from its attributes.
            plainText = parser.getText().replaceAll("(\\s)+"," ");
          }

          hasError = findForHtmlTag(plainText);

          if (hasError == false) {
            hasError = findForAlert(plainText);
          }

          if (hasError == false) {
            hasError = plainText.contains("document.cookie");
          }
          if (hasError == false) {
            hasError = plainText.contains("javascript:alert");
          }

          if (hasError == false) {
            hasError = plainText.contains("valueof:alert");
          }
          if (hasError == false) {
            hasError = plainText.contains("tostring:alert");
          }
        } catch (IOException e) {
          // Ignore. No need to catch it
        }
      }
    }

    return hasError;
  }

  /**
   * @param paramValue
   *  parameter to be checked.
   * @return boolean
   *  returns whether html tag present in the parameter.
   */
  private static boolean findForHtmlTag(String paramValue) {
    boolean hasTag = false;

    int tagstart = -1;
    int tagend = -1;
    int size = htmlTagsList.size();

    // Pass one: a listed prefix with a '>' after its first occurrence counts; in "x <a href=y>"
    // the prefix "<a " is found at 2 and '>' at 11.
    for (int i = 0; i < size; i++) {
      if (hasTag == true) {
        break;
      }
      tagstart = paramValue.indexOf(htmlTagsList.get(i));
      if (tagstart != -1) {
        tagend = paramValue.indexOf('>', tagstart);
        hasTag = tagend > tagstart;
      }
    }

    if (hasTag == false) {
      size = jsFunctionCalls.size();
      // Pass two only searches after the first '<'. In "<p onclick=x>", '<' is at 0, " onclick" at
      // 2 and '>' at 12, so the result is true.
      tagstart = paramValue.indexOf('<');

      if (tagstart != -1) {
        int functionIndex = -1;

        for (int i = 0; i < size; i++) {
          if (hasTag == true) {
            break;
          }

          functionIndex = paramValue.indexOf(jsFunctionCalls.get(i), tagstart);
          if (functionIndex > tagstart) {
            tagend = paramValue.indexOf('>', functionIndex);
            hasTag = tagend > functionIndex;
          }
        }
      }
    }

    return hasTag;
  }


  /**
   * @param value
   *  String to be checked.
   * @return String
   *  String with hex-encoded characters replaced by their decimal codes.
   */
  private static String hexToAscii(String value) {
    String hexCode = null;

    String message = value.toLowerCase(Locale.getDefault()).replace("\\u00", "&#x").
        replaceAll("\\\\", "&#");

    // A-Z
    for (int i = 65; i <= 90; i++) {
      hexCode = Integer.toHexString(i);
      // The pattern is 'x', optional zeros, then the hex code, so "x41" and "x0041" both become
      // "65"; it replaces any 'x' followed this way, not only one after "&#".
      message = message.replaceAll("x[0]*" + hexCode, String.valueOf(i));
    }

    // a-z
    for (int i = 97; i <= 122; i++) {
      hexCode = Integer.toHexString(i);
      message = message.replaceAll("x[0]*" + hexCode, String.valueOf(i));
    }

    // The remaining lines map the hex codes of markup and script punctuation, such as 3c for '<'
    // and 28 for '(', to their decimal codes.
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
   * @param message
   *  String to be checked.
   * @return boolean
   *  validation output whether the message contains alert or not.
   */
  private static boolean findForAlert(String message) {
    // Each name counts only when a ')' follows its first occurrence: "alert(1)" gives start 0 and
    // end 7, so true, while a lone "alert(" leaves end at -1, so false.
    int tagstart = -1;
    int tagend = -1;
    boolean hasAlert = false;

    // Checking for alert
    tagstart = message.indexOf("alert(");

    if (tagstart != -1) {
      tagend = message.indexOf(')', tagstart);
    }

    hasAlert = tagend > tagstart;

    // Checking for confirm
    if (hasAlert == false) {
      // This runs only after a miss, and each miss leaves tagend at -1, so a name that is absent
      // keeps the result false.
      tagstart = message.indexOf("confirm(");

      if (tagstart != -1) {
        tagend = message.indexOf(')', tagstart);
      }

      hasAlert = tagend > tagstart;
    }

    // checking for prompt
    if (hasAlert == false) {
      tagstart = message.indexOf("prompt(");

      if (tagstart != -1) {
        tagend = message.indexOf(')', tagstart);
      }

      hasAlert = tagend > tagstart;
    }

    // checking for eval
    if (hasAlert == false) {
      tagstart = message.indexOf("eval(");

      if (tagstart != -1) {
        tagend = message.indexOf(')', tagstart);
      }

      hasAlert = tagend > tagstart;
    }

    return hasAlert;
  }


  /**
   * @param inputObjectValue
   *  Object to be checked.
   * @return Object
   *  decoded object.
   * @throws UnsupportedEncodingException
   *  throw the encoding error if occurs.
   */
  private static Object decodeValue(final Object inputObjectValue) throws UnsupportedEncodingException {
    Object objectValue=inputObjectValue;
    try {
      // With UTF-8, '+' becomes a space and "%3Cb%3E" becomes "<b>"; a trailing "%" raises
      // IllegalArgumentException, which is logged and rethrown.
      objectValue = URLDecoder.decode((String) objectValue, "UTF-8");
    } catch (IllegalArgumentException iae) {
      LOG.error("Error decoding URL", iae);
      throw iae;
    }
    return objectValue;
  }

}
