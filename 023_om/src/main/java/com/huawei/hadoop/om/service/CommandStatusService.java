package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.model.progress.CommandProfile;

import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path(value = "commands")
public interface CommandStatusService
{
    
    /**
     * Gets command status by command id.
     * 
     * @param commandId
     * @return CommandProfile
     */
    @GET
    @Path(value = "{commandId}")
    @Produces(MediaType.APPLICATION_XML)
    CommandProfile getCommandProfile(@PathParam("commandId") long commandId);
    
    /**
     * Gets recent commands by clusterId.
     * 
     * @param clusterId
     * @return ArrayList<CommandProfile> 
     */
    @GET
    @Path(value = "/recentTasks/{clusterId}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    ArrayList<CommandProfile> getRecentCommandProfile(@PathParam("clusterId") int clusterId);
}
