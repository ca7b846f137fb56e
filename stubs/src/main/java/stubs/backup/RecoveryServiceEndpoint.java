/*
 * Each updateACL call rebuilds the cached permissions of every listed table from hbase:acl through
 * the AccessController on the same region. When that controller is missing or a read fails, the
 * callback gets result false and the IOException's message.
 */
package stubs.backup;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;
import com.huawei.hadoop.hbase.backup.protobuf.generated.RecoveryServiceProtos.RecoveryService;
import com.huawei.hadoop.hbase.backup.protobuf.generated.RecoveryServiceProtos.RecoveryServiceRequest;
import com.huawei.hadoop.hbase.backup.protobuf.generated.RecoveryServiceProtos.RecoveryServiceResponse;

import java.io.IOException;
import java.util.Collections;

import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.security.access.AccessController;
import org.apache.hadoop.hbase.security.access.PermissionStorage;

/**
 * Stand-in for the server side of the RecoveryService protocol (the vendor's HBase build serves
 * it; Apache HBase does not): an endpoint for hbase:acl that reloads the permissions of the
 * restored tables from hbase:acl into the AccessController of its region server.
 * Load it with hbase.coprocessor.region.classes=stubs.backup.RecoveryServiceEndpoint.
 */
public class RecoveryServiceEndpoint extends RecoveryService implements RegionCoprocessor {
    private RegionCoprocessorEnvironment env;

    @Override
    public void start(CoprocessorEnvironment env) {
        this.env = (RegionCoprocessorEnvironment) env;
    }

    @Override
    public Iterable<Service> getServices() {
        return Collections.singleton(this);
    }

    @Override
    public void updateACL(RpcController controller, RecoveryServiceRequest request,
        RpcCallback<RecoveryServiceResponse> done) {
        RecoveryServiceResponse.Builder response = RecoveryServiceResponse.newBuilder();
        AccessController ac = ((HRegion) env.getRegion()).getCoprocessorHost().findCoprocessor(AccessController.class);
        try {
            if (ac == null) {
                throw new IOException("AccessController is not loaded.");
            }
            for (String table : request.getTableList()) {
                TableName name = TableName.valueOf(table);
                ac.getAuthManager().refreshTableCacheFromWritable(name, PermissionStorage
                    .writePermissionsAsBytes(PermissionStorage.getTablePermissions(env.getConfiguration(), name),
                        env.getConfiguration()));
            }
            response.setResult(true).setMessage("ACL of " + request.getTableList() + " reloaded.");
        } catch (IOException e) {
            response.setResult(false).setMessage(e.getMessage());
        }
        done.run(response.build());
    }
}
