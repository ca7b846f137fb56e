/*
 * Describes one managed process (how to start and stop it, where it is installed, its operational
 * state, its monitoring, HA and service-check settings, its environment and its instance id) and
 * serializes that description as a Hadoop Writable. An object is filled in one of three ways: the
 * no-arg constructor sets defaults, the Builder overrides those defaults with whatever it was
 * given, and readFields replaces every field from a stream. write and readFields share one fixed
 * field order, and the stream carries no field names, so both sides must stay identical. Most
 * reference setters ignore null so the defaults survive.
 */
package com.huawei.hadoop.om.common.monitor;

import com.huawei.hadoop.om.common.process.ProcessOperationalState;
import com.huawei.hadoop.om.common.process.ProcessType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ProcessInfo implements Writable {

    /**
     * Left null by the no-arg constructor, unlike every other reference field; it gets a value
     * only through the Builder's constructor argument, setProcessType or readFields.
     */
    private ProcessType processType;
    private String startScript;
    private String stopScript;
    /**
     * Both argument arrays are kept as the very objects handed in by the Builder or setter, and
     * the getters return them as they are, so a caller editing one changes what write later emits.
     */
    private String[] startScriptArgs;
    private String[] stopScriptArgs;
    private String installationHome;
    /**
     * No Builder method sets this; it keeps the constructor's empty string unless
     * setInstallationPackage or readFields assigns it.
     */
    private String installationPackage;

    private String processName;
    private ProcessOperationalState processOperationalState;

    private MonitoringType monitoringType;
    private String[] monitoringInfo;
    /**
     * These three start at 0 because the no-arg constructor leaves them alone, and the Builder
     * copies its values without a null check, so an unset one stays 0.
     */
    private long monitoringPreInitDelay;
    private int monitorRecheckTimes;
    private int monitorCheckIntervals;

    private String monitoringPidFileLocation;
    private String pidFileLocation;

    private MonitoringType haCheckType;
    private String haMetricConnector;
    private String haMetricKey;
    private String monitorWebUI;

    /**
     * Replaced as a whole, never merged: the Builder, setEnvForProcess and readFields each install
     * a different map object.
     */
    private Map<String, String> envForProcess;

    private MonitoringType serviceCheckType;
    private String serviceConnector;
    private String serviceCheckMode;
    private String serviceCheckObject;
    private long serviceCheckDelay;
    private long serviceCheckPeriod;
    private int serviceCheckTimeout;
    private int serviceCheckTimeoutCount;

    /**
     * Starts at 0 and, like serviceCheckDelay, is taken from the Builder unconditionally.
     */
    private int instanceId;

    /**
     * Gives each reference field except processType a non-null start, such as an empty string, an
     * empty array, a new map, NA or UNKNOWN; the Builder and the null-guarded setters can only
     * swap these for other non-null values.
     */
    public ProcessInfo() {
        this.processName = "";
        this.startScript = "";
        this.stopScript = "";
        this.startScriptArgs = new String[] {};
        this.stopScriptArgs = new String[] {};
        this.installationHome = "";
        this.installationPackage = "";
        this.processOperationalState = ProcessOperationalState.UNKNOWN;
        this.monitoringType = MonitoringType.NA;
        this.monitoringInfo = new String[] {};
        this.monitoringPidFileLocation = "";
        this.pidFileLocation = "";
        this.haCheckType = MonitoringType.NA;
        this.haMetricConnector = "";
        this.haMetricKey = "";
        this.monitorWebUI = "";

        this.envForProcess = new HashMap<String, String>();
        this.serviceCheckType = MonitoringType.NA;
        this.serviceConnector = "";
        this.serviceCheckMode = "active";
        this.serviceCheckObject = "";
        this.serviceCheckPeriod = 0L;
        // 30000 and 1 remain in force whenever the Builder's boxed serviceCheckTimeout or
        // serviceCheckTimeoutCount is still null at build time.
        this.serviceCheckTimeout = 30000;
        this.serviceCheckTimeoutCount = 1;
    }

    /**
     * Runs this() first so every default is in place, then copies a builder field only when it is
     * non-null; for example a Builder never given serviceCheckTimeout yields 30000, while one
     * given 5000 yields 5000.
     */
    private ProcessInfo(Builder builder) {
        this();

        if (null != builder.processType) {
            this.processType = builder.processType;
        }

        if (null != builder.processName) {
            this.processName = builder.processName;
        }

        if (null != builder.startScript) {
            this.startScript = builder.startScript;
        }

        if (null != builder.stopScript) {
            this.stopScript = builder.stopScript;
        }

        if (null != builder.installationHome) {
            this.installationHome = builder.installationHome;
        }

        if (null != builder.startScriptArgs) {
            this.startScriptArgs = builder.startScriptArgs;
        }

        if (null != builder.stopScriptArgs) {
            this.stopScriptArgs = builder.stopScriptArgs;
        }

        if (null != builder.processOperationalState) {
            this.processOperationalState = builder.processOperationalState;
        }

        if (null != builder.monitoringType) {
            this.monitoringType = builder.monitoringType;
        }

        if (null != builder.monitoringInfo) {
            this.monitoringInfo = builder.monitoringInfo;
        }

        if (null != builder.envForProcess) {
            this.envForProcess = builder.envForProcess;
        }

        if (null != builder.envForProcess) {
            this.envForProcess = builder.envForProcess;
        }

        if (null != builder.monitoringPidFileLocation) {
            this.monitoringPidFileLocation = builder.monitoringPidFileLocation;
        }

        if (null != builder.pidFileLocation) {
            this.pidFileLocation = builder.pidFileLocation;
        }

        if (null != builder.haCheckType) {
            this.haCheckType = builder.haCheckType;
        }

        if (null != builder.haMetricConnector) {
            this.haMetricConnector = builder.haMetricConnector;
        }

        if (null != builder.haMetricKey) {
            this.haMetricKey = builder.haMetricKey;
        }

        if (null != builder.monitorWebUI) {
            this.monitorWebUI = builder.monitorWebUI;
        }

        if (null != builder.serviceCheckType) {
            this.serviceCheckType = builder.serviceCheckType;
        }

        if (null != builder.serviceConnector) {
            this.serviceConnector = builder.serviceConnector;
        }

        if (null != builder.serviceCheckMode) {
            this.serviceCheckMode = builder.serviceCheckMode;
        }

        // The Builder holds serviceCheckPeriod, serviceCheckTimeout and serviceCheckTimeoutCount
        // boxed, so null there means not set and the default 0L, 30000 or 1 survives.
        if (null != builder.serviceCheckPeriod) {
            this.serviceCheckPeriod = builder.serviceCheckPeriod;
        }

        if (null != builder.serviceCheckObject) {
            this.serviceCheckObject = builder.serviceCheckObject;
        }

        if (null != builder.serviceCheckTimeout) {
            this.serviceCheckTimeout = builder.serviceCheckTimeout;
        }

        if (null != builder.serviceCheckTimeoutCount) {
            this.serviceCheckTimeoutCount = builder.serviceCheckTimeoutCount;
        }

        // These builder fields are primitives with no unset state, so an untouched one arrives as
        // 0 and overwrites the field, which was 0 anyway.
        this.monitoringPreInitDelay = builder.monitoringPreInitDelay;
        this.serviceCheckDelay = builder.serviceCheckDelay;
        this.instanceId        = builder.instanceId;
        this.monitorRecheckTimes = builder.monitorRecheckTimes;
        this.monitorCheckIntervals = builder.monitorCheckIntervals;
    }

    /**
     * Collects settings through chained calls that each store an argument and return this; build()
     * passes the whole builder to the private constructor, which reads its fields directly and
     * treats null reference or boxed values as keep the default.
     */
    public static class Builder {

        private ProcessType processType;
        private String[] monitoringInfo;
        private MonitoringType monitoringType;
        private long monitoringPreInitDelay;
        private int monitorRecheckTimes;
        private int monitorCheckIntervals;
        private String monitoringPidFileLocation;
        private String pidFileLocation;
        private ProcessOperationalState processOperationalState;

        /**
         * Starts as an empty string, and since no Builder method assigns it, build() always copies
         * this empty string over the identical default.
         */
        private String installationHome = "";

        private String[] stopScriptArgs;
        private String[] startScriptArgs;
        private Map<String, String> envForProcess;
        private String stopScript;
        private String startScript;
        private String processName;

        private MonitoringType haCheckType;
        private String haMetricConnector;
        private String haMetricKey;
        private String monitorWebUI;

        private String serviceConnector;
        private String serviceCheckMode;
        private MonitoringType serviceCheckType;
        /**
         * serviceCheckPeriod(long) autoboxes into this Long, so after one call the value, even 0,
         * always overrides the default.
         */
        private Long serviceCheckPeriod;
        private String serviceCheckObject;
        private long serviceCheckDelay;

        private Integer serviceCheckTimeout;
        private Integer serviceCheckTimeoutCount;

        private int instanceId;

        public Builder serviceConnector(String connector) {
            this.serviceConnector = connector;
            return this;
        }

        public Builder serviceCheckMode(String mode) {
            this.serviceCheckMode = mode;
            return this;
        }

        public Builder serviceCheckType(MonitoringType type) {
            this.serviceCheckType = type;
            return this;
        }

        public Builder serviceCheckPeriod(long p) {
            this.serviceCheckPeriod = p;
            return this;
        }


        /**
         * The process type is the only required input; a null here leaves the built object's
         * processType null, because the private constructor skips null values.
         */
        public Builder(ProcessType pt) {
            processType = pt;
        }

        public Builder monitoringInfo(String[] pi) {
            monitoringInfo = pi;
            return this;
        }

        public Builder monitoringType(MonitoringType mt) {
            monitoringType = mt;
            return this;
        }

        public Builder processOperationalState(ProcessOperationalState pos) {
            processOperationalState = pos;
            return this;
        }

        public Builder haCheckType(MonitoringType t) {
            haCheckType = t;
            return this;
        }

        public Builder haMetricConnector(String haMetricConnector) {
            this.haMetricConnector = haMetricConnector;
            return this;
        }

        public Builder haMetricKey(String haMetricKey) {
            this.haMetricKey = haMetricKey;
            return this;
        }

        public Builder monitorWebUI(String monitorWebUI) {
            this.monitorWebUI = monitorWebUI;
            return this;
        }

        public Builder stopScriptArgs(String[] pi) {
            stopScriptArgs = pi;
            return this;
        }

        public Builder startScriptArgs(String[] pi) {
            startScriptArgs = pi;
            return this;
        }

        public Builder envForProcess(Map<String, String> pi) {
            envForProcess = pi;
            return this;
        }

        public Builder stopScript(String pi) {
            stopScript = pi;
            return this;
        }

        public Builder startScript(String pi) {
            startScript = pi;
            return this;
        }

        public Builder processName(String pi) {
            processName = pi;
            return this;
        }

        public Builder monitoringPreInitDelay(long pi) {
            monitoringPreInitDelay = pi;
            return this;
        }

        public Builder monitoringPidFileLocation(String pi) {
            monitoringPidFileLocation = pi;
            return this;
        }

        public Builder pidFileLocation(String pi) {
            pidFileLocation = pi;
            return this;
        }

        public Builder serviceCheckObject(String object) {
            this.serviceCheckObject = object;
            return this;
        }

        public Builder serviceCheckDelay(long delay) {
            this.serviceCheckDelay = delay;
            return this;
        }

        /**
         * Accepts null, which makes build() keep the default 30000.
         */
        public Builder serviceCheckTimeout(Integer p) {
            this.serviceCheckTimeout = p;
            return this;
        }

        public Builder serviceCheckTimeoutCount(Integer p) {
            this.serviceCheckTimeoutCount = p;
            return this;
        }

        public Builder instanceId(int iid) {
            instanceId = iid;
            return this;
        }

        /**
         * The Integer is unboxed into an int field, so passing null throws NullPointerException
         * here instead of falling back to a default.
         */
        public Builder monitorRecheckTimes(Integer p) {
            this.monitorRecheckTimes = p;
            return this;
        }

        /**
         * Same unboxing as monitorRecheckTimes: null throws, and an untouched builder gives 0.
         */
        public Builder monitorCheckIntervals(Integer p) {
            this.monitorCheckIntervals = p;
            return this;
        }

        /**
         * Each call creates a fresh ProcessInfo from the builder's current fields, so one builder
         * can produce several objects that share the same arrays and map.
         */
        public ProcessInfo build() {
            return new ProcessInfo(this);
        }
    }

    /**
     * Reads fields in exactly the order write emits them and assigns each one with no null check,
     * so the whole state, including installationPackage and processType, is replaced. Strings,
     * enums and string arrays use WritableUtils encodings, numbers use variable-length ints and
     * longs, and the env map comes last behind a four-byte count.
     */
    @Override
    public void readFields(DataInput in)
            throws IOException {
        processName = WritableUtils.readString(in);
        processType = WritableUtils.readEnum(in, ProcessType.class);
        startScript = WritableUtils.readString(in);
        stopScript = WritableUtils.readString(in);
        startScriptArgs = WritableUtils.readStringArray(in);
        stopScriptArgs = WritableUtils.readStringArray(in);
        installationHome = WritableUtils.readString(in);
        installationPackage = WritableUtils.readString(in);
        processOperationalState = WritableUtils.readEnum(in, ProcessOperationalState.class);
        monitoringType = WritableUtils.readEnum(in, MonitoringType.class);

        monitoringInfo = WritableUtils.readStringArray(in);
        // Each readVLong and readVInt here pairs with the same call in write; reading a long where
        // an int was written would misalign every field after it.
        monitoringPreInitDelay = WritableUtils.readVLong(in);
        monitorRecheckTimes = WritableUtils.readVInt(in);
        monitorCheckIntervals = WritableUtils.readVInt(in);
        monitoringPidFileLocation = WritableUtils.readString(in);
        pidFileLocation = WritableUtils.readString(in);
        haCheckType = WritableUtils.readEnum(in, MonitoringType.class);
        haMetricConnector = WritableUtils.readString(in);
        haMetricKey = WritableUtils.readString(in);
        monitorWebUI = WritableUtils.readString(in);

        serviceConnector = WritableUtils.readString(in);
        serviceCheckMode = WritableUtils.readString(in);

        serviceCheckType = WritableUtils.readEnum(in, MonitoringType.class);
        serviceCheckDelay = WritableUtils.readVLong(in);
        serviceCheckPeriod = WritableUtils.readVLong(in);
        // Read as VInts into the int fields, matching the writeVInt calls even though the Builder
        // accepts them as Integer.
        serviceCheckTimeout = WritableUtils.readVInt(in);
        serviceCheckTimeoutCount = WritableUtils.readVInt(in);
        serviceCheckObject = WritableUtils.readString(in);
        instanceId = WritableUtils.readVInt(in);

        // A fixed-width int from in.readInt, not a VInt; a count of 0 or any negative value skips
        // the loop and leaves the new map empty.
        int mapSize = in.readInt();
        // A new map replaces the old one, so a map obtained earlier from getEnvForProcess no
        // longer reflects this object after the read.
        envForProcess = new HashMap<String, String>();
        String key;
        String value;
        for (int i = 0; i < mapSize; i++) {
            key = WritableUtils.readString(in);
            value = WritableUtils.readString(in);
            // Entries go into a new map created for this read, and a repeated key keeps its last
            // value.
            envForProcess.put(key, value);
        }
    }

    /**
     * Emits the fields in the one order readFields consumes: identity and scripts, installation
     * paths, state and monitoring settings, HA settings, service-check settings, instanceId, then
     * the env map. Adding a field means adding it at the same position in both methods.
     */
    @Override
    public void write(DataOutput out)
            throws IOException {
        WritableUtils.writeString(out, processName);

        // processName precedes processType in the stream; moving either call means moving its
        // counterpart in readFields too.
        WritableUtils.writeEnum(out, processType);
        WritableUtils.writeString(out, startScript);
        WritableUtils.writeString(out, stopScript);
        WritableUtils.writeStringArray(out, startScriptArgs);
        WritableUtils.writeStringArray(out, stopScriptArgs);
        WritableUtils.writeString(out, installationHome);
        WritableUtils.writeString(out, installationPackage);

        WritableUtils.writeEnum(out, processOperationalState);
        WritableUtils.writeEnum(out, monitoringType);
        WritableUtils.writeStringArray(out, monitoringInfo);
        WritableUtils.writeVLong(out, monitoringPreInitDelay);
        WritableUtils.writeVInt(out, monitorRecheckTimes);
        WritableUtils.writeVInt(out, monitorCheckIntervals);
        WritableUtils.writeString(out, monitoringPidFileLocation);
        WritableUtils.writeString(out, pidFileLocation);

        WritableUtils.writeEnum(out, haCheckType);
        WritableUtils.writeString(out, haMetricConnector);
        WritableUtils.writeString(out, haMetricKey);
        WritableUtils.writeString(out, monitorWebUI);

        WritableUtils.writeString(out, serviceConnector);
        WritableUtils.writeString(out, serviceCheckMode);
        WritableUtils.writeEnum(out, serviceCheckType);
        WritableUtils.writeVLong(out, serviceCheckDelay);
        WritableUtils.writeVLong(out, serviceCheckPeriod);
        WritableUtils.writeVInt(out, serviceCheckTimeout);
        WritableUtils.writeVInt(out, serviceCheckTimeoutCount);
        WritableUtils.writeString(out, serviceCheckObject);
        WritableUtils.writeVInt(out, instanceId);

        // out.writeInt gives a fixed four-byte count, the form readFields expects from in.readInt;
        // entries then follow in the map's own iteration order, which readFields does not depend
        // on.
        out.writeInt(envForProcess.size());
        for (Map.Entry<String, String> entry : envForProcess.entrySet()) {
            WritableUtils.writeString(out, entry.getKey());
            WritableUtils.writeString(out, entry.getValue());
        }
    }

    public String getStartScript() {
        return startScript;
    }

    public String getStopScript() {
        return stopScript;
    }

    /**
     * Returns the held array, not a copy.
     */
    public String[] getStartScriptArgs() {
        return startScriptArgs;
    }

    public String[] getStopScriptArgs() {
        return stopScriptArgs;
    }

    public MonitoringType getMonitoringType() {
        return monitoringType;
    }

    public MonitoringType getHaCheckType() {
        return haCheckType;
    }

    public String[] getMonitoringInfo() {
        return monitoringInfo;
    }

    /**
     * Returns the live map, so changes a caller makes are included by the next write; readFields
     * later swaps in a new map instead of filling this one.
     */
    public Map<String, String> getEnvForProcess() {
        return envForProcess;
    }

    public String getProcessName() {
        return processName;
    }

    /**
     * A null argument is ignored and the current name kept; the same null guard applies to the
     * reference setters down to setPidFileLocation.
     */
    public void setProcessName(String pI) {
        if (null != pI) {
            this.processName = pI;
        }
    }

    public String getInstallationHome() {
        return installationHome;
    }

    public void setInstallationHome(String pI) {
        if (null != pI) {
            this.installationHome = pI;
        }
    }


    /**
     * Returns the same field as getProcessOperationalState.
     */
    public ProcessOperationalState getOperationalState() {
        return processOperationalState;
    }


    public ProcessOperationalState getProcessOperationalState() {
        return processOperationalState;
    }

    public void setProcessOperationalState(ProcessOperationalState pI) {
        if (null != pI) {
            this.processOperationalState = pI;
        }
    }

    public ProcessType getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessType pI) {
        if (null != pI) {
            this.processType = pI;
        }
    }

    public void setStartScript(String arg) {
        if (null != arg) {
            this.startScript = arg;
        }
    }

    public void setStopScript(String arg) {
        if (null != arg) {
            this.stopScript = arg;
        }
    }

    public void setStopScriptArgs(String[] args) {
        if (null != args) {
            this.stopScriptArgs = args;
        }
    }

    public void setMonitoringType(MonitoringType monitoringType) {
        if (null != monitoringType) {
            this.monitoringType = monitoringType;
        }
    }

    public void setHaCheckType(MonitoringType haCheckType) {
        if (null != haCheckType) {
            this.haCheckType = haCheckType;
        }
    }

    public void setMonitoringInfo(String[] args) {
        if (null != args) {
            this.monitoringInfo = args;
        }
    }

    public void setEnvForProcess(Map<String, String> args) {
        if (null != args) {
            this.envForProcess = args;
        }
    }

    public long getMonitoringPreInitDelay() {
        return monitoringPreInitDelay;
    }

    /**
     * Takes any long without a check; write sends it as a VLong.
     */
    public void setMonitoringPreInitDelay(long monitoringPreInitDelay) {
        this.monitoringPreInitDelay = monitoringPreInitDelay;
    }

    public void setMonitoringPidFileLocation(String args) {
        if (null != args) {
            this.monitoringPidFileLocation = args;
        }
    }

    public String getMonitoringPidFileLocation() {
        return monitoringPidFileLocation;
    }

    public String getInstallationPackage() {
        return installationPackage;
    }

    /**
     * Apart from readFields, this is the only way to change installationPackage from its
     * empty-string default.
     */
    public void setInstallationPackage(String installationPackage) {
        if (null != installationPackage) {
            this.installationPackage = installationPackage;
        }
    }

    public String getPidFileLocation() {
        return pidFileLocation;
    }

    public void setPidFileLocation(String pidFileLocation) {
        if (null != pidFileLocation) {
            this.pidFileLocation = pidFileLocation;
        }
    }

    public String getHaMetricConnector() {
        return haMetricConnector;
    }

    /**
     * From here on the reference setters have no null guard: a null argument replaces the non-null
     * default set by the constructor.
     */
    public void setHaMetricConnector(String haMetricConnector) {
        this.haMetricConnector = haMetricConnector;
    }

    public String getHaMetricKey() {
        return haMetricKey;
    }

    public void setHaMetricKey(String haMetricKey) {
        this.haMetricKey = haMetricKey;
    }

    public String getMonitorWebUI() {
        return monitorWebUI;
    }

    public void setMonitorWebUI(String monitorWebUI) {
        this.monitorWebUI = monitorWebUI;
    }

    public String getServiceConnector() {
        return serviceConnector;
    }

    public void setServiceConnector(String serviceConnector) {
        this.serviceConnector = serviceConnector;
    }

    public String getServiceCheckMode() {
        return serviceCheckMode;
    }

    /**
     * Takes any string; the default is active, and nothing in this class checks the value.
     */
    public void setServiceCheckMode(String serviceCheckMode) {
        this.serviceCheckMode = serviceCheckMode;
    }

    public MonitoringType getServiceCheckType() {
        return serviceCheckType;
    }

    public void setServiceCheckType(MonitoringType serviceCheckType) {
        this.serviceCheckType = serviceCheckType;
    }

    public long getServiceCheckDelay() {
        return serviceCheckDelay;
    }

    public void setServiceCheckDelay(long serviceCheckDelay) {
        this.serviceCheckDelay = serviceCheckDelay;
    }

    public long getServiceCheckPeriod() {
        return serviceCheckPeriod;
    }

    public void setServiceCheckPeriod(long serviceCheckPeriod) {
        this.serviceCheckPeriod = serviceCheckPeriod;
    }

    public String getServiceCheckObject() {
        return serviceCheckObject;
    }

    public void setServiceCheckObject(String serviceCheckObject) {
        this.serviceCheckObject = serviceCheckObject;
    }

    public int getServiceCheckTimeout() {
        return serviceCheckTimeout;
    }

    public void setServiceCheckTimeout(int serviceCheckTimeout) {
        this.serviceCheckTimeout = serviceCheckTimeout;
    }

    /**
     * Returns the int field widened to long, while the setter and serialization use int.
     */
    public long getServiceCheckTimeoutCount() {
        return serviceCheckTimeoutCount;
    }

    public void setServiceCheckTimeoutCount(int serviceCheckTimeoutCount) {
        this.serviceCheckTimeoutCount = serviceCheckTimeoutCount;
    }

    public int getInstanceId() {
        return instanceId;
    }

    /**
     * Stored as given with no range check; write sends it as a VInt after the service-check
     * fields.
     */
    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * monitorRecheckTimes and monitorCheckIntervals accept any int; write places them right after
     * monitoringPreInitDelay.
     */
    public void setMonitorRecheckTimes(int monitorRecheckTimes) {
        this.monitorRecheckTimes = monitorRecheckTimes;
    }

    public int getMonitorRecheckTimes() {
        return monitorRecheckTimes;
    }

    public void setMonitorCheckIntervals(int monitorCheckIntervals) {
        this.monitorCheckIntervals = monitorCheckIntervals;
    }

    public int getMonitorCheckIntervals() {
        return monitorCheckIntervals;
    }
}
