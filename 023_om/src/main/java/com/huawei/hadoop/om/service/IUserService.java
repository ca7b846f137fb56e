package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.model.security.acs.Result;
import com.huawei.hadoop.om.model.security.acs.user.AddUserRequest;
import com.huawei.hadoop.om.model.security.acs.user.ListUserResponse;
import com.huawei.hadoop.om.model.security.acs.user.ModifyUserPwdRequest;
import com.huawei.hadoop.om.model.security.acs.user.RemoveUserResquest;
import com.huawei.hadoop.om.model.security.acs.user.ResetPasswordRequest;
import com.huawei.hadoop.om.model.security.acs.user.UnlockUserRequest;
import com.huawei.hadoop.om.model.security.acs.user.User;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * 用户
 */
@Path("/user")
@Consumes( MediaType.APPLICATION_JSON )
@Produces( { MediaType.APPLICATION_JSON })
public interface IUserService {
    
    /**
     * 查询开始索引默认值
     */
    public static final String DEFAULT_QUERY_OFFSET = "0";
    
    /**
     * 查询返回数量默认值
     */
    public static final String DEFUALT_QUERY_LIMIT = "10";
    
    /**
     * 添加用户
     * @param request - 添加用户请求
     * @return 响应结果
     */
    @POST
    @Path("/adduser")
    Result addUser(AddUserRequest request);
       
    /**
     * 查询用户
     * @param offset - 用户查询开始索引
     * @param limit - 用户查询返回记录数
     * @param usertype - 用户类型
     * @param defaultuser - 默认用户
     * @return 用户列表
     */
    @GET
    @Path("/listuser")
    ListUserResponse listUser(@DefaultValue(DEFAULT_QUERY_OFFSET) @QueryParam(value = "offset") int offset,
        @DefaultValue(DEFUALT_QUERY_LIMIT) @QueryParam(value = "limit") int limit,
        @DefaultValue("") @QueryParam(value = "usertype") String usertype,
        @DefaultValue("") @QueryParam(value = "defaultuser") String defaultuser);
    
    /**
     * 查询用户
     * @param username - 用户名称
     * @return 用户列表
     */
    @GET
    @Path("/queryuser")
    ListUserResponse queryUser(@QueryParam(value = "username") String username);

    /**
     * 删除用户
     * @param request - 删除用户名列表
     * @return 响应结果
     */
    @POST
    @Path("/deleteuser")
    Result removeUser(RemoveUserResquest request);
    
    /**
     * 修改用户
     * @param request - 要修改的用户
     * @return 响应结果
     */
    @POST
    @Path("/modifyuser")
    Result modifyUser(User request);

    /**
     * 修改用户密码
     * @param request - 要修改的用户
     * @return 响应结果
     */
    @POST
    @Path("/modifypassword")
    Result modifyPassword(ModifyUserPwdRequest request);
    
    /**
     * 解锁用户
     * @param unlockUserRequest - 解锁用户名称列表
     * @return 响应结果
     */
    @POST
    @Path("/unlockuser")
    Result unlockUser(UnlockUserRequest unlockUserRequest);
    
    /**
     * 重置用户密码
     * @param resetPasswordRequest - 重置用户名称列表
     * @return 响应结果
     */
    @POST
    @Path("/resetpassword")
    Result resetPassword(ResetPasswordRequest resetPasswordRequest);
}
