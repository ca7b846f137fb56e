/*
 * Declares the abstract operations a resource permission plug-in must implement. These cover
 * initialising with a util object, reading resources and their permissions, setting permissions
 * and their dependencies, cleaning up, and creating resources or linking them to and from a
 * tenant. Every operation takes the cluster id and the service name, so one implementation can be
 * asked about a given service instance. Results come back as this package's model types.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.util.List;
import java.util.Map;

/**
 * Base of a resource permission plug-in of the authorization service: the service loads one per
 * component service instance and calls these operations.
 */
public abstract class AbstractResourcePermissionManager {
    /**
     * The IAuthomPluginUtil passed here lets the plug-in read component configuration values and
     * files, user keytabs and the tenant services of a service.
     */
    public abstract int initPlugin(int clusterId, String serviceName, String installPath, IAuthomPluginUtil util);

    /**
     * getResourcePermission and getResourcePermissionbyUser take identical parameter lists and
     * both return a ResourcePermissionList.
     */
    public abstract ResourcePermissionList getResourcePermission(int clusterId, String serviceName, String modelName,
        Resource rootResource, UserIdentity uid, boolean recursive, long startNum, long resCount, String filter);

    public abstract ResourcePermissionList getResourcePermissionbyUser(int clusterId, String serviceName,
        String modelName, Resource rootResource, UserIdentity uid, boolean recursive, long startNum, long resCount,
        String filter);

    public abstract ResourceList getResources(int clusterId, String serviceName, String modelName,
        Resource rootResource, long startNum, long resCount, String filter);

    /**
     * Takes a list of ResourceSetPermission and returns a list of the same element type.
     */
    public abstract List<ResourceSetPermission> setResourcePermission(int clusterId, String serviceName,
        List<ResourceSetPermission> permissions, UserIdentity uid);

    /**
     * Takes the same input type as setResourcePermission but returns ResourceDependPermission
     * entries.
     */
    public abstract List<ResourceDependPermission> getDependentPermission(int clusterId, String serviceName,
        List<ResourceSetPermission> permissions);

    public abstract boolean cleanupPlugin(int clusterId, String serviceName);

    public abstract boolean deleteResourcePermission(int clusterId, String serviceName, UserIdentity uid);

    /**
     * Resource creation and both tenant operations return a PluginCommonResponse, whose returnCode
     * and errorDescription list carry the outcome.
     */
    public abstract PluginCommonResponse createResources(int clusterId, String serviceName,
        Map<Resource, List<ResourceProperty>> resources, UserIdentity uid, String role, Tenant tenant);

    public abstract PluginCommonResponse associateTenantService(int clusterId, String serviceName, Tenant tenant,
        Map<Resource, List<ResourceProperty>> resources, String associateType, UserIdentity uid, String role);

    /**
     * Unlike associateTenantService, this operation also takes a list of option strings and a
     * force flag.
     */
    public abstract PluginCommonResponse disassociateTenantService(int clusterId, String serviceName,
        Tenant tenant, Map<Resource, List<ResourceProperty>> resources, List<String> options, UserIdentity uid,
        String role, boolean force);
}
