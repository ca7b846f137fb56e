package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.model.Cluster;
import com.huawei.hadoop.om.model.DiscoveryDefinition;
import com.huawei.hadoop.om.model.Node;
import com.huawei.hadoop.om.model.progress.CommandProfile;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * 节点操作服务
 */
@Path( "nodes" )
public interface NodeService {

    /**
     * 空节点id
     */
    public static final String NULL_NODE_ID = "__$NULL_NODE_ID$__";

    /**
     * 发现节点
     * @param request 节点发现定义
     * @return 命令id
     */
    @POST
    @Path( "discoverNodes" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    long discoverNodes(DiscoveryDefinition request );

    /**
     * 停止节点发现
     * @param commandId 命令id
     * @return 命令进度
     */
    @POST
    @Path( "stopDiscovery/{commandId}" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    CommandProfile stopDiscovery(@PathParam( "commandId" ) final long commandId);

    /**
     * 删除节点命令
     * @param userName 用户名
     * @param password 密码
     * @param requestContent 请求内容,节点列表
     * @return 命令id
     */
    @POST
    @Path( "deleteNodes" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    long deleteNodes(@QueryParam( "userName" ) final String userName,
                     @QueryParam( "password" ) final String password,
                     final List<Node> requestContent);

    /**
     * 强制删除节点命令
     * @param userName 用户名
     * @param password 密码
     * @param requestContent 请求内容,节点列表
     * @return 命令id
     */
    @POST
    @Path( "forceDeleteNodes" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    long forceDeleteNodes(@QueryParam( "userName" ) final String userName,
                          @QueryParam( "password" ) final String password,
                          final List<Node> requestContent);

    /**
     * 开始所有实例
     * @param requestContent 请求内容,节点列表
     * @return 命令id
     */
    @POST
    @Path( "startAllInstances" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    long startAllInstances(final List<Node> requestContent);

    /**
     * 关闭所有实例
     * @param requestContent 请求内容,节点列表
     * @return 命令id
     */
    @POST
    @Path( "stopAllInstances" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    long stopAllInstances(final List<Node> requestContent);

    /**
     * 获取节点列表
     * @param clusterId 集群id
     * @return 节点列表
     */
    @POST
    @Path( "getNodes/{clusterId}" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    List<Node> getNodes(@PathParam( "clusterId" ) final int clusterId );

    /**
     * 获取节点详细信息
     * @param clusterId 集群id
     * @param ipAddress ipAddress
     * @return ipAddress对应的node
     */
    @POST
    @Path( "getNode/{clusterId}/{ipAddress}" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    Node getNode( @PathParam( "clusterId" ) final int clusterId,
                  @PathParam( "ipAddress" ) String ipAddress );

    /**
     * 获取节点详细信息
     * @param hostNameIp 节点的hostName
     * @return hostName对应的node
     */
    @POST
    @Path( "getNode/{hostName}" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    Node getNode(@PathParam( "hostName" ) String hostNameIp);


    /**
     * 设置机架命令
     * @param requestContent 请求内容 节点列表
     * @param restartFlag 重启标志
     * @return 指令id
     */
    @POST
    @Path( "setRack" )
    @Produces( MediaType.APPLICATION_XML )
    @Consumes( MediaType.APPLICATION_XML )
    long setRack(final List<Node> requestContent,
                 @QueryParam ("restartFlag") final boolean restartFlag);
    
    /**
     * 新节点装载
     * @param generatedCluster 包含新节点的集群
     * @return 指令ID
     */
    @POST
    @Path( "addNodes" )
    @Consumes( MediaType.APPLICATION_XML )
    @Produces( MediaType.APPLICATION_XML )
    long addNodes(Cluster generatedCluster );

    /**
     * 检查新增节点状态
     * @param clusterId 集群ID
     * @param requestContent 新增节点列表
     * @return 检查状态
     */
    @POST
    @Path( "monitor/healthcheck" )
    @Consumes( MediaType.APPLICATION_XML )
    @Produces( MediaType.APPLICATION_XML )
    long startHostsHealthCheck(@QueryParam( "clusterId" ) final int clusterId, final List<Node> requestContent);

}
