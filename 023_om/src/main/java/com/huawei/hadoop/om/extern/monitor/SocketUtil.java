/*
 * Sends a text command to a TCP service, collects its reply line by line, and reads the service
 * port from a properties file. getCmdResponse checks the host, port and command length first, then
 * writes the command in UTF-8. It then half-closes the output and reads until the peer closes its
 * side. Every failure path returns the lines gathered so far, possibly none, rather than throwing.
 * getZkSocketPort returns "" when the file cannot be loaded or the key is empty.
 */
package com.huawei.hadoop.om.extern.monitor;

import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * to get the return string of metric service port
 */
public class SocketUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SocketUtil.class);
    /**
     * Maximum command length in chars, checked before connecting; a 1025-char command is rejected.
     */
    public static final int STR_MAX = 1024;
    /**
     * get metric data from socket
     */
    public static List<String> getCmdResponse(String host, int port, String cmd) {
        // Created first so each early return hands back an empty list, not null.
        List<String> strList = new ArrayList<>();
        if (!ValidateUtil.checkIp(host)) {
            LOG.error("the socket host is invalid.");
            return strList;
        }
        if (!ValidateUtil.checkInetPort(port)) {
            LOG.error("the socket port is invalid.");
            return strList;
        }
        if (ValidateUtil.isEmpty(cmd) || cmd.length() > STR_MAX) {
            LOG.error("the socket cmd is invalid.");
            return strList;
        }
        Socket sock = null;
        OutputStream outstream = null;
        BufferedReader reader = null;
        try {
            sock = new Socket(host, port);
            // send the command, then shut down output so the server sees the end of the request
            outstream = sock.getOutputStream();
            outstream.write(cmd.getBytes("UTF-8"));
            outstream.flush();
            sock.shutdownOutput();

            // read the return data
            reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
            String line = null;
            // readLine strips line terminators, and the loop ends only when the peer closes its
            // side of the connection.
            while ((line = reader.readLine()) != null) {
                strList.add(line);
            }
        } catch (Exception e) {
            // Lines read before the failure stay in strList and are still returned.
            LOG.error("Connect server({}) error", host, e);
        } finally {
            // Runs whatever happened above; Hadoop's IOUtils close helpers accept null, so this
            // also works when the socket was never opened.
            IOUtils.closeStream(outstream);
            IOUtils.closeSocket(sock);
            IOUtils.closeStream(reader);
        }
        return strList;
    }

    public static String getZkSocketPort(String dir){
        Properties prop = null;
        try {
            // An IOException and a null return both reach the same null check below.
            prop = CommonUtil.loadPropertiesFromFile(dir, "properties.properties");
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        if (prop == null) {
            LOG.error("Load properties form file failed, prop is null.");
            return "";
        }
        String serverPort = prop.getProperty("om.pm.metrics.port");
        // A missing or empty value gives ""; otherwise the value is returned as read, neither
        // trimmed nor parsed.
        if (null == serverPort || "".equals(serverPort)) {
            LOG.error("Get om.pm.metrics.ip from {} error");
            return "";
        }
        return serverPort;
    }

}
