package stubs.om;

import com.huawei.hadoop.om.common.conf.ConfigGroup;
import com.huawei.hadoop.om.common.conf.Configurer;
import com.huawei.hadoop.om.common.conf.ConfigurerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.io.ObjectWritable;
import org.apache.hadoop.io.Writable;

/**
 * Stand-in for the node agent's part (the agent is not part of this project): builds a
 * ConfigGroup from the command line, hands it to the configurer the agent would look up, and
 * prints every file the configurer wrote or changed in the target folder.
 *
 * Usage: ConfigurerHost configurerName targetDir groupName [key=value ...] [-arg name=value ...]
 *        [-extend key=extend ...]
 * -extend sets the "extend" field of the entry key (empty when not given).
 */
public class ConfigurerHost {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: ConfigurerHost configurerName targetDir groupName [key=value ...] "
                + "[-arg name=value ...] [-extend key=extend ...]");
            System.exit(1);
        }
        Configurer configurer = ConfigurerFactory.getConfigurer(args[0]);
        if (configurer == null) {
            System.err.println("No configurer " + args[0]);
            System.exit(1);
        }
        File dir = new File(args[1]);
        dir.mkdirs();
        ConfigGroup group = new ConfigGroup("stack", args[2], "", args[0], false, 1L);
        Map<String, Writable> agentArgs = new HashMap<String, Writable>();
        Map<String, String> values = new LinkedHashMap<String, String>();
        Map<String, String> extend = new HashMap<String, String>();
        for (int i = 3; i < args.length; i++) {
            String option = i + 1 < args.length ? args[i] : "";
            String pair = "-arg".equals(option) || "-extend".equals(option) ? args[++i] : args[i];
            int eq = pair.indexOf('=');
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if ("-arg".equals(option)) {
                agentArgs.put(key, new ObjectWritable(value));
            } else {
                ("-extend".equals(option) ? extend : values).put(key, value);
            }
        }
        for (Map.Entry<String, String> value : values.entrySet()) {
            Map<String, String> entry = new HashMap<String, String>();
            entry.put(ConfigGroup.FIELD_VALUE, value.getValue());
            entry.put(ConfigGroup.FIELD_EXTEND, extend.getOrDefault(value.getKey(), ""));
            group.addConfig(value.getKey(), entry);
        }
        long start = System.currentTimeMillis() - 1000;
        configurer.setArgs(agentArgs);
        configurer.create(group, dir);
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile() && file.lastModified() >= start) {
                System.out.println("== " + file.getPath());
                System.out.println(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
    }
}
