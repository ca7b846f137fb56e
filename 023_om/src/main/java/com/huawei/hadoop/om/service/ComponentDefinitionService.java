/*
 * Declares read-only JAX-RS endpoints that return stack definitions and each stack's components as
 * XML, all rooted at the "services" path.
 */
package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.model.ComponentList;
import com.huawei.hadoop.om.model.Stacks;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path(value = "services")
public interface ComponentDefinitionService
{
    /**
     * Has no method-level path, so a GET on the bare "services" root reaches this method.
     */
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public Stacks getStacks();
    
    /**
     * The stack name is the one path segment after "services"; the model-filtered lookup below
     * nests under it and passes the model as a query parameter.
     */
    @GET
    @Path(value = "{stackName}")
    @Produces(MediaType.APPLICATION_XML)
    public ComponentList getComponents(@PathParam("stackName") String stackName);  

    /**
     * Gets the components of a stack for the given model.
     * @param stackName 
     * @param stackModel 
     * @return ComponentList
     */
    @GET
    @Path(value = "{stackName}/certainModelComponents")
    @Produces(MediaType.APPLICATION_XML)
    public ComponentList getComponentsByModel(@PathParam("stackName") String stackName, 
        @QueryParam("stackModel") String stackModel);
}
