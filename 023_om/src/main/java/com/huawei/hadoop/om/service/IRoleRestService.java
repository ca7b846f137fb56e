package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.model.security.aos.common.CommonResponse;
import com.huawei.hadoop.om.model.security.aos.permission.ServicePermission;
import com.huawei.hadoop.om.model.security.aos.role.Role;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * 角色
 */
@Path("/role")
@Consumes( MediaType.APPLICATION_JSON )
@Produces( { MediaType.APPLICATION_JSON })
public interface IRoleRestService
{
    /**
     * 查询开始索引默认值
     */
    public static final String DEFAULT_QUERY_START = "0";
    
    /**
     * 查询返回数量默认值
     */
    public static final String DEFUALT_QUERY_COUNT = "10";
    
    /**
     * 角色名称
     */
    public static final String DEFAULT_ROLE_NAME = "";
    
    /**
     * 语言
     */
    public static final String DEFAULT_LANGUAGE = "en";
    
    /**
     * 版本
     */
    public static final String DEFAULT_VERSION = "1.0";
    
    /**
     * 操作资源全称
     */
    public static final String DEFAULT_RESOURCE_FULL_NAME = "";
    
    /**
     * 操作资源名称
     */
    public static final String DEFAULT_RESOURCE_NAME = "";
    
    /**
     * 操作资源类型
     */
    public static final String DEFAULT_RESOURCE_TYPE = "";
    
    /**
     * 获取角色信息列表
     * @param start - 角色查询开始索引
     * @param count - 角色查询返回记录条数
     * @return 角色信息列表
     */
    @GET
 	@Path("/information")
    CommonResponse getRoleInformation(
        @DefaultValue(DEFAULT_QUERY_START)  @QueryParam(value = "start") int start,
        @DefaultValue(DEFUALT_QUERY_COUNT) @QueryParam(value = "count") int count);

    /**
     * 获取指定角色信息
     * @param roleId - 角色ID
     * @return 角色信息
     */
    @GET
    @Path("/information/{roleId}")
    CommonResponse getRoleInformation(@PathParam("roleId") String roleId);
    
    /**
     * 添加角色
     * @param role - 角色
     * @return 响应
     */
    @PUT
    @Path("/role")
    CommonResponse addRole(Role role);
    
    /**
     * 修改角色
     * @param role - 角色
     * @return 响应
     */
    @POST
    @Path("/role")
    CommonResponse modRole(Role role);
    
    /**
     * 删除角色
     * @param roleId - 角色ID
     * @return 响应
     */
    @DELETE
    @Path("/role/{roleId}")
    CommonResponse delRole(@PathParam("roleId") String roleId);
    
    /**
     * 获取角色列表
     * @param start - 角色查询开始索引
     * @param count - 角色查询返回记录条数
     * @param perm - 是否包含权限项
     * @return 角色列表
     */
    @GET
    @Path("/role")
    CommonResponse getRole(@DefaultValue(DEFAULT_QUERY_START) @QueryParam(value = "start") int start,
        @DefaultValue(DEFUALT_QUERY_COUNT) @QueryParam(value = "count") int count,
        @DefaultValue("false")@QueryParam(value = "perm") boolean perm);
    
    /**
     * 获取指定角色详细信息
     * @param roleId - 角色ID
     * @param perm - 是否包含权限项
     * @return 角色信息
     */
    @GET
    @Path("/role/{roleId}")
    CommonResponse getRole(@PathParam("roleId") String roleId, 
        @DefaultValue("false")@QueryParam(value = "perm") boolean perm);
    
    /**
     * 获取角色数量
     * @return 角色数量
     */
    @GET
    @Path("/count")
    CommonResponse getRoleCount();
    
    /**
     * 获取权限服务
     * @param language - 语言
     * @param roleName - 角色名称
     * @return 服务列表
     */
    @GET
    @Path("/perm/service")
    CommonResponse getService(@DefaultValue(DEFAULT_LANGUAGE) @QueryParam(value = "language") String language,
        @DefaultValue(DEFAULT_ROLE_NAME) @QueryParam(value = "roleName") String roleName);
    
    /**
     * 获取权限视图
     * @param language - 语言
     * @param roleName - 角色名称
     * @param serviceName - 服务名称
     * @return 视图列表
     */
    @GET
    @Path("/perm/{serviceName}/view")
    CommonResponse getView(@PathParam(value = "serviceName") String serviceName,
        @DefaultValue(DEFAULT_LANGUAGE) @QueryParam(value = "language") String language,
        @DefaultValue(DEFAULT_ROLE_NAME) @QueryParam(value = "roleName") String roleName);
    
    /**
     * 获取资源
     * @param viewName - 视图名称
     * @param serviceName - 服务名称
     * @param resourceName - 操作资源名称
     * @param resourceFullName - 操作资源全称
     * @param resourceType - 操作资源类型
     * @param start - 查询开始索引
     * @param count - 查询返回记录数
     * @param language - 语言
     * @param roleName - 角色名称
     * @return 资源列表
     */
    @GET
    @Path("/perm/{serviceName}/resource")
    CommonResponse getResource(@PathParam(value = "serviceName") String serviceName,
        @QueryParam(value = "view") String viewName,
        @DefaultValue(DEFAULT_RESOURCE_NAME) @QueryParam(value = "resourceName") String resourceName,
        @DefaultValue(DEFAULT_RESOURCE_FULL_NAME) @QueryParam(value = "resourceFullName") String resourceFullName,
        @DefaultValue(DEFAULT_RESOURCE_TYPE) @QueryParam(value = "resourceType") String resourceType,
        @DefaultValue(DEFAULT_QUERY_START) @QueryParam(value = "start") int start,
        @DefaultValue(DEFUALT_QUERY_COUNT) @QueryParam(value = "count") int count,
        @DefaultValue(DEFAULT_LANGUAGE) @QueryParam(value = "language") String language,
        @DefaultValue(DEFAULT_ROLE_NAME) @QueryParam(value = "roleName") String roleName);

    /**
     * 获取依赖权限项
     * @param servicePermission - 服务权限项
     * @return 依赖权限项
     */
    @POST
    @Path("/perm/dependpermission")
    CommonResponse getDependPermission(ServicePermission servicePermission);
}
