/*
 * Replaces the parent's JAAS text with a single Client section; create, inherited from
 * JaasFileConfigurer, writes whatever this method returns. Unlike the parent's Client section,
 * this one also carries keyTab and storeKey.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;

import java.util.Map;

public class JaasClientFileConfigurer extends  JaasFileConfigurer {
  private static final String FIELD_VALUE = "value";

  @Override
  public String constructPropertyFile(Map<String, Map<String, String>> configMap) {

    Preconditions.checkArgument(configMap != null, "Input config is null.");

    // All six client.* entries must exist in the map, and each value must be non-null or
    // checkArgument throws IllegalArgumentException naming the key.
    String clientPrincipal = configMap.get("client.principal").get(FIELD_VALUE);
    String clientUseKeyTab = configMap.get("client.useKeyTab").get(FIELD_VALUE);
    String clientKeyTab = configMap.get("client.keyTab").get(FIELD_VALUE);
    String clientUseTicketCache = configMap.get("client.useTicketCache").get(FIELD_VALUE);
    String clientDebug = configMap.get("client.debug").get(FIELD_VALUE);
    String clientStoreKey = configMap.get("client.storeKey").get(FIELD_VALUE);

    Preconditions.checkArgument(clientPrincipal != null, "client.principal value is null");
    Preconditions.checkArgument(clientUseKeyTab != null, "client.useKeyTab value is null");
    Preconditions.checkArgument(clientUseTicketCache != null, "client.useTicketCache value is null");
    Preconditions.checkArgument(clientKeyTab != null, "client.keyTab value is null");
    Preconditions.checkArgument(clientDebug != null, "client.debug value is null");
    Preconditions.checkArgument(clientStoreKey != null, "client.storeKey value is null");

    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append("Client {\n");

    strBuilder.append("com.sun.security.auth.module.Krb5LoginModule required\n");
    // Values are trimmed; boolean options are written bare, while keyTab and principal are quoted.
    strBuilder.append("useKeyTab=" + clientUseKeyTab.trim() + "\n");
    strBuilder.append("keyTab=\"" + clientKeyTab.trim() + "\"\n");

    strBuilder.append("principal=\"");
    strBuilder.append(clientPrincipal.trim() + "\"\n");
    strBuilder.append("useTicketCache=" + clientUseTicketCache.trim() + "\n");
    strBuilder.append("storeKey=" + clientStoreKey.trim() + "\n");
    // debug is the last option, so it carries the semicolon that ends the login module options,
    // and "};" then closes the section, e.g. "...storeKey=true\ndebug=false;\n};".
    strBuilder.append("debug=" + clientDebug.trim() + ";\n");

    strBuilder.append("};");

    return strBuilder.toString();
  }
}
