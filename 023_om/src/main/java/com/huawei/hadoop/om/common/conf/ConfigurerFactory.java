/*
 * Keeps one shared Configurer instance per category name in a static map, filled once when the
 * class loads, and hands it out by name. Lookups and registrations are synchronized on the class,
 * so a registration cannot interleave with a read. setConfigurer only adds names that are not yet
 * mapped, so a built-in entry cannot be replaced through it. Keys are matched exactly, case
 * included, so "aesCertFileConfigurer" and "aescertfileconfigurer" are different names.
 */
package com.huawei.hadoop.om.common.conf;

import com.huawei.hadoop.om.common.conf.certmanager.AesCertFileConfigurer;
import com.huawei.hadoop.om.common.conf.certmanager.DbserviceCertFileConfiugurer;
import com.huawei.hadoop.om.common.conf.certmanager.DbserviceClientCertFileConfigurer;
import com.huawei.hadoop.om.common.conf.certmanager.OpensslSignedServiceCertFileConfigurer;
import com.huawei.hadoop.om.common.conf.certmanager.RsaCertFileConfigurer;

import java.util.HashMap;
import java.util.Map;

public class ConfigurerFactory {

  /**
   * Each configurer here is a single instance returned to every caller that asks for its name, so
   * any state it keeps is shared between those callers.
   */
  private static Map<String, Configurer> configurerMap =
      new HashMap<String, Configurer>();

  static {
    // These registrations run once, when the class is first loaded, so the map is complete before
    // any getConfigurer call can read it.
    configurerMap.put("cfgfileconfigurer", new CfgFileConfigurer());
    configurerMap.put("idfileconfigurer", new IdFileConfigurer());
    configurerMap.put("kerberosfileconfigurer", new KerberosFileConfigurer());
    configurerMap.put("propertyfileconfigurer", new PropertyFileConfigurer());
    configurerMap.put("topologyconfigurer", new TopologyConfigurer());
    configurerMap.put("toposhellconfigurer", new TopoShellConfigurer());
    configurerMap.put("jaasfileconfigurer", new JaasFileConfigurer());
    configurerMap.put("jaasclientfileconfigurer", new JaasClientFileConfigurer());
    configurerMap.put("excludehostsconfigurer", new ExcludeHostsConfigurer());
    configurerMap.put("genericxmlconfigurer", new GenericXMLConfigurer());
    configurerMap.put("backupfileconfigurer", new BackupFileConfigurer());
    configurerMap.put("hapropertyfileconfigurer", new HAPropertyFileConfigurer());
    configurerMap.put("shpropertyfileconfigurer", new SHPropertyFileConfigurer());
    configurerMap.put("flumeserverconfiguration", new FlumeServerConfiguration());
    configurerMap.put("copyfileconfigurer", new CopyFileConfigurer());
    configurerMap.put("removefileconfigurer", new RemoveFileConfigurer());
    configurerMap.put("uploadconfigfileconfigurer", new UploadConfigFileConfigurer());
    configurerMap.put("sparkenvconfigurer", new SparkEnvFileConfigurer());
    configurerMap.put("yamlfileconfigurer", new YamlFileConfigurer());
    configurerMap.put("logbackfileconfigurer", new LogbackFileConfigurer());
    configurerMap.put("genericjaasconfigurer", new GenericJaasConfigurer());
    configurerMap.put("aesCertFileConfigurer", new AesCertFileConfigurer());
    configurerMap.put("rsaCertFileConfigurer", new RsaCertFileConfigurer());
    configurerMap.put("opensslSignedServiceCertFileConfigurer", new OpensslSignedServiceCertFileConfigurer());
    configurerMap.put("dbserviceCertFileConfiugurer", new DbserviceCertFileConfiugurer());
    configurerMap.put("dbserviceClientCertFileConfigurer", new DbserviceClientCertFileConfigurer());
    // The key and the class differ in the next entries, for example "bonecpXmlConfigurer" returns
    // a HiveXmlConfigurer.
    configurerMap.put("bonecpXmlConfigurer", new HiveXmlConfigurer());
    configurerMap.put("elkInstallConfigurer", new ElkXmlConfigurer());
    configurerMap.put("mppdbInstallConfigurer", new MPPDBXmlConfigurer());
    configurerMap.put("hdfsSiteConfigurer", new HdfsSiteConfigurer());
    configurerMap.put("yarnAllocationConfigurer", new YarnAllocationConfigurer());
  }

  public static synchronized Configurer getConfigurer(String configGroupCategory) {
    // An unknown or differently cased name returns null, which callers must handle.
    return configurerMap.get(configGroupCategory);
  }

  public static synchronized void setConfigurer(String configGroupCategory,
      Configurer CategoryConfigurer) {
    // A name already mapped keeps its configurer and the new one is silently dropped. A name
    // mapped to null counts as free, so registering null first still lets a later call set it.
    if (configurerMap.get(configGroupCategory) == null) {
      configurerMap.put(configGroupCategory, CategoryConfigurer);
    }
  }
}
