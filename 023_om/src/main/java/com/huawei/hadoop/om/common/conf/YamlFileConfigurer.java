/*
 * Writes a config group as a simple YAML file under confDir, with one top-level key per map entry.
 * An entry may carry an extend field holding JSON, and its type decides the layout. For list, a
 * comma-separated value becomes a block sequence. For mix, the raw value goes on the lines after
 * the key. Any other type, or no extend field, gives key: value. The file is written only when the
 * map has at least one entry. update and setArgs do nothing.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YamlFileConfigurer implements Configurer {

    private static final String FIELD_VALUE = "value";
    private static final Logger LOG = LoggerFactory.getLogger(YamlFileConfigurer.class);

    @Override
    public void update(ConfigGroup config) throws IOException {

    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        if (null == config) {
            LOG.error("config is null.");
            return;
        }

        // Extract the File name from file being processed
        String fileName = config.getName();
        // A null group returns quietly, but an empty name throws, because without it the output
        // file cannot be named.
        if (StringUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("File name is empty.");
        }
        fileName = new File(fileName).getName();

        Map<String, Map<String, String>> configMap = config.getConfig();
        Preconditions.checkNotNull(configMap);
        Iterator<Map.Entry<String, Map<String, String>>> itr = configMap.entrySet().iterator();
        List<String> result = new ArrayList<String>();
        while (itr.hasNext()) {
            Map.Entry<String, Map<String, String>> item = itr.next();
            Map<String, String> value = item.getValue();
            String tmpStr = value.get(FIELD_VALUE);
            String extend = value.get("extend");
            if (StringUtils.isNotEmpty(extend)) {
                ExtendManager manage = (ExtendManager) JsonUtil.json2Object(extend, ExtendManager.class);
                switch (manage.getType()) {
                    case "list": {
                        // Example: key hosts with value a,b gives the lines hosts:, - a and - b.
                        // StringUtils.split drops empty tokens, so a,,b also yields only a and b.
                        List<String> tmpList =
                            new ArrayList<String>(Arrays.asList(StringUtils.split(value.get(FIELD_VALUE), ",")));
                        StringBuffer sb = new StringBuffer(item.getKey() + ":");
                        for (String strItem : tmpList) {
                            sb.append("\n- ").append(strItem);
                        }
                        result.add(sb.toString());
                        break;
                    }
                    case "mix": {
                        // The value follows the key line verbatim, so any indentation it needs
                        // must already be in the value.
                        result.add(item.getKey() + ":\n" + tmpStr);
                        break;
                    }
                    default: {
                        result.add(item.getKey() + ": " + tmpStr);
                        break;
                    }
                }
            } else {
                result.add(item.getKey() + ": " + tmpStr);
            }
        }

        // With an empty map, no file is created or touched.
        if (result.isEmpty()) {
            return;
        }
        // With append set to false, any existing file is overwritten. Each entry is followed by
        // the system line separator.
        FileUtils.writeLines(new File(confDir + File.separator + fileName), result, false);

    }
    
    /**
     * Target type for the extend JSON; only its type field is read.
     */
    class ExtendManager{
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
        
    }
    

    @Override
    public void setArgs(Map<String, Writable> args) {

    }

}
