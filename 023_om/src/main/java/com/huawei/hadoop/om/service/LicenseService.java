package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.common.license.GetEsnRsp;
import com.huawei.hadoop.om.common.license.LicKeyInfoRsp;
import com.huawei.hadoop.om.common.license.Response;
import com.huawei.hadoop.om.common.license.StatusRsp;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * OMS License服务
 */
@Path( "license" )
public interface LicenseService
{
    /**
     * 获取状态
     * @return 状态响应
     */
    @GET
    @Path( "/getStatus" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    StatusRsp getStatus();
    

    /**
     * 导入license
     * @param lic license数据
     * @return 响应
     */
    @POST
    @Path( "/importLicense" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    Response importLicense(final byte[] lic);
    

    /**
     * 获取临时License
     * @return license
     */
    @GET
    @Path( "/getTempLicense" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    LicKeyInfoRsp getTempLicense();
    

    /**
     * 激活临时License
     * @return 响应
     */
    @GET
    @Path( "/activateLicense" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    Response activateLicense();
    

    /**
     * 获取已激活License
     * @return 已激活License
     */
    @GET
    @Path( "/getUsedLicense" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    LicKeyInfoRsp getUsedLicense();
    
    /**
     * 下载License
     * @return License文件字节流
     */
    @GET
    @Path( "/downloadLicense" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    byte[] downloadLicense();
    
    /**
     * 获取ESN
     * @return ESN
     */
    @GET
    @Path( "/getEsn" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    GetEsnRsp getEsn();
}
