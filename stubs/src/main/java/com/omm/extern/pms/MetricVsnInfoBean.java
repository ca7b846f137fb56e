package com.omm.extern.pms;

import java.io.Serializable;

/**
 * Stand-in for the PMS metric definition (the service is not part of this project): the
 * collection period in seconds and whether its values are stored in the database.
 */
public class MetricVsnInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int period;

    private final boolean dbDataValue;

    public MetricVsnInfoBean(int period, boolean dbDataValue) {
        this.period = period;
        this.dbDataValue = dbDataValue;
    }

    public int getPeriod() {
        return period;
    }

    public boolean isDBDataValue() {
        return dbDataValue;
    }
}
