package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.common.data.InvalidConfigDefs;
import com.huawei.hadoop.om.common.patch.ComponentClientPatch;
import com.huawei.hadoop.om.model.ConfigurationsOfReal;
import com.huawei.hadoop.om.model.ConfigurationsTopo;
import com.huawei.hadoop.om.model.config.ConfigFileCreation;
import com.huawei.hadoop.om.model.config.ConfigFileCreationResult;
import com.huawei.hadoop.om.model.config.ConfigurationsForCreateClient;
import com.huawei.hadoop.om.model.config.ConfigurationsSummary;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * 代码清单配置管理
 */
@Path("configurations")
public interface ConfigurationService
{
    /**
     * 获取配置清单
     *
     * @param stackName    堆栈名称
     * @param clusterId    集群id
     * @param stackModel   静态配置Standard/实时静态配置StandardInstance
     * @return 获取配置清单
     */
    @GET
    @Path("getAllConfigurations")
    @Produces( { MediaType.APPLICATION_XML })
    ConfigurationsSummary getAllConfigurations(@QueryParam("stackName") String stackName, 
        @QueryParam("clusterId") int clusterId,
        @QueryParam("stackModel") String stackModel);
    
    /**
     * 获取服务静态配置清单
     *
     * @param stackName    堆栈名称
     * @param serviceName   服务名
     * @param stackModel   静态配置StandardOnline/公共静态配置StandardCommon
     * @return 获取服务配置清单
     */
    @GET
    @Path("service/{serviceName}/getServiceConfigurations")
    @Produces( { MediaType.APPLICATION_XML })
    ConfigurationsSummary getServiceConfigurations(@QueryParam("stackName") String stackName,
        @PathParam("serviceName") String serviceName,
        @QueryParam("stackModel") String stackModel);
    
    /**
     * 获取角色实例的静态配置清单
     *
     * @param stackName    堆栈名称
     * @param serviceName   服务名
     * @param instanceID    角色实例id
     * @param stackModel    静态配置StandardOnline/公共静态配置StandardCommon/实时静态配置StandardInstance
     * @return 获取角色实例的配置清单
     */
    @GET
    @Path("service/{serviceName}/instance/{instanceID}/getRoleInstanceConfigurations")
    @Produces( { MediaType.APPLICATION_XML })
    ConfigurationsSummary getRoleInstanceConfigurations(@QueryParam("stackName") String stackName,
        @PathParam("serviceName") String serviceName, @PathParam("instanceID") int instanceID,
        @QueryParam("stackModel") String stackModel);
    
    /**
     * 导出配置
     *
     * @param serviceNames 服务名列表
     * @return 配置列表
     */
    @GET
    @Path("/exportConfigurations")
    @Produces( { MediaType.APPLICATION_XML } )
    ConfigurationsSummary getConfigurations(@QueryParam("componentNames")List<String> serviceNames);
    
    /**
     * 获取指定服务角色的配置
     * 
     * @param serviceName 服务名
     * @param roleName 角色名
     * @return 配置列表
     */
    @GET
    @Path("/getConfigurations")
    @Produces( { MediaType.APPLICATION_XML } )
    ConfigurationsOfReal getConfigurations(@QueryParam("serviceName") String serviceName, @QueryParam("roleName") String roleName);
    
    /**
     * 获取服务的配置拓扑
     *
     * @param stackName    堆栈名称
     * @param serviceName   服务名
     * @param filterSetup   是否过滤部署、安装配置
     * @param stackModel    静态配置StandardCommon   
     * @return 获取服务的配置清单
     */
    @GET
    @Path("service/{serviceName}/topo")
    @Produces( { MediaType.APPLICATION_XML })
    ConfigurationsTopo getServiceConfigurationsTopo(@QueryParam("stackName") String stackName, 
        @PathParam("serviceName") String serviceName, @QueryParam("filterSetup") boolean filterSetup,
        @QueryParam("stackModel") String stackModel);
    
    /**
     * 获取角色实例的配置拓扑
     *
     * @param stackName    堆栈名称
     * @param serviceName   服务名
     * @param instanceID    角色实例id
     * @param stackModel    静态配置StandardCommon/实时静态配置StandardInstance   
     * @return 获取实例的配置清单
     */
    @GET
    @Path("service/{serviceName}/roleInstance/{instanceID}/topo")
    @Produces( { MediaType.APPLICATION_XML })
    ConfigurationsTopo getRoleInstanceConfigsTopo(@QueryParam("stackName") String stackName, 
        @PathParam("serviceName") String serviceName, @PathParam("instanceID") int instanceID,
        @QueryParam("stackModel") String stackModel);
    
    /**
     * 获取服务软件包名称
     *
     * @param packagename 服务名
     * @return 软件包名称
     */
    @GET
    @Path("service/{serviceName}/installPackageName")
    @Produces( { MediaType.APPLICATION_XML })
    String getServiceInstallPackageName(@PathParam("serviceName") String packagename);
    
    /**
     * 获取客户端补丁文件
     *
     * @param serviceName 服务名
     * @param patchList 补丁名列表
     * @return 客户端补丁信息
     */
    @GET
    @Path("service/{serviceName}/clientPatchDir")
    @Produces( { MediaType.APPLICATION_XML })
    ComponentClientPatch getComponentClientPatch(@PathParam("serviceName") String serviceName,
        @QueryParam("patchList") List<String> patchList);
    /**
     * 获取所有组件修改过的配置
     *
     * @return 所有组件修改过的配置
     */
    @GET
    @Path("/getAllCompsModifiedConfigs")
    @Produces( { MediaType.APPLICATION_XML })
    ConfigurationsSummary getAllCompsModifiedConfigs();
    
    /**
     * 检查修改的配置
     * @param param 返回检查修改的参数
     * @param stack 堆栈名称
     * @param stackModel 静态配置StandardCommon
     * @return 检查修改结果
     */
    @POST @Path( "/checkModifiedConfigs" )
    @Consumes( { MediaType.APPLICATION_XML } )
    @Produces( MediaType.APPLICATION_XML )
    InvalidConfigDefs checkModifiedConfigs(final ConfigurationsSummary param, @QueryParam("stack") String stack, @QueryParam("stackModel") String stackModel);
    
    /**
     * 获取角色实例信息
     *
     * @param serviceName   服务名
     * @param id    角色实例id
     * @return  角色实例信息
     */
   @GET
    @Path("service/{serviceName}/roleInstance/{instanceID}/info")
    @Produces( { MediaType.APPLICATION_XML })
    String getRoleInstanceInfo(@PathParam("serviceName") String serviceName,@PathParam("instanceID") int id);
   
  
   /**
    * 获取客户端路径
    * 
    * @param stackName 堆栈名称
    * @param serviceName 服务名
    * @return 客户端路径
    */
    @GET
    @Path("stackName/{stackName}/serviceName/{serviceName}/path")
    @Produces( { MediaType.APPLICATION_XML })
     String getClientPath(@PathParam("stackName") String stackName,@PathParam("serviceName") String serviceName);
    
    /**
     * 创建配置文件
     * 
     * @param configFileInfomation 配置文件信息
     * @return 创建的配置文件结果
     */
     @POST
     @Path("createConfigFile")
     @Consumes( { MediaType.APPLICATION_XML } )
     @Produces( { MediaType.APPLICATION_XML } )
     ConfigFileCreationResult createConfigFile(final ConfigFileCreation configFileInfomation);
     
     /**
      * 增加配置
      *
      * @param paramSummary   增加的配置
      * @param index 集群id
      * @return  新增配置响应
      */
     @POST
     @Path("/add/{clusterID}")
     @Consumes( { MediaType.APPLICATION_XML } )
     @Produces( MediaType.APPLICATION_XML )
     long createConfigurations(final ConfigurationsSummary paramSummary, @PathParam("clusterID") int index);
    
     /**
      * 删除配置
      * @param configsOfUserOperation 去除的值
      * @param index 集群id
      * @return 修改结果
      */
     @POST
     @Path("/delete/{clusterID}")
     @Consumes( { MediaType.APPLICATION_XML } )
     @Produces( MediaType.APPLICATION_XML )
     long removeConfigurations(final ConfigurationsSummary configsOfUserOperation, @PathParam("clusterID") int index);
     
     /**
      * 更新代码清单
      * @param configsOfUserOperation 更新的配置
      * @param index 集群id
      * @return 更新结果
      */
     @POST
     @Path("/modify/{clusterID}")
     @Consumes( { MediaType.APPLICATION_XML } )
     @Produces( MediaType.APPLICATION_XML )
     long modifyConfigurations(final ConfigurationsSummary configsOfUserOperation, @PathParam("clusterID") int index);
     
     /**
      * 创建客户端重新生成配置文件
      * @param configs 配置文件
      * @return 创建是否成功
      */
     @POST
     @Path("createConfigForComponentsClient")
     @Consumes( { MediaType.APPLICATION_XML } )
     @Produces( {MediaType.APPLICATION_XML } ) 
     boolean createConfigForComponentsClient(final ConfigurationsForCreateClient configs); 
}
