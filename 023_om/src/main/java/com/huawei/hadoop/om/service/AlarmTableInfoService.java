package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.model.ListString;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * This is the interface of alarm database class. All the operations of alarm database such as
 * update, delete, query and insert will be implemented by this class
 * 
 */
@Path("alarmTableInfoService")
public interface AlarmTableInfoService
{

    /**
     * Get data table information corresponding to operation number
     * 
     * @param tableName table name
     * @return alarm table information
     */
    @GET
    @Path("/getTableInfos/{tableName}")
    @Produces("application/xml")
    @Consumes("application/xml")
    String getTableInfos(@PathParam("tableName") String tableName);

    /**
     * Clean alarm by alarm ID
     * 
     * @param alarmInfos alarm ID list
     * @return boolean Return success or fail
     */
    @POST
    @Path("/cleanRaisedAlarm/cleanCacheAlarmInfo")
    @Produces("application/xml")
    @Consumes("application/xml")
    boolean cleanRaisedAlarm(ListString alarmInfos);

}
