package org.briteria.framework.business.service;

import com.omm.extern.pms.IPmsService;
import com.omm.extern.pms.LocalPmsService;

/**
 * Stand-in for the OM server framework's remote service lookup (the framework and the services
 * are not part of this project): the performance service is the in-process LocalPmsService;
 * there is no other service, and no address to reach one (null).
 */
public class ServiceProxyFactory {
    public static Object lookup(Class<?> serviceClass, String ip, int port, boolean isSecure) {
        if (IPmsService.class.equals(serviceClass) && ip != null) {
            return new LocalPmsService();
        }
        return null;
    }
}
