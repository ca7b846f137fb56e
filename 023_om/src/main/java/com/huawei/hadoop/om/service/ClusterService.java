package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.common.conf.OMSConfigs;
import com.huawei.hadoop.om.common.data.BackupConfigRequestRsp;
import com.huawei.hadoop.om.common.data.BackupFileList;
import com.huawei.hadoop.om.common.data.BackupRsp;
import com.huawei.hadoop.om.common.data.DatabasePasswordRequest;
import com.huawei.hadoop.om.common.data.ExportHealthCheckData;
import com.huawei.hadoop.om.common.data.GatherLogsRequest;
import com.huawei.hadoop.om.common.data.GatherLogsRsp;
import com.huawei.hadoop.om.common.data.GetHealthCheckHistoryReportListResponse;
import com.huawei.hadoop.om.common.data.HealthCheckBatchDetailData;
import com.huawei.hadoop.om.common.data.HealthCheckConf;
import com.huawei.hadoop.om.common.data.UserInfo;
import com.huawei.hadoop.om.common.data.logcollect.Logtypes;
import com.huawei.hadoop.om.common.maintenance.ControllerMaintenanceRequest;
import com.huawei.hadoop.om.common.maintenance.ControllerMaintenanceResponse;
import com.huawei.hadoop.om.common.monitor.bean.UserPrivilageBean;
import com.huawei.hadoop.om.common.patch.PackageStatus;
import com.huawei.hadoop.om.common.patch.PatchInstallRequest;
import com.huawei.hadoop.om.common.patch.PatchPackage;
import com.huawei.hadoop.om.common.patch.PatchUninstallRequest;
import com.huawei.hadoop.om.common.patch.UploadPatchResponse;
import com.huawei.hadoop.om.model.Action;
import com.huawei.hadoop.om.model.CasWhiteLists;
import com.huawei.hadoop.om.model.Cluster;
import com.huawei.hadoop.om.model.ClusterStatus;
import com.huawei.hadoop.om.model.Component;
import com.huawei.hadoop.om.model.ListString;
import com.huawei.hadoop.om.model.Node;
import com.huawei.hadoop.om.model.RoleInstance;
import com.huawei.hadoop.om.model.Stacks;
import com.huawei.hadoop.om.model.TopUser;
import com.huawei.hadoop.om.model.config.ClusterProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * OMS service APIs.
 */
@Path(value = "clusters")
public interface ClusterService
{
    /**
     * Gets all cluster.
     * 
     * @return the clusters
     */
    @GET
    @Path(value = "/")
    @Produces(MediaType.APPLICATION_XML)
    ArrayList<Cluster> getClusters();
    
    @GET
    @Path(value = "/getUpgradeStacks")
    @Produces(MediaType.APPLICATION_XML)
    Stacks getUpgradeStacks();
    
    /**
     * Create Cluster. 
     * 
     * @param cluster Cluster object which contains information about cluster to be created.
     * @return commandId which uniquely identifies currently running task
     */
    @PUT
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long createCluster(Cluster cluster);

    /**
     * Update Cluster.
     * 
     * @param cluster Cluster object which contains information about cluster to be updated.
     * @return commandId which uniquely identifies currently running task
     */
    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long updateCluster(Cluster cluster);
    
    /**
     * Perform operation on a service.
     * 
     * @param service Component object which contains information about the service operation
     * @param clusterId cluster id
     * @return commandId which uniquely identifies currently running task
     */
    @POST
    @Path(value = "/doServiceOperation/{clusterId}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long doServiceOperation(Component service, @PathParam("clusterId") int clusterId);
    
    /**
     * Perform operation on cluster.
     * 
     * @param cluster Cluster object which contains information about cluster operation and cluster id and status
     *            ('INSTALLED', 'STARTED', 'DELETED', 'STOPPED')
     * @return commandId which uniquely identifies currently running task
     */
    @POST
    @Path(value = "/doClusterOperation")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long doClusterOperation(Cluster cluster);
    
    @POST
    @Path(value = "upgrade/mappings")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    Cluster getUpgradeMappingForCluster(Cluster cluster);
    
    @POST
    @Path(value = "upgrade")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long upgradeCluster(Cluster cluster);
    
    @PUT
    @Path(value = "upgrade")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long commitUpgradeCluster(Cluster cluster);
    
    @DELETE
    @Path(value = "upgrade/{clusterName}/{newStackName}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long rollbackUpgradeCluster(@PathParam("clusterName") String clusterName, @PathParam("newStackName") String newStackName);
    
    @GET
    @Path(value = "upgrades")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    ArrayList<Cluster> getUpgradingClusters();
    
    /**
     * Gets cluster by cluster ID.
     * 
     * @param clusterId cluster ID
     * @return Cluster
     */
    @GET
    @Path(value = "{clusterId}")
    @Produces(MediaType.APPLICATION_XML)
    Cluster getCluster(@PathParam("clusterId") int clusterId);
    
    /**
     * Gets service information by service name(maybe clusterNamespace+serviceName).
     * 
     * @param serviceName service name(maybe clusterNamespace+serviceName)
     * @return component
     */
    @GET
    @Path(value = "service/{serviceName}")
    @Produces(MediaType.APPLICATION_XML)
    Component getService(@PathParam("serviceName") String serviceName);
    
    /**
     * Gets all services in cluster.
     * 
     * @return Component
     */
    @GET
    @Path(value = "services")
    @Produces(MediaType.APPLICATION_XML)
    Collection<Component> getServices();

    /**
     * Gets role Instances of a service.
     * 
     * @return Collection<RoleInstance>
     */
    @GET
    @Path(value = "service/{serviceName}/roleInstances")
    @Produces(MediaType.APPLICATION_XML)
    Collection<RoleInstance> getRoleInstances(@PathParam("serviceName") String serviceName);
    
    /**
     * Gets a role Instance of a service.
     * 
     * @return RoleInstance
     */
    @GET
    @Path(value = "service/{serviceName}/roleInstance/{roleInstanceId}")
    @Produces(MediaType.APPLICATION_XML)
    RoleInstance getRoleInstance(@PathParam("serviceName") String serviceName,
        @PathParam("roleInstanceId") int roleInstanceId);
    
    /**
     * Gets top user of a roleinstance
     * 
     * @return TopUser
     */
    @GET
    @Path(value = "service/{serviceName}/roleInstance/{roleInstanceId}/topUser")
    @Produces(MediaType.APPLICATION_XML)
    TopUser getTopUser(@PathParam("serviceName") String serviceName,
        @PathParam("roleInstanceId") int roleInstanceId);
    
    /**
     * Gets top user of a service
     * 
     * @return TopUser
     */
    @GET
    @Path(value = "service/{serviceName}/topUser")
    @Produces(MediaType.APPLICATION_XML)
    TopUser getTopUser(@PathParam("serviceName") String serviceName);

    /**
     * Gets current cluster.
     * 
     * @param onlyModifyCongfig is Boolean
     * @return Cluster
     */
    @GET
    @Path(value = "getCurrentCluster")
    @Produces(MediaType.APPLICATION_XML)
    Cluster getCurrentCluster(@QueryParam("onlyModifyCongfig") Boolean onlyModifyCongfig);
    
    /**
     * Gets current command.
     * 
     * @return String
     */
    @GET
    @Path(value = "getCurrentCommand")
    @Produces(MediaType.APPLICATION_XML)
    String getCurrentCommand();

    
    /**
     * Gets OMS Nodes IP.
     * 
     * @return ListString
     */
    @POST
    @Path(value = "discoverOMSNodes")
    @Produces(MediaType.APPLICATION_XML)
    ListString getOMSNodesIp();
    
    /**
     * Checks whether OMS runs in double model.
     * 
     * @return Boolean
     */
    @POST
    @Path(value = "isDoubleModel")
    @Produces(MediaType.APPLICATION_XML)
    Boolean isDoubleModel();
    
    /**
     * Delete cluster.
     * 
     * @param userName user name
     * @param password password
     */
    @DELETE
    @Path(value = "{userName}/{password}")
    @Produces(MediaType.APPLICATION_XML)
    long deleteCluster(@PathParam("userName") String userName,@PathParam("password") String password);

    @POST
    @Path(value = "/repair/{userName}/{password}")
    @Produces(MediaType.APPLICATION_XML)
    long repairCluster(@PathParam("userName") String userName, @PathParam("password") String password);
    
    /**
     * Perform cluster action.
     * 
     * @param actions list of Action(Start,Stop,Sync Configurations ...)
     * @return commandId which uniquely identifies currently running task
     */
    @POST
    @Path(value = "actions")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long performAcion(List<Action> actions);
    
    /**
     * Update components and their related roles and host.
     * 
     * @param cluster object which contains information about cluster
     * @return commandId which uniquely identifies currently running task
     */
    @POST
    @Path(value = "config/services")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long updateConfigurations(Cluster cluster);
    
    /**
     * synchronize cluster conf.
     * 
     * @return commandId which uniquely identifies currently running task
     */
    @POST
    @Path(value = "action/synchronizeClusterConfigurations")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long synchronizeClusterConfigurations(@QueryParam("restartAffectedComponents") boolean restartAffectedComponents);
    
    /**
     * synchronize service conf.
     * 
     * @param serviceName service need be sync conf.
     * @return commandId which uniquely identifies currently running task
     */
    @POST
    @Path(value = "service/{serviceName}/action/synchronizeServiceConfigurations")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long synchronizeServiceConfigurations(@PathParam("serviceName") String serviceName,
    		@QueryParam("restartAffectedComponents") boolean restartAffectedComponents);
    
    /**
     * synchronize roleinstance conf.
     * 
     * @param serviceName service's roleinstance need be sync conf.
     * @return commandId which uniquely identifies currently running task
     */
    @POST
    @Path(value = "service/{serviceName}/roleInstance/{instanceID}/action/synchronizeServiceConfigurations")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long synchronizeroleInstanceConfigurations(@PathParam("serviceName") String serviceName,
        @PathParam("instanceID") int instanceID,@QueryParam("restartAffectedComponents") boolean restartAffectedComponents);   
    
    /**
     * refresh Queues.
     * 
     * @param serviceName
     * @param scriptName
     * @param scriptArgs
     * @return commandId which uniquely identifies currently running task
     */
    @POST
    @Path(value = "service/{serviceName}/action/refreshQueues")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long refreshQueues(@PathParam("serviceName") String serviceName, @QueryParam("scriptName") String scriptName,
        @QueryParam("scriptArgs") String scriptArgs);
    
    /**
     * Backup Settings immediately
     * 
     * @return BackupRsp
     */
    @GET
    @Path("/action/backupsettings")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    BackupRsp manualBackupSettings();
    
    /**
     * list backup files and its detailed info
     *
     * @return BackupFileList
     */
    @GET
    @Path("/action/listbackupfiles")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    BackupFileList listBackupFiles();
    
    /**
     * request backup progress
     * 
     * @return BackupRsp
     */
    @GET
    @Path("/action/requestbackupprogress")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    BackupRsp requesBackupProgress();
    
    /**
     * config backup configurations
     * 
     * @param String backupPath: backup path, long maxFileNum: maximum file number, String backupTime: backup interval
     * @return BackupRsp
     */
    @POST
    @Path("/action/configbackupsettings")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    BackupRsp configBackupSettings(@QueryParam("backupPath") String backupPath, 
        @QueryParam("maxFileNum") long maxFileNum, @QueryParam("backupTime") String backupTime);
    
    /**
     * request backup configuration
     * 
     * @return BackupConfigRequestRsp
     */
    @GET
    @Path("/action/requestbackupconfig")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    BackupConfigRequestRsp requestBackupConfig();
    
    @GET
    @Path("getClusterStatus")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    ClusterStatus getClusterStatus();

    /**
     * get controller ip
     *
     * @return String
     */
    @GET
    @Path("getControllerIp")
    @Produces(MediaType.APPLICATION_XML)
    String getControllerIp();
    
    @POST
    @Path("/action/gatherlogs")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    GatherLogsRsp gatherLogs(GatherLogsRequest req);
    
    /**
     * synchronize Maintenance.
     * 
     * @return maintenance response
     */
    @POST
    @Path("/maintenance/synCmd")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    ControllerMaintenanceResponse synMaintenance(ControllerMaintenanceRequest req);

    /**
     * asynchronize Maintenance.
     * 
     * @return maintenance response
     */
    @POST
    @Path("/maintenance/asynCmd")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    ControllerMaintenanceResponse asynMaintenance(ControllerMaintenanceRequest req);

    /**
     * query Maintenance result.
     * 
     * @return maintenance response
     */
    @GET
    @Path("/maintenance/{id}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    ControllerMaintenanceResponse queryMaintenanceResult(@PathParam("id") String commandId);
    
    /**
     * Config target address routing for communication
     * 
     * @param flag: "cluster" or "node"; ip: ip address
     * @return success: true; fail: false
     */
    @GET
    @Path("/configTargetRoute")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    boolean configTargetAddressRoute(@QueryParam("flag") String flag, @QueryParam("ip") String ip);
    
    @GET
    @Path(value="/patch/getPackages")
    @Produces(MediaType.APPLICATION_XML)
    Collection<PatchPackage> getPatchPackages();
    
    @GET
    @Path(value="/patch/getPackageInstallStatus/{version}/{commandId}")
    @Produces(MediaType.APPLICATION_XML)
    PackageStatus getPatchPackageInstallStatus(@PathParam("version")String version,@PathParam("commandId") long commandId);
    
    @GET
    @Path(value="/patch/getPackagesUnInstallStatus/{version}/{commandId}")
    @Produces(MediaType.APPLICATION_XML)
    PackageStatus getPatchPackageUnInstallStatus(@PathParam("version")String version,@PathParam("commandId") long commandId);
    
    @POST
    @Path(value="/patch/install")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long instllPatch(PatchInstallRequest request);
    
    @POST
    @Path(value = "/patch/uploadPatch")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    UploadPatchResponse uploadPatch(@QueryParam("patchDir")String patchDir);
    
    @POST
    @Path("/patch/uninstall")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long uninstallPatchPackage(PatchUninstallRequest request);
    
    @GET
    @Path("/patch/getAlreadyInstalledPatch")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    ListString getAlreadyInstalledPatch();
    
    @POST
    @Path("/oms/database/modify")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long modifyOMSDBPassword(DatabasePasswordRequest req);
    
    /**
     * get sso installation information for uninstallation the SSO client.
     * @return  sso installation information
     */
    @GET
    @Path("/sso_get")
    @Produces(MediaType.APPLICATION_XML)
    String getSsoInfo();
    
    /**
     * get websso installation information for uninstallation the SSO client.
     * 
     * @return websso installation information
     */
    @GET
    @Path("/ws_get")
    @Produces(MediaType.APPLICATION_XML)
    String getWsInfo();
    
    @POST
    @Path("/component/database/modify")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long modifyComponentDBPassword(DatabasePasswordRequest req);
    
    @GET
    @Path("/{serviceName}/userInfo")
    @Produces(MediaType.APPLICATION_XML)
    List<UserInfo> getDatabaseUserInfo(@PathParam("serviceName") String serviceName);

    /**
     * Gets logTypes of component log.
     *
     * @return Logtypes
     */
    @POST
    @Path(value = "/action/getCompsLogTypes")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    Logtypes getCompsLogTypes();
    
    @GET
    @Path("/getUserPrivilages")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    UserPrivilageBean getUserPrivilages(@QueryParam("userName") String userName, 
        @QueryParam("userType") String userType);

    @POST
    @Path("/setUserPrivilages")
    @Produces(MediaType.APPLICATION_XML)
    String setUserPrivilages(@QueryParam("userName") String userName,
        @QueryParam("userType") String userType, UserPrivilageBean userPrivilageBean);

    /**
     * get oms configuration
     * @param serviceName service name
     * @return oms config items
     */
    @GET
    @Path("/{serviceName}/OMSconfigurations.htm")
    @Produces(MediaType.APPLICATION_XML)
    OMSConfigs getOMSConfigurations(@PathParam("serviceName") String serviceName);

    @POST
    @Path("/{serviceName}/modifyconfigurations.htm")
    @Produces(MediaType.APPLICATION_XML)
    boolean modifyOMSConfigurations(@PathParam("serviceName") String serviceName, OMSConfigs omsConfigs);
    
    /**
     * health check for cluster
     *
     * @param clusterId cluster id
     * @return
     * commandId
     */
    @POST
    @Path(value = "monitor/healthCheck/{clusterId}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long startClusterHealthCheck(@PathParam("clusterId") int clusterId);

    /**
     * health check for service
     *
     * @param clusterId cluster id
     * @param serviceName service name
     * @return
     * commandId
     */
    @POST
    @Path(value = "monitor/healthCheck/{clusterId}/{serviceName}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long startServiceHealthCheck(@PathParam("clusterId") int clusterId, @PathParam("serviceName") String serviceName);

    /**
     * get health check configuration
     * @param clusterId cluster id
     * @return healthCheckConf
     */
    @POST
    @Path("monitor/healthCheck/getconf/{clusterId}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    HealthCheckConf getHealthCheckConf(@PathParam("clusterId") int clusterId);

    @POST
    @Path("monitor/healthCheck/updateconf/{clusterId}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    long updateHealthCheckConf(@PathParam("clusterId") int clusterId, HealthCheckConf healthCheckConf);

    @POST
    @Path("/action/checkPreUpgrade")
    @Produces(MediaType.APPLICATION_XML)
    long checkPreUpgrade();

    /**
     * export health check report for Cluster
     * @param clusterId cluster id
     * @return
     * ExportHealthCheckData 
     */	
	@GET
    @Path("monitor/healthCheck/export/{clusterId}")
    @Produces(MediaType.APPLICATION_XML)    
	ExportHealthCheckData exportClusterHealthReport(@PathParam("clusterId") int clusterId);

	/**
     * export health check report for Service
     * @param clusterId cluster id, serviceName service name
     * @return
     * ExportHealthCheckData 
     */
    @GET
    @Path("monitor/healthCheck/export/{clusterId}/{serviceName}")
    @Produces(MediaType.APPLICATION_XML)
    ExportHealthCheckData exportServiceHealthReport(@PathParam("clusterId") int clusterId, @PathParam("serviceName") String serviceName);

    /**
     * export health check report for selected host
     * @param hostList list of host
     * @return
     * ExportHealthCheckData 
     */
    @POST
    @Path("monitor/healthCheck/exportHost")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    ExportHealthCheckData exportHostClusterHealthReport(List<Node> hostList);

    /**
     * query cluster health check info
     * @param clusterId cluster id
     * @return
     * long
     */
    @GET
    @Path(value = "monitor/healthCheck/clustercheckresult/{clusterId}")
    @Produces(MediaType.APPLICATION_XML)
    long queryClusterHealthInfo(@PathParam("clusterId") int clusterId);

    /**
     * query service health check info
     * @param clusterId cluster id
     * @param serviceName service name
     * @return
     * long
     */
    @GET
    @Path(value = "monitor/healthCheck/servicecheckresult/{clusterId}/{serviceName}")
    @Produces(MediaType.APPLICATION_XML)
    long queryServiceHealthInfo(@PathParam("clusterId") int clusterId, @PathParam("serviceName") String serviceName);
    
    @POST
    @Path(value = "monitor/healthCheck/hostcheckresult")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    long queryHostHealthInfo(@QueryParam("nodeList") List<String> nodeList);
    
    /**
     * health check result report list
     *
     * @param clusterId
     * @param limit
     * @param offset
     * @param languageSet
     * @return
     * GetHealthCheckHistoryReportListResponse
     */    
    @GET
    @Path(value = "monitor/healthCheck/reports/{clusterId}")
    @Produces(MediaType.APPLICATION_XML)
    GetHealthCheckHistoryReportListResponse getHealthCheckReportList(@PathParam("clusterId") int clusterId, 
            @QueryParam("limit") int limit, @QueryParam("offset") int offset, @QueryParam("languageSet") String languageSet);
    
    /**
     * delete health check history reports
     *
     * @param clusterId cluster id
     * @return
     * HealthCheckBatchDetailData
     */
    @DELETE
    @Path(value = "monitor/healthCheck/reports/{clusterId}")
    @Produces(MediaType.APPLICATION_XML)
    HealthCheckBatchDetailData deleteHealthCheckHistoryReports(@PathParam("clusterId") int clusterId, 
            @QueryParam("deleteFileNameList") List<String> deleteFileNameList);
    
    /**
     * health check result report list zip file
     *
     * @param clusterId cluster id
     * @return
     * String
     */
    @POST
    @Path(value = "monitor/healthCheck/reports/export/{clusterId}")
    @Produces(MediaType.APPLICATION_XML)
    String exportHealthCheckHistoryReports(@PathParam("clusterId") int clusterId,
            @QueryParam("deleteFileNameList") List<String> deleteFileNameList,
            @QueryParam("successDeleteFileNameList") List<String> successDeleteFileNameList);
    
    @GET
    @Path("/cas/getCasWhiteListInfo")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    CasWhiteLists getCasWhiteListInfo();
    
    @GET
    @Path("/usr/locked/status")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    String queryUserLockedStatus(@QueryParam("userName") String userName, @QueryParam("action") String action);
    
    @POST
    @Path("/properties/update/{clusterId}")
    @Consumes(MediaType.APPLICATION_XML)
    boolean updateClusterProperties(@PathParam("clusterId") int clusterId, ClusterProperties clusterProperties);
    
    @GET
    @Path("/properties/{clusterId}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    ClusterProperties getClusterProperties(@PathParam("clusterId") int clusterId);

    /**
     * Represents try to get a cluster but the cluster does not exist.
     */
    String NULL_CLUSTER = "__$NULL_CLUSTER$__";

}
