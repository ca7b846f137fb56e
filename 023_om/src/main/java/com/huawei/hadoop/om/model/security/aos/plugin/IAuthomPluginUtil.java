package com.huawei.hadoop.om.model.security.aos.plugin;

import java.util.List;

/**
 * What the authorization service hands its plug-ins: the component's configuration values and
 * files, user keytabs and the tenant services.
 */
public interface IAuthomPluginUtil {
    String getComponentConfiguration(int clusterId, String component, String role, String fileName, String key);

    int getUserKeytab(int clusterId, String userName, String destPath);

    int getConfigFile(int clusterId, String component, String role, String fileName, String destPath);

    List<TenantService> getTenantServicesByServiceName(int clusterId, String serviceName);
}
