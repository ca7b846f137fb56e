package stubs.om;

import com.huawei.hadoop.om.model.security.aos.plugin.IAuthomPluginUtil;
import com.huawei.hadoop.om.model.security.aos.plugin.TenantService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;

/**
 * Stand-in for the authorization service's plug-in utility (the service is not part of this
 * project): hands over the cluster's configuration files from one folder (e.g. conf/local), with
 * HBase's and Hadoop's defaults for keys the files do not set. There are no keytabs (simple
 * authentication). The tenant services are the ones it was given (service name -> association
 * type).
 */
public class LocalAuthomPluginUtil implements IAuthomPluginUtil {
    private final File confDir;

    private final Map<String, String> tenantServices;

    public LocalAuthomPluginUtil(File confDir, Map<String, String> tenantServices) {
        this.confDir = confDir;
        this.tenantServices = tenantServices;
    }

    @Override
    public String getComponentConfiguration(int clusterId, String component, String role, String fileName,
        String key) {
        Configuration conf = HBaseConfiguration.create();
        File file = new File(confDir, fileName);
        if (file.isFile()) {
            conf.addResource(new Path(file.toURI()));
        }
        return conf.get(key);
    }

    @Override
    public int getUserKeytab(int clusterId, String userName, String destPath) {
        return -1;
    }

    @Override
    public int getConfigFile(int clusterId, String component, String role, String fileName, String destPath) {
        try {
            File dest = new File(destPath);
            if (dest.isDirectory()) {
                dest = new File(dest, fileName);
            }
            Files.copy(new File(confDir, fileName).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public List<TenantService> getTenantServicesByServiceName(int clusterId, String serviceName) {
        List<TenantService> services = new ArrayList<TenantService>();
        if (tenantServices.containsKey(serviceName)) {
            TenantService service = new TenantService();
            service.setServiceName(serviceName);
            service.setAssociateType(tenantServices.get(serviceName));
            services.add(service);
        }
        return services;
    }
}
