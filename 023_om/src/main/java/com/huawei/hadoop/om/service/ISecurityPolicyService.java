package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.model.security.acs.Result;
import com.huawei.hadoop.om.model.security.acs.securitypolicy.GenKeytabRequest;
import com.huawei.hadoop.om.model.security.acs.securitypolicy.GetKeytabResponse;
import com.huawei.hadoop.om.model.security.acs.securitypolicy.GetKeytabResquest;
import com.huawei.hadoop.om.model.security.acs.securitypolicy.PasswordPolicy;
import com.huawei.hadoop.om.model.security.acs.securitypolicy.QueryPwdPolicyResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * 安全策略
 */
@Path("/policy")
public interface ISecurityPolicyService {

    /**
     * 生成keytab文件
     * @param body 生成keytab文件请求
     * @return 执行结果消息
     */
    @POST
    @Path("/genkeytab")
    @Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
    public Result generateKeytabFiles(final GenKeytabRequest body) ;
    
    /**
     * 获取keytab文件
     * @param request 用户名信息
     * @return keytab文件数据
     */
	@POST
    @Path("/getkeytab")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	GetKeytabResponse getKeytabFiles(GetKeytabResquest request);

    /**
     * 检查密码策略
     * 
     * @param password 密码
     * @return 检查结果
     */
    Result checkPassword(String password);
    
    /**
     * 查询密码策略信息
     * @return 查询密码策略信息结果
     */
    @GET
    @Path("/listsecuritypolicy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    QueryPwdPolicyResponse queryPasswordPolicy();
    
    /**
     * 修改密码策略
     * @param requestEntity 修改的密码策略信息
     * @return 修改密码策略结果
     */
    @POST
    @Path("/modifysecuritypolicy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Result modifyPasswordPolicy(PasswordPolicy requestEntity);
}
