package stubs.hbase;

import java.io.IOException;

import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.UnknownRegionException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the vendor HBase Admin extension {@code Admin.markHotRegion(byte[])}, which Apache
 * HBase does not have. Marks a region as hot by adding its encoded name to the table descriptor
 * value {@value #HOT_REGIONS_KEY} (comma separated), where it can be read back.
 */
public final class HotRegionAdmin {
  public static final String HOT_REGIONS_KEY = "HOT_REGIONS";

  private HotRegionAdmin() {
  }

  public static void markHotRegion(Admin admin, byte[] encodedRegionName) throws IOException {
    String encodedName = Bytes.toString(encodedRegionName);
    for (ServerName server : admin.getRegionServers()) {
      for (RegionInfo region : admin.getRegions(server)) {
        if (!region.getEncodedName().equals(encodedName)) {
          continue;
        }
        TableDescriptor td = admin.getDescriptor(region.getTable());
        String marked = td.getValue(HOT_REGIONS_KEY);
        if (marked != null && ("," + marked + ",").contains("," + encodedName + ",")) {
          return;
        }
        admin.modifyTable(TableDescriptorBuilder.newBuilder(td)
            .setValue(HOT_REGIONS_KEY, marked == null ? encodedName : marked + "," + encodedName)
            .build());
        return;
      }
    }
    throw new UnknownRegionException(encodedName);
  }
}
