/*
 * Creates the client sockets for Hadoop RPC and, when possible, pins their local address to this
 * node's IP. The IP is read from the process-wide HostAddressUtil singleton. That value stays null
 * until some other code calls setNodeIp, so the order of calls decides which branch runs.
 */
package com.huawei.hadoop.om.service.rpc;

import com.huawei.hadoop.om.common.maintenance.ParameterCheck;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.net.SocksSocketFactory;

/**
 * The class HadoopRpcClientSocketFactory for creating socket.
 * 
 *
 */
public class HadoopRpcClientSocketFactory extends SocksSocketFactory {
    private static final Log LOG = LogFactory.getLog(HadoopRpcClientSocketFactory.class);

    /**
     * Create a socket.
     * 
     * @return Socket
     * @throws IOException
     *             when failed to create socket.
     * 
     * @see org.apache.hadoop.net.SocksSocketFactory#createSocket()
     */
    @Override
    public Socket createSocket() throws IOException {
        // Returns whatever was last stored by setNodeIp, or null if it was never set.
        String defaultHost = HostAddressUtil.getInstance().getNodeIp();

        // The address is checked for both null and IP validity before it is used for binding.
        if ((defaultHost != null) && ParameterCheck.getInstance().isValidIP(defaultHost)) {
            LOG.info("Hadoop RPC client Ip defaultHost is " + defaultHost);
            Socket socket = super.createSocket();
            try {
                // Port 0 lets the operating system pick an ephemeral local port, so only the
                // source address is fixed.
                socket.bind(new InetSocketAddress(defaultHost, 0));
            } catch (IOException e) {
                // Closes the socket created by the superclass before rethrowing, so a failed bind
                // does not leave it open.
                socket.close();
                throw e;
            }
            return socket;
        } else {
            LOG.error("Hadoop RPC client Ip defaultHost is invalid," + defaultHost);
            // Fallback that does not go through the superclass: it returns an unbound,
            // channel-backed socket, and the local address is chosen at connect time.
            return SocketChannel.open().socket();
        }

    }
}
