package com.huawei.hadoop.om.common.conf;

import com.google.gson.JsonSyntaxException;
import com.huawei.hadoop.om.common.utils.JsonUtil;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericJaasConfigurer implements Configurer {

    private static Logger LOG = LoggerFactory.getLogger(GenericJaasConfigurer.class);
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_EXTEND = "extend";

    /**
     * A no-op here, whereas the other configurers throw UnsupportedOperationException.
     */
    @Override
    public void update(ConfigGroup config) throws IOException {
    }

    /**
     * Writes one JAAS section per key prefix into the file named by the config group.
     */
    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        if (null == config) {
            LOG.error("config is null.");
            return;
        }
        FileOutputStream fos = null;
        try {
            String fileName = config.getName();
            if (StringUtils.isEmpty(fileName)) {
                throw new IllegalArgumentException("File name is empty.");
            }
            fileName = new File(fileName).getName();

            Map<String, Map<String, String>> configMap = config.getConfig();
            Map<String, String> result = createTypeMap(configMap);

            // Each section is written as "Name {\n<body>;\n};\n\n". Section order follows HashMap
            // iteration and is not stable.
            String fileContent = "";
            for (Map.Entry<String, String> item : result.entrySet()) {
                fileContent = new StringBuilder(fileContent)
                        .append(item.getKey())
                        .append(" {\n")
                        .append(item.getValue())
                        .append(";\n};\n\n")
                        .toString();
            }

            fos = new FileOutputStream(confDir + File.separator + fileName);
            fos.write(fileContent.getBytes("UTF-8"));
        } finally {
            SyncIOUtil.sync(fos);
            IOUtils.closeStream(fos);
        }
    }

    /**
     * Groups entries by the key part before the first dot. Each entry becomes
     * "key=value"; an entry with a parsable extend field becomes "key value" and is put first.
     *
     * @param configMap
     * @return section body per section name
     */
    private Map<String, String> createTypeMap(Map<String, Map<String, String>> configMap) {
        Iterator<Map.Entry<String, Map<String, String>>> itr = configMap.entrySet().iterator();
        Map<String, String> result = new HashMap<String, String>();
        while (itr.hasNext()) {
            Map.Entry<String, Map<String, String>> item = itr.next();
            // "Client.useKeyTab" gives section "Client" and key "useKeyTab". A key with no dot
            // gives an empty key and writes "=value". A key starting with '.' has an empty section
            // and is skipped.
            String type = StringUtils.substringBefore(item.getKey(), ".");
            String key = StringUtils.substringAfter(item.getKey(), ".");
            if (StringUtils.isEmpty(type)) {
                continue;
            }
            String tmp = result.get(type) != null ? result.get(type) : "";
            Map<String, String> valueMap = item.getValue();
            String value = valueMap.get(FIELD_VALUE);
            String extend = valueMap.get(FIELD_EXTEND);
            boolean appendFirst = false;
            // Extend text that parses as JSON moves the entry to the front as "key value", unless
            // its loginModule flag is false. A JsonSyntaxException only logs, and the
            // entry is written as "key=value".
            if (StringUtils.isNotEmpty(extend)) {
                try {
                    ExtendManager manager = JsonUtil.json2Object(extend, ExtendManager.class);
                    appendFirst = manager == null || !Boolean.FALSE.equals(manager.getLoginModule());
                } catch (JsonSyntaxException e) {
                    LOG.error("Extend format is not correct.");
                }
            }
            String itemStr = appendFirst ?
                    new StringBuilder(key).append(" ").append(value).toString()
                    : new StringBuilder(key).append("=").append(value).toString();
            // The trim runs only on the body already stored. The newest piece is kept untrimmed,
            // so a one-entry body keeps a leading or trailing newline, for example
            // "\nuseKeyTab=true".
            tmp = StringUtils.trim(tmp);
            tmp = appendFirst ?
                    new StringBuilder(itemStr).append("\n").append(tmp).toString()
                    : new StringBuilder(tmp).append("\n").append(itemStr).toString();
            result.put(type, tmp);
        }
        return result;
    }

    @Override
    public void setArgs(final Map<String, Writable> args) {
    }

    /**
     * Expected shape of the extend field of an entry.
     */
    class ExtendManager {
        private Boolean loginModule;

        public Boolean getLoginModule() {
            return loginModule;
        }

        public void setLoginModule(Boolean loginModule) {
            this.loginModule = loginModule;
        }

    }
}
