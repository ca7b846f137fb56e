/*
 * Rewrites HDFS HA settings in a config group's map so that the single "hacluster" nameservice is
 * split into the nameservices listed in dfs.nameservices.mappings, then lets GenericXMLConfigurer
 * write the result. adjust parses that JSON mapping into Pair objects and runs five steps that
 * edit the caller's map in place. The steps run in a fixed order because the dfs.distcp step
 * appends to the dfs.nameservices value that the first step writes. Without the mapping key, or
 * when it parses to no pairs, the map is left untouched.
 */
package com.huawei.hadoop.om.common.conf;

import com.huawei.hadoop.om.model.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Writable;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsSiteConfigurer extends GenericXMLConfigurer implements Configurer {

  private static Logger LOG = LoggerFactory.getLogger(HdfsSiteConfigurer.class);

  private static final String CONFIG_KEYWORD = "hacluster";

  private static final String CONFIG_NAME_DFS_NAMESERVICES_MAPPINGS = "dfs.nameservices.mappings";
  private static final String CONFIG_NAME_DFS_NAMESERVICES = "dfs.nameservices";
  private static final String CONFIG_NAME_DFS_HA_NAMENODES_HACLUSTER = "dfs.ha.namenodes.hacluster";
  private static final String CONFIG_NAME_DFS_NAMENODE_RPCADDRESS_HACLUSTER = "dfs.namenode.rpc-address.hacluster.";
  private static final String CONFIG_NAME_DFS_NAMENODE_HTTPSADDRESS_HACLUSTER = "dfs.namenode.https-address.hacluster.";
  private static final String CONFIG_NAME_DFS_NAMENODE_HTTPADDRESS_HACLUSTER = "dfs.namenode.http-address.hacluster.";
  private static final String CONFIG_NAME_DFS_CLIENT_FAILOVER_PROXY_PROVIDER_HACLUSTER = "dfs.client.failover.proxy.provider.hacluster";
  private static final String CONFIG_NAME_DFS_DISTCP = "dfs.distcp";

  @Override
  public void update(ConfigGroup config) throws IOException {

  }

  @Override
  public void create(ConfigGroup config, File confDir) throws IOException {
    // Adjusting first means the XML writer sees the renamed and added keys.
    adjust(config.getConfig());
    super.create(config, confDir);
  }

  /**
   * Adjust dfs.nameservice, dfs.namenode.rpc-address.XXX, dfs.namenode.https-address.XXX
   * dfs.namenode.http-address.XXX and so on for HDFS HA
   * @param configs Configuration map
   */
  public static void adjust(Map<String, Map<String, String>> configs) {
    if (configs.containsKey(CONFIG_NAME_DFS_NAMESERVICES_MAPPINGS)) {

      Map<String, String> valueItem = configs.get(CONFIG_NAME_DFS_NAMESERVICES_MAPPINGS);
      String value = valueItem.get("value");
      List<Pair> pairs = toPairList(value);

      // A malformed mapping also ends here when its first element fails to parse, since toPairList
      // then returns an empty list.
      if (pairs.isEmpty()) {
        return;
      }

      // 1. adjust for dfs.nameservices
      adjustForDfsNameservices(configs, pairs);

      // 2. adjust for dfs.ha.namenodes.hacluster
      adjustForDfsNameNodeHacluster(configs, pairs);

      // 3. adjust for stack dfs.namenode.rpc-address.hacluster dfs.namenode.https-address.hacluster and xxx-http-address
      adjustForDfsAddressStack(configs, pairs);

      // 4. adjust for dfs.client.failover.proxy.provider.***
      adjustForDfsClientProxyProviders(configs, pairs);

      // 5. adjust for dfs.distcp
      adjustForDfsDiskcp(configs, pairs);
    }
  }

  private static void adjustForDfsNameservices(Map<String, Map<String, String>> configs, List<Pair> pairs) {
    // Only an existing dfs.nameservices entry is rewritten. Its value becomes the pair names
    // joined by commas, e.g. pairs ns1 and ns2 give "ns1,ns2".
    if (configs.containsKey(CONFIG_NAME_DFS_NAMESERVICES)) {
      Map<String, String> nameServiceValueItem = configs.get(CONFIG_NAME_DFS_NAMESERVICES);
      StringBuilder buff = new StringBuilder();
      for (int i = 0; i < pairs.size(); i++) {
        if (i != 0) {
          buff.append(",");
        }
        buff.append(pairs.get(i).getName());
      }
      nameServiceValueItem.put("value", buff.toString());
    }
  }

  private static void adjustForDfsDiskcp(Map<String, Map<String, String>> configs, List<Pair> pairs) {
    if (configs.containsKey(CONFIG_NAME_DFS_DISTCP)) {
      Map<String, String> diskcpValueMap = configs.get(CONFIG_NAME_DFS_DISTCP);
      String value = diskcpValueMap.get("value");

      // The dfs.distcp value is appended to dfs.nameservices, with a comma only when the current
      // value is non-empty, e.g. "ns1,ns2" and "remote" give "ns1,ns2,remote".
      if (configs.containsKey(CONFIG_NAME_DFS_NAMESERVICES)) {
        Map<String, String> dfsNameserviceValueMap = configs.get(CONFIG_NAME_DFS_NAMESERVICES);
        String dfsNameserviceValue = dfsNameserviceValueMap.get("value");

        if (StringUtils.isNotEmpty(dfsNameserviceValue)) {
          dfsNameserviceValue = dfsNameserviceValue + ",";
        }

        dfsNameserviceValue = dfsNameserviceValue + value;
        dfsNameserviceValueMap.put("value", dfsNameserviceValue);
      }
    }
  }

  /**
   * For each pair, adds dfs.ha.namenodes.<name> with the pair's instance string and an empty
   * extend. Any entry already under that key is replaced, and the hacluster key itself stays in
   * the map.
   */
  private static void adjustForDfsNameNodeHacluster(Map<String, Map<String, String>> configs, List<Pair> pairs) {
    for (Pair pair : pairs) {
      String dynamicHaclusterName = CONFIG_NAME_DFS_HA_NAMENODES_HACLUSTER;
      dynamicHaclusterName = dynamicHaclusterName.replace(CONFIG_KEYWORD, pair.getName());

      Map<String, String> valueMap = new HashMap<String, String>();
      valueMap.put("value", pair.toInstanceString());
      valueMap.put("extend", "");

      configs.put(dynamicHaclusterName, valueMap);
    }
  }

  private static void adjustForDfsAddressStack(Map<String, Map<String, String>> configs, List<Pair> pairs) {
    // Matching entries are copied out first because keys cannot be removed from configs while its
    // entry set is being iterated.
    List<ConfigEntry> configEnties = new ArrayList<ConfigEntry>();
    for (Map.Entry<String, Map<String, String>> entry : configs.entrySet()) {
      if (entry.getKey().startsWith(CONFIG_NAME_DFS_NAMENODE_RPCADDRESS_HACLUSTER) ||
          entry.getKey().startsWith(CONFIG_NAME_DFS_NAMENODE_HTTPSADDRESS_HACLUSTER)
          || entry.getKey().startsWith(CONFIG_NAME_DFS_NAMENODE_HTTPADDRESS_HACLUSTER)) {
        ConfigEntry configEntry = new ConfigEntry(entry.getKey(), entry.getValue().get("value"),
            entry.getValue().get("extend"));
        configEnties.add(configEntry);
      }
    }
    for (ConfigEntry configEntry : configEnties) {
      // Each matched key is removed here and added back below, possibly under a new name.
      configs.remove(configEntry.name);
      // The suffix is the key text after its prefix, the namenode instance id, e.g.
      // "dfs.namenode.rpc-address.hacluster.nn1" gives "nn1".
      String suffix = "";
      if (configEntry.name.contains(CONFIG_NAME_DFS_NAMENODE_RPCADDRESS_HACLUSTER)) {
        suffix = configEntry.name.replace(CONFIG_NAME_DFS_NAMENODE_RPCADDRESS_HACLUSTER, "");
      } else if (configEntry.name.contains(CONFIG_NAME_DFS_NAMENODE_HTTPSADDRESS_HACLUSTER)) {
        suffix = configEntry.name.replace(CONFIG_NAME_DFS_NAMENODE_HTTPSADDRESS_HACLUSTER, "");
      } else if (configEntry.name.contains(CONFIG_NAME_DFS_NAMENODE_HTTPADDRESS_HACLUSTER)) {
        suffix = configEntry.name.replace(CONFIG_NAME_DFS_NAMENODE_HTTPADDRESS_HACLUSTER, "");
      }
      for (Pair pair : pairs) {
        // The first pair listing that instance renames the key. For example, a pair ns1 containing
        // "nn1" turns it into "dfs.namenode.rpc-address.ns1.nn1". With no matching pair, the key
        // keeps its hacluster name.
        if (pair.getRoleInstances().contains(suffix)) {
          configEntry.name = configEntry.name.replace(CONFIG_KEYWORD, pair.getName());
          break;
        }
      }
    }
    for (ConfigEntry configEntry : configEnties) {
      // Entries are added back as fresh maps holding only value and extend, so any other fields of
      // the original entry are not carried over.
      Map<String, String> valueMap = new HashMap<String, String>();
      valueMap.put("value", configEntry.value);
      valueMap.put("extend", configEntry.extend);
      configs.put(configEntry.name, valueMap);
    }
  }

  private static void adjustForDfsClientProxyProviders(Map<String, Map<String, String>> configs, List<Pair> pairs) {
    // Each pair gets dfs.client.failover.proxy.provider.<name>. All these keys share the same
    // value map instance as the hacluster key, so editing one in place changes all of them.
    if (configs.containsKey(CONFIG_NAME_DFS_CLIENT_FAILOVER_PROXY_PROVIDER_HACLUSTER)) {
      Map<String, String> valueMap = configs.get(CONFIG_NAME_DFS_CLIENT_FAILOVER_PROXY_PROVIDER_HACLUSTER);
      for (Pair pair : pairs) {
        String dynamicHaclusterName = CONFIG_NAME_DFS_CLIENT_FAILOVER_PROXY_PROVIDER_HACLUSTER;
        dynamicHaclusterName = dynamicHaclusterName.replace(CONFIG_KEYWORD, pair.getName());
        configs.put(dynamicHaclusterName, valueMap);
      }
    }
  }

  /**
   * Holds a copied entry while its key is renamed, which is why name is mutable.
   */
  private static class ConfigEntry {
    String name;
    String value;
    String extend;

    public ConfigEntry(String name, String value, String extend) {
      this.name = name;
      this.value = value;
      this.extend = extend;
    }
  }

  /**
   * Generate a PAIR list from configuration content
   * @param pairMapping configuration for namePair
   * @return the parsed pairs, empty if the configuration cannot be parsed
   */
  private static List<Pair> toPairList(String pairMapping) {
    // The input must be a JSON array of objects such as
    // [{"name":"ns1","roleInstances":["nn1","nn2"]}].
    List<Pair> pairs = new ArrayList<Pair>();
    try {
      JSONArray jsonArray = new JSONArray(pairMapping);
      for (int i = 0; i < jsonArray.length(); i++) {

        Pair pair = new Pair();
        JSONObject pairJson = jsonArray.getJSONObject(i);
        String name = pairJson.getString("name");
        JSONArray instanceJson = pairJson.getJSONArray("roleInstances");

        for (int j = 0; j < instanceJson.length(); j++) {
          pair.getRoleInstances().add(instanceJson.getString(j));
        }
        pair.setName(name);
        pairs.add(pair);
      }
    } catch (JSONException e) {
      LOG.error("Parse configuration '{}' failed.", CONFIG_NAME_DFS_NAMESERVICES_MAPPINGS);
    }
    return pairs;
  }

  @Override
  public void setArgs(Map<String, Writable> args) {

  }
}
