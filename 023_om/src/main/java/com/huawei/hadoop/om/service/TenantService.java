/*
 * Declares the JAX-RS contract under the tenant path for the static service pool configuration. A
 * client can read a cluster's full configuration, save a full configuration summary, or generate
 * an allocation result from a coarse summary. All three calls exchange XML.
 */
package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.model.tenant.ssp.SspCoarseConfigSummary;
import com.huawei.hadoop.om.model.tenant.ssp.SspConfigSummary;
import com.huawei.hadoop.om.model.tenant.ssp.TenantSspGenerateResult;
import com.huawei.hadoop.om.model.tenant.ssp.TenantSspQueryResult;
import com.huawei.hadoop.om.model.tenant.ssp.TenantSspSaveConfigResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("tenant")
public interface TenantService {
    /**
     * clusterId is converted to an int, so a non-numeric segment cannot bind to this method.
     */
    @GET
    @Path("/staticServicePool/allConfig/{clusterId}")
    @Produces({"application/xml"})
    @Consumes({"application/xml"})
    public TenantSspQueryResult queryStaticServicePoolConfig(@PathParam("clusterId") int clusterId);

    /**
     * Shares its path with the read above but takes no clusterId, and the whole SspConfigSummary
     * body is what gets saved.
     */
    @POST
    @Path("/staticServicePool/allConfig")
    @Produces({"application/xml"})
    @Consumes({"application/xml"})
    public TenantSspSaveConfigResult saveStaticServicePoolConfig(SspConfigSummary configSummary);
    

    @POST
    @Path("/staticServicePool/config/alloctaion")
    @Consumes({"application/xml"})
    @Produces({"application/xml"})
    public TenantSspGenerateResult generateStaticServicePoolAllocationConfig(
        SspCoarseConfigSummary configSummary);
    
}
