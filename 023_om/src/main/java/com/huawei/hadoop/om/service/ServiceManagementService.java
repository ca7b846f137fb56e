/*
 * Declares the JAX-RS contract under the service path for adding and deleting services and their
 * role instances, and for listing a service's instances. Changes use PUT or DELETE with XML, and
 * each returns a long. User name and password travel as query parameters on every call except
 * addService and getInstances.
 */
package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.model.Cluster;
import com.huawei.hadoop.om.model.RoleInstance;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("service")
public interface ServiceManagementService {

	
    /**
     * The service to add comes from the Cluster body. When isRetry is absent from the query, the
     * primitive boolean is bound as false.
     */
    @PUT
    @Path("/action/addService")
    @Consumes({"application/xml"})
    @Produces({"application/xml"})
    public long addService(final Cluster cluster, @QueryParam("isRetry") final boolean isRetry);
    
    @DELETE
    @Path("/{serviceName}/action/deleteService")
    @Consumes({"application/xml"})
    @Produces({"application/xml"})
    public long deleteService(@PathParam("serviceName")final String serviceName,
			@QueryParam("userName") final String userName, 
			@QueryParam("password") final String password);
    
    /**
     * The target service is taken from the path, and the instances to add from the Cluster body.
     */
    @PUT
    @Path("/{serviceName}/action/addRoleinstances")
    @Consumes({"application/xml"})
    @Produces({"application/xml"})
    public long addRoleInstances(@PathParam("serviceName") final String serviceName,
			final Cluster cluster, @QueryParam("userName") final String userName,
			@QueryParam("password") final String password);

    /**
     * instanceIds is a single query string, and its internal format is left to the implementation.
     */
    @DELETE
    @Path("/{serviceName}/action/deleteRoleinstances")
    @Consumes({"application/xml"})
    @Produces({"application/xml"})
    public long deleteRoleInstances(@PathParam("serviceName") final String serviceName,
			@QueryParam("instanceIds") final String instanceIds, 
			@QueryParam("userName") final String userName,
			@QueryParam("password") final String password);

    /**
     * Read-only listing that needs no credentials, only the service name segment.
     */
    @GET
	@Path("{serviceName}/roleInstance")
	@Produces({"application/xml"})
	public Collection<RoleInstance> getInstances(@PathParam("serviceName") final String serviceName);

}
