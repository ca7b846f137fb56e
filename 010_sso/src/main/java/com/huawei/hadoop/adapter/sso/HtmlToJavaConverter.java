/*
 * Extracts the plain text of an HTML document. parse resets the buffer and runs the Swing HTML
 * parser with this object as its callback, handleText appends each text run, and getText returns
 * the result.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Convert Html to Java String.
 * 
 * @see HTMLEditorKit.ParserCallback
 *
 */
public class HtmlToJavaConverter extends HTMLEditorKit.ParserCallback {
    
    private final transient ParserDelegator delegator = new ParserDelegator();
    private transient String contentString;
    
    public void parse(Reader reader) throws IOException {
        contentString = "";
        delegator.parse(reader, this, true);
    }
    
    @Override
    public void handleText(char[] text, int pos) {
        // Runs are joined with no separator, so text from adjacent elements runs together. Before
        // any parse, getText returns null.
        contentString = contentString + String.valueOf(text);
    }

    public String getText() {
        return contentString;
    }
}
