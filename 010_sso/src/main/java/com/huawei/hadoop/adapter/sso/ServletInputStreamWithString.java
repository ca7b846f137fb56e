/*
 * Serves a fixed string as a blocking servlet request body, read from an in-memory byte array.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A request body that serves the UTF-8 bytes of a string.
 */
public class ServletInputStreamWithString extends ServletInputStream {
    private final ByteArrayInputStream in;

    public ServletInputStreamWithString(String body) {
        in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int read() {
        return in.read();
    }

    @Override
    public int available() {
        return in.available();
    }

    @Override
    public boolean isFinished() {
        // True once every byte has been read, and at once for an empty string.
        return in.available() == 0;
    }

    @Override
    public boolean isReady() {
        // The bytes are already in memory, so a read never has to wait.
        return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        // Only blocking reads are supported, so non-blocking reads with a listener are refused.
        throw new UnsupportedOperationException("Blocking stream");
    }
}
