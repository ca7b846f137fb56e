/*
 * Lists statuses and maps an ordinal back to one, returning IN_PROGRESS past the end.
 */
package com.huawei.hadoop.om.common.maintenance;

public enum MaintenanceStatusEnum {

	COMPLETE, IN_PROGRESS,
	FAILED, TO_SEND;
	
	public static MaintenanceStatusEnum toMaintenanceStatus(int index) {
		
		if(index < values().length){
			
			return values()[index];
		}else{
			
			return IN_PROGRESS;
		}
	}
}
