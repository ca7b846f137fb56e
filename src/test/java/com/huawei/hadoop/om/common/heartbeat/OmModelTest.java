/*
 * Checks the agent/controller data model in three ways. One Hadoop RPC server is built once for
 * the class and stopped after it. It serves a single Controller for two protocols. Each RPC test
 * makes a proxy from the shared conf, sends request objects and asserts on fields the Controller
 * copied out of them, so a field lost in Writable serialization shows up as a wrong value. The
 * JAXB test walks the compiled classes, fills one property of each root bean, marshals it to XML
 * and back, and compares that property. The last test drives HealthCheckBean's status calculation
 * with sample values and thresholds.
 */
package com.huawei.hadoop.om.common.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.om.common.AgentControllerCommunicationProtocol;
import com.huawei.hadoop.om.common.actions.Action;
import com.huawei.hadoop.om.common.actions.ActionResult;
import com.huawei.hadoop.om.common.actions.ActionType;
import com.huawei.hadoop.om.common.conf.ConfigGroup;
import com.huawei.hadoop.om.common.maintenance.MaintenanceAction;
import com.huawei.hadoop.om.common.maintenance.MaintenanceActionNodeResponse;
import com.huawei.hadoop.om.common.maintenance.MaintenanceActionResponse;
import com.huawei.hadoop.om.common.maintenance.MaintenanceCommunicationPortocol;
import com.huawei.hadoop.om.common.metrics.NodeMetrics;
import com.huawei.hadoop.om.common.node.NodeID;
import com.huawei.hadoop.om.common.node.NodeRegistrationRequest;
import com.huawei.hadoop.om.common.node.NodeRegistrationResponse;
import com.huawei.hadoop.om.common.process.ProcessStatus;
import com.huawei.hadoop.om.extern.monitor.model.healthcheck.HealthCheckBean;
import com.huawei.hadoop.om.extern.monitor.model.healthcheck.HealthCheckStatus;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.ipc.ProtocolSignature;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.WritableRpcEngine;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data model: the agent/controller RPC payloads through Hadoop RPC (the test's server plays
 * the controller), every JAXB root class through XML and back, and the health-check thresholds.
 */
public class OmModelTest {
    /**
     * Shared by every test: built and started in startController, stopped in stopController; its
     * listener address is where each proxy connects.
     */
    private static RPC.Server server;

    /**
     * Holds the RPC engine settings; proxies must be made from this same instance so they use the
     * engine the server uses.
     */
    private static Configuration conf;

    /** The controller's part: answers from what the agent sent. */
    public static class Controller implements AgentControllerCommunicationProtocol, MaintenanceCommunicationPortocol {
        @Override
        public NodeRegistrationResponse registerNode(NodeRegistrationRequest request) {
            // Ignores the request; the test only checks that this string comes back through
            // getEncryptPasswordString.
            return new NodeRegistrationResponse(true, "registered");
        }

        @Override
        public HeartBeatResponse nodeHeartbeat(HeartbeatInfo info) {
            ConfigGroup group = new ConfigGroup("stack", "hdfs-site.xml", "xml", "genericxmlconfigurer", false, 2L);
            // Uses the first key of the agent's process status map as the config value, which
            // shows that the map crossed the wire; the test sends the single key 3 and expects 3
            // in dfs.replication, and a heartbeat with an empty map would make next() throw
            // NoSuchElementException.
            group.addConfig("dfs.replication", new HashMap<String, String>(Collections.singletonMap("value",
                info.getProcessStatuses().keySet().iterator().next())));
            // Echoes the node ID as the first script argument and nests the group in the action,
            // so one reply covers the action type, the args array and the config group.
            Action action = new Action.Builder(7, ActionType.PROCESS_START, 1, 2, "NameNode").script("start.sh")
                .scriptArgs(new String[] {info.getNodeID().getID()}).configGroupsList(new ConfigGroup[] {group})
                .build();
            return new HeartBeatResponse(Collections.singletonList(action));
        }

        @Override
        public MaintenanceActionResponse maintenance(MaintenanceAction action) {
            // Copies task id, command, node IP and instance id from the request into the response;
            // the test reads them back as action id 12-3-node1 and result cmd, so they must all
            // survive serialization.
            return new MaintenanceActionResponse(action.getTaskId(), "RUNNING", action.getOperationCmd(), 5L, "d",
                action.getNodeIp(), action.getInstanceId(), null);
        }

        @Override
        public MaintenanceActionResponse queryMaintenanceResult(String actionId) {
            // Fixed reply that carries the caller's id; the test expects that id back and the
            // status SUCCESS.
            return new MaintenanceActionResponse(12, "SUCCESS", actionId, 5L, "d", "node1", 3, null);
        }

        @Override
        public MaintenanceActionNodeResponse queryMaintenanceResult() {
            // Reuses the one-argument query, so the list holds exactly one response, with status
            // SUCCESS.
            return new MaintenanceActionNodeResponse(Collections.singletonList(queryMaintenanceResult("x")));
        }

        @Override
        public long getProtocolVersion(String protocol, long clientVersion) {
            // Both proxies ask for client version 0L, the value returned here.
            return 0L;
        }

        @Override
        public ProtocolSignature getProtocolSignature(String protocol, long clientVersion, int hash) throws IOException {
            // Delegates to Hadoop's helper, which builds the signature from this instance's class
            // for the named protocol.
            return ProtocolSignature.getProtocolSignature(this, protocol, clientVersion, hash);
        }
    }

    @BeforeClass
    public static void startController() throws IOException {
        conf = new Configuration();
        // Registering the Writable engine on conf for both protocols makes the server and the
        // proxies made later from conf agree on serialization.
        RPC.setProtocolEngine(conf, AgentControllerCommunicationProtocol.class, WritableRpcEngine.class);
        RPC.setProtocolEngine(conf, MaintenanceCommunicationPortocol.class, WritableRpcEngine.class);
        Controller controller = new Controller();
        // Port 0 lets the system pick a free port; the tests read the real one back through
        // getListenerAddress.
        server = new RPC.Builder(conf).setProtocol(AgentControllerCommunicationProtocol.class).setInstance(controller)
            .setBindAddress("127.0.0.1").setPort(0).build();
        // The second protocol is served by the same Controller instance, added under RPC_WRITABLE
        // to match the engine set for it.
        server.addProtocol(RPC.RpcKind.RPC_WRITABLE, MaintenanceCommunicationPortocol.class, controller);
        server.start();
    }

    @AfterClass
    public static void stopController() {
        server.stop();
    }

    @Test
    public void agentControllerProtocol() throws IOException {
        InetSocketAddress address = server.getListenerAddress();
        AgentControllerCommunicationProtocol proxy = RPC.getProxy(AgentControllerCommunicationProtocol.class, 0L,
            address, conf);
        // The controller answers registered whatever the request holds.
        assertEquals("registered", proxy.registerNode(new NodeRegistrationRequest(new NodeID("node1")))
            .getEncryptPasswordString());
        HashMap<String, ProcessStatus> statuses = new HashMap<String, ProcessStatus>();
        // The single key 3 is what the controller echoes into the config value checked below.
        statuses.put("3", new ProcessStatus());
        HashMap<String, Writable> result = new HashMap<String, Writable>();
        result.put("out", new Text("ok"));
        HeartbeatInfo info = new HeartbeatInfo(new NodeID("node1"), statuses,
            Collections.singletonList(new ActionResult(6, true, result)),
            new NodeMetrics("1", "2", "3", "4", "8", "0.5", null));
        // The controller returns one action, so index 0 is it.
        Action action = proxy.nodeHeartbeat(info).getActionsList().get(0);
        assertEquals(ActionType.PROCESS_START, action.getType());
        assertEquals("node1", action.getScriptArgs()[0]);
        // The groups arrive in a Writable wrapper; get() yields the array, whose elements must be
        // cast back to ConfigGroup.
        ConfigGroup group = (ConfigGroup) action.getConfigGroupsList().get()[0];
        assertEquals("3", group.getConfig().get("dfs.replication").get("value"));
        // Releases the proxy's connection so it does not outlive the test.
        RPC.stopProxy(proxy);
    }

    @Test
    public void maintenanceProtocol() throws IOException {
        MaintenanceCommunicationPortocol proxy = RPC.getProxy(MaintenanceCommunicationPortocol.class, 0L,
            server.getListenerAddress(), conf);
        MaintenanceActionResponse rsp = proxy.maintenance(new MaintenanceAction("restart", "cmd", 3, 12, 1L, 20000,
            "node1", 1));
        // Built from the values sent in the MaintenanceAction, so this shows they survived the
        // round trip.
        assertEquals("12-3-node1", rsp.getActionId());
        assertEquals("cmd", rsp.getResult());
        assertEquals("12-3-node1", proxy.queryMaintenanceResult("12-3-node1").getActionId());
        assertEquals("SUCCESS", proxy.queryMaintenanceResult().getActionRspList().get(0).getStatus());
        RPC.stopProxy(proxy);
    }

    @Test
    public void jaxbRootsRoundTrip() throws Exception {
        // Relative path, so the test only works when run from the module root after the main
        // classes are compiled.
        Path root = Paths.get("target/classes/com/huawei/hadoop/om");
        List<String> failed = new ArrayList<String>();
        int count = 0;
        try (Stream<Path> files = Files.walk(root)) {
            // The cast lets the stream feed a for-each loop; the try-with-resources closes the
            // stream.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Four getParent calls climb from target/classes/.../om up to target/classes, so a
                // file such as .../om/a/B.class becomes a path relative to target/classes that
                // later turns into a class name ending in .om.a.B.
                String name = root.getParent().getParent().getParent().getParent().relativize(file).toString();
                // Skips non-class files and nested or anonymous classes, whose file names contain
                // $.
                if (!name.endsWith(".class") || name.contains("$")) {
                    continue;
                }
                // Turns path separators into dots and drops .class to get a loadable name;
                // Class.forName also runs the class's static initializers.
                Class<?> type = Class.forName(name.replace(File.separatorChar, '.').replace(".class", ""));
                // Only concrete, non-enum JAXB root classes are tested, since they are built below
                // with a public no-arg constructor.
                if (!type.isAnnotationPresent(XmlRootElement.class) || type.isEnum() || Modifier.isAbstract(type.getModifiers())) {
                    continue;
                }
                // Counts tested roots for the lower bound asserted at the end.
                count++;
                // A root class without a public no-arg constructor throws here and fails the whole
                // test.
                Object bean = type.getConstructor().newInstance();
                // Null when the bean has no settable String, int or long property; then the test
                // only checks that marshalling and unmarshalling do not throw.
                Method getter = setSomeValue(bean);
                StringWriter xml = new StringWriter();
                JAXBContext context = JAXBContext.newInstance(type);
                context.createMarshaller().marshal(bean, xml);
                Object back = context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
                // String.valueOf compares by text and treats two nulls as equal; a mismatch is
                // recorded together with its XML, so every failing class is listed at once.
                if (getter != null && !String.valueOf(getter.invoke(bean)).equals(String.valueOf(getter.invoke(back)))) {
                    failed.add(type.getName() + " " + xml);
                }
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
        // Stops the test from passing when it finds nothing, such as when the classes directory is
        // empty or elsewhere.
        assertTrue(count > 100);
    }

    /** Sets the first String, int or long property with a getter; returns that getter. */
    private static Method setSomeValue(Object bean) throws Exception {
        // getMethods includes inherited public methods and returns them in no defined order, so
        // which property gets picked can differ between runs.
        for (Method setter : bean.getClass().getMethods()) {
            if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1) {
                continue;
            }
            Class<?> p = setter.getParameterTypes()[0];
            // Picks a sample by parameter type: setName(String) gets v1, setPort(int) gets 7 and
            // setTime(long) gets 7L; any other type gives null, and that setter is passed over.
            Object value = p == String.class ? (Object) "v1" : p == int.class ? (Object) 7 : p == long.class ? (Object) 7L : null;
            Method getter;
            try {
                // For setFoo the getter must be getFoo; boolean isFoo getters are not looked up.
                getter = bean.getClass().getMethod("get" + setter.getName().substring(3));
            } catch (NoSuchMethodException e) {
                continue;
            }
            // The getter's return type must equal the setter's parameter type exactly, so
            // setX(int) paired with Integer getX() is skipped.
            if (value != null && getter.getReturnType() == p) {
                setter.invoke(bean, value);
                return getter;
            }
        }
        return null;
    }

    @Test
    public void healthCheckThresholds() {
        // Value 85 over threshold 80, with compare method 0 on ints, is expected to be unhealthy,
        // while 80 against 80 stays healthy, so equality is not a breach here.
        assertEquals(HealthCheckStatus.UNHEALTH, status("85", "80", "0", "int"));
        assertEquals(HealthCheckStatus.HEALTH, status("80", "80", "0", "int"));
        // Compare method 1 on doubles: 0.5 against 1.0 is expected to be unhealthy.
        assertEquals(HealthCheckStatus.UNHEALTH, status("0.5", "1.0", "1", "double"));
        // Compare method 2 on strings: b against a is expected to be unhealthy.
        assertEquals(HealthCheckStatus.UNHEALTH, status("b", "a", "2", "string"));
        // An empty threshold is expected to leave the item healthy, while an empty value gives
        // UNCHECK.
        assertEquals(HealthCheckStatus.HEALTH, status("85", "", "0", "int"));
        assertEquals(HealthCheckStatus.UNCHECK, status("", "80", "0", "int"));
    }

    private static HealthCheckStatus status(String value, String threshold, String method, String type) {
        HealthCheckBean bean = new HealthCheckBean();
        bean.setCheckItemValue(value);
        bean.setCheckItemThreshold(threshold);
        bean.setThresholdCompareMethod(method);
        bean.setCheckItemValueType(type);
        // The status is only computed here, after all four setters; getCheckStatus just reads the
        // stored result.
        bean.changeHealthStatus();
        return bean.getCheckStatus();
    }
}
