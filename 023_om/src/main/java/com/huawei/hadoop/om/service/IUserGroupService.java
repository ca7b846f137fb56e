package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.model.security.acs.Result;
import com.huawei.hadoop.om.model.security.acs.group.ListUserGroupResponse;
import com.huawei.hadoop.om.model.security.acs.group.UserGroupRequest;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * 用户组
 */
@Path("/usergroup")
@Consumes( MediaType.APPLICATION_JSON )
@Produces( { MediaType.APPLICATION_JSON })
public interface IUserGroupService
{
    /**
     * 查询开始索引默认值
     */
    public static final String DEFAULT_QUERY_OFFSET = "0";
    
    /**
     * 查询返回数量默认值
     */
    public static final String DEFUALT_QUERY_LIMIT = "10";
    
    /**
     * 添加用户组
     * @param request - 要添加的用户组
     * @return 响应结果
     */
    @POST
    @Path("/addusergroup")
    Result addUserGroup(UserGroupRequest request);
    
    /**
     * 查询用户组
     * @param offset - 用户组查询开始索引
     * @param limit - 用户组查询返回记录数
     * @return 用户组列表
     */
    @GET
    @Path("/listusergroup")
    ListUserGroupResponse listUserGroup(@DefaultValue(DEFAULT_QUERY_OFFSET) @QueryParam(value = "offset") int offset,
        @DefaultValue(DEFUALT_QUERY_LIMIT) @QueryParam(value = "limit") int limit);
    
    /**
     * 查询用户组
     * @param groupname - 用户组名称
     * @return 用户组列表
     */
    @GET
    @Path("/listusergroup/{groupname}")
    ListUserGroupResponse listUserGroup(@PathParam("groupname") String groupname);    
    
    /**
     * 删除用户组
     * @param groupname - 用户组名称
     * @return 响应结果
     */
    @DELETE
    @Path("/deleteusergroup/{groupname}")
    Result removeUserGroup(@PathParam("groupname") String groupname);
    
    /**
     * 修改用户组
     * @param request - 要修改的用户组
     * @return 响应结果
     */
    @POST
    @Path("/modifyusergroup")
    Result modifyUserGroup(UserGroupRequest request);

}
