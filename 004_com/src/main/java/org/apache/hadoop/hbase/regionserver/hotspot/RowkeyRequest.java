package org.apache.hadoop.hbase.regionserver.hotspot;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Rowkey request type which is used to distinguish the occurrence of a write request or all request.
 * And we pay attention to region name so that we can count which rowkey is hot for which region.
 */
@InterfaceAudience.Private
public class RowkeyRequest {
  private final byte[] row;
  /**
   * Null when built with the row-only constructor.
   */
  private String regionName;

  public RowkeyRequest(byte[] row) {
    this.row = row;
  }

  public RowkeyRequest(byte[] row, String regionName) {
    this.row = row;
    this.regionName = regionName;
  }

  public String getRegionName() {
    return regionName;
  }

  /**
   * The array is returned as it is held, with no copy made here.
   */
  public byte[] getRow() {
    return row;
  }

  /**
   * The type text prefixes the thread names, e.g. "write-rowkey-metrics-" plus the start millis.
   */
  public enum Type {
    WRITE("write"),
    ALL("all");

    private final String type;

    Type(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }
  }
}
