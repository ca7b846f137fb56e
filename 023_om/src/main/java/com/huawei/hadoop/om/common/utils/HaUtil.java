/*
 * Talks to the HA service on the local host at FILE_SYNC_PORT, building a new HAComImpl for each
 * call, to replicate a file, to check that every node reports an accepted active value, and to
 * read the deployment mode.
 */
package com.huawei.hadoop.om.common.utils;

import java.util.List;

import omm.ha.com.HAComImpl;
import omm.ha.com.IHACom;
import omm.ha.thrift.HA_HANodeStatus;
import omm.ha.thrift.HA_HAStatus;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaUtil {
	private static final Logger LOG = LoggerFactory.getLogger(HaUtil.class);
	
	private static final int FILE_SYNC_PORT = 20013;
	private static final int ACTIVE_OMS_STATE = 1;
	private static final int STANDBY_OMS_STATE = 2;
	private static final int HA_RESOURCES_ANOMALY = 2;
    /**
     * Return code from syncFile that counts as success; any other value is logged at debug level
     * only, and syncFile never throws.
     */
    public static final long TRUE = 0;
    public final static long FALSE = 1;

    // HA mode value of the active/standby deployment
    public static final int HA_STANDBY_MODE = 1;
	public static void syncFile(String fileName){
		try {
			IHACom haCome = new HAComImpl("127.0.0.1", FILE_SYNC_PORT);
			int iRet = haCome.syncFile(fileName);
			if (iRet != TRUE) {
				LOG.debug("Failed to synchronize Backup config file:" + fileName);
			}
		} catch (TException e) {
			LOG.error("Failed to synchronize Backup config file:" + fileName, e);
		}
	}
	
	public static void checkOMSStatus() throws TException {
		IHACom haComImpl = new HAComImpl("127.0.0.1", FILE_SYNC_PORT); 
		HA_HAStatus haStatus = haComImpl.getHAStatus();
		if (null == haStatus) {
			LOG.error("OMS status anomaly.");
			throw new RuntimeException("OMS status anomaly.");
		}
		List<HA_HANodeStatus> nodeStatuses = haStatus.getStatus();
		if (null == nodeStatuses) {
			LOG.error("HA Resources anomaly.");
			throw new RuntimeException("OMS status anomaly.");
		}
		for(HA_HANodeStatus nodeStatus : nodeStatuses) {
			// Any node whose getActive is neither ACTIVE_OMS_STATE nor STANDBY_OMS_STATE fails the
			// whole check with a RuntimeException; a TException from getHAStatus propagates
			// unchanged.
			if (ACTIVE_OMS_STATE != nodeStatus.getActive() && STANDBY_OMS_STATE != nodeStatus.getActive()) {
				LOG.error("StandBy OMS status anomaly.");
				throw new RuntimeException("StandBy OMS status anomaly.");
			}
		}
	}

    public static boolean isHaMode() throws TException {
        HAComImpl haComImpl = new HAComImpl("127.0.0.1", FILE_SYNC_PORT);
        // True only when the reported mode equals HA_STANDBY_MODE.
        return HA_STANDBY_MODE == haComImpl.getHAStatus().getMode();
    }
}
