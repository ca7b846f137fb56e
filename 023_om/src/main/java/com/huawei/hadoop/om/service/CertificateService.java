package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.common.certificate.CertResponse;
import com.huawei.hadoop.om.common.certificate.CertificateInfo;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("certificate")
public interface CertificateService
{
    /**
     * Import certificate file
     * 
     * @param certificate certificate file content
     * @return Status which indicate result has success or not.
     */
    @POST
    @Path("/importCertificate")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    CertResponse importCertificate(byte[] certificate);
    
    /**
     * Download current certificate file.
     * 
     * @return The content of certificate file.
     */
    @GET
    @Path("/downloadCertificate")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    byte[] downloadCertificate();
    
    /**
     * Gets the status of the current certificate.
     * 
     * @return certificate information
     */
    @GET
    @Path("/getStatus")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    CertificateInfo getCertStatus();
}
