/*
 * Deep-copies an object by writing it to an in-memory Java serialization stream and reading it
 * back. The source and every object it reaches must be Serializable. Otherwise, or on any other
 * failure, the error is logged and null comes back, so a failed copy looks the same as copying
 * null.
 */
package com.huawei.hadoop.om.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloneUtil {

    private static final Logger LOG = LoggerFactory.getLogger(CloneUtil.class);

    /**
     * deep copy through serialization
     * 
     * @param srcObject the object to copy
     * @return the copy, or null on failure
     */
    public static Object cloneObject(Object srcObject) {
        ByteArrayOutputStream byteOut = null;
        ObjectOutputStream objectOutputStream = null;
        ByteArrayInputStream byteIn = null;
        ObjectInputStream objectInputStream = null;
        Object cloneObject = null;
        try {
            // Serialization
            byteOut = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteOut);
            // Serializes the whole graph reachable from srcObject; a non-Serializable member
            // throws NotSerializableException here.
            objectOutputStream.writeObject(srcObject);
            // deserialization
            byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            objectInputStream = new ObjectInputStream(byteIn);
            // The result is a plain Object, and the caller must cast it to the source's type.
            cloneObject = objectInputStream.readObject();
        } catch (Exception e) {
            // Catching every Exception leaves cloneObject null on any failure, so the method never
            // throws.
            LOG.error("", e);
        } finally {
            // Each stream is closed in its own try, so one failing close does not skip the others.
            if (null != objectInputStream) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    LOG.error("", e);
                }
            }
            if (null != byteIn) {
                try {
                    byteIn.close();
                } catch (IOException e) {
                    LOG.error("", e);
                }
            }
            if (null != objectOutputStream) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {

                    LOG.error("", e);
                }
            }
            if (null != byteOut) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                    LOG.error("", e);
                }
            }
        }
        return (cloneObject);
    }
}
