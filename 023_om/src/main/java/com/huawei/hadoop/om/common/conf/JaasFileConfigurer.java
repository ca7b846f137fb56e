/*
 * Writes a JAAS login configuration file for a config group. create trims the group name and keeps
 * only its last path component. It then asks constructPropertyFile for the text and writes it as
 * UTF-8 into confDir, syncing and closing the stream on every path. constructPropertyFile is the
 * hook subclasses override to emit other sections. By default it emits a Server section and a
 * Client section, both using Krb5LoginModule. update throws UnsupportedOperationException.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;

public class JaasFileConfigurer implements Configurer {

  private static final String FIELD_VALUE = "value";

  protected String fileExtension = ".conf";

  @Override
  public void update(ConfigGroup config) throws IOException {
    throw new UnsupportedOperationException("Update operation not suppoerted yet.");
  }

  @Override
  public void create(ConfigGroup config, File confDir) throws IOException {

    FileOutputStream fos = null;
    // A null group returns without writing anything.
    if (config == null) {
      return;
    }

    try {
      //Trim name to avoid exploit
      String fileName = config.getName();
      fileName =  fileName.trim();
      fileName = new File(fileName).getName();

      Map<String, Map<String, String>> configMap = config.getConfig();

      // Any IllegalArgumentException from a missing value propagates before the output file is
      // opened, so no partial file is created.
      String fileContent = constructPropertyFile(configMap);

      // An existing file with the same name is overwritten.
      fos = new FileOutputStream(confDir + File.separator + fileName);
      fos.write(fileContent.getBytes("UTF-8"));

    } finally {
      SyncIOUtil.sync(fos);
      IOUtils.closeStream(fos);
    }
  }


  /**
   * Each of the nine server.* and client.* entries read below must exist. A null value fails
   * checkArgument with an IllegalArgumentException naming the key.
   */
  public String constructPropertyFile(Map<String, Map<String, String>> configMap) {

    Preconditions.checkArgument(configMap != null, "Input config is null.");

    String serverKeyTab = configMap.get("server.keyTab").get(FIELD_VALUE);
    String serverUseKeyTab = configMap.get("server.useKeyTab").get(FIELD_VALUE);
    String serverStoreKey = configMap.get("server.storeKey").get(FIELD_VALUE);
    String serverUseTicketCache = configMap.get("server.useTicketCache").get(FIELD_VALUE);
    String serverPrincipal = configMap.get("server.principal").get(FIELD_VALUE);

    String clientPrincipal = configMap.get("client.principal").get(FIELD_VALUE);
    String clientUseKeyTab = configMap.get("client.useKeyTab").get(FIELD_VALUE);
    String clientUseTicketCache = configMap.get("client.useTicketCache").get(FIELD_VALUE);
    String clientDebug = configMap.get("client.debug").get(FIELD_VALUE);


    Preconditions.checkArgument(serverKeyTab != null, "server.keyTab value is null");
    Preconditions.checkArgument(serverUseKeyTab != null, "server.useKeyTab value is null");
    Preconditions.checkArgument(serverStoreKey != null, "server.storeKey value is null");
    Preconditions.checkArgument(serverUseTicketCache != null, "server.useTicketCache value is null");
    Preconditions.checkArgument(serverPrincipal != null, "server.principal value is null");
    Preconditions.checkArgument(clientPrincipal != null, "client.principal value is null");
    Preconditions.checkArgument(clientUseKeyTab != null, "client.useKeyTab value is null");
    Preconditions.checkArgument(clientUseTicketCache != null, "client.useTicketCache value is null");
    Preconditions.checkArgument(clientDebug != null, "client.debug value is null");

    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append("Server {\n");

    strBuilder.append("com.sun.security.auth.module.Krb5LoginModule required\n");
    // Values are trimmed; boolean options are written bare, while keyTab and principal are quoted.
    strBuilder.append("useKeyTab=" + serverUseKeyTab.trim() +"\n");
    strBuilder.append("keyTab=\"");
    strBuilder.append(serverKeyTab.trim() + "\"\n");
    strBuilder.append("storeKey=" + serverStoreKey.trim() + "\n");
    strBuilder.append("useTicketCache=" + serverUseTicketCache.trim() + "\n");
    // principal is the last Server option, so it carries the closing semicolon that must come
    // before "};".
    strBuilder.append("principal=\"");
    strBuilder.append(serverPrincipal.trim());
    strBuilder.append("\";\n");

    strBuilder.append("};\n");

    strBuilder.append("Client {\n");

    // The default Client section has no keyTab or storeKey option. debug is its last option and
    // closes it with a semicolon, so the text ends "...useTicketCache=true\ndebug=false;\n};".
    strBuilder.append("com.sun.security.auth.module.Krb5LoginModule required\n");
    strBuilder.append("useKeyTab=" + clientUseKeyTab.trim() + "\n");

    strBuilder.append("principal=\"");
    strBuilder.append(clientPrincipal.trim() + "\"\n");
    strBuilder.append("useTicketCache=" + clientUseTicketCache.trim() + "\n");
    strBuilder.append("debug=" + clientDebug.trim() + ";\n");

    strBuilder.append("};");

    return strBuilder.toString();
  }

  @Override
  public void setArgs(Map<String, Writable> args) {

  }
}
