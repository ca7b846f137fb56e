/*
 * Counts rowkey requests for one region and one request type. For non-write instances, each row's
 * hits go into a byte-ordered map, so calTopRowkeys can pick the two most requested rows. For
 * write instances, rows are not stored: checkSequence records whether consecutive rows ascend or
 * descend and counts direction changes, and isSequentialWrite turns that into a verdict. rowNums
 * counts every request of either type.
 */
package org.apache.hadoop.hbase.regionserver.hotspot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.concurrent.atomic.LongAdder;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class RegionRowkeyMetricImpl implements RegionRowkeyMetric {
  private final RowkeyRequest.Type rowkeyRqeustType;

  /**
   * A TreeMap with the byte comparator lets arrays with equal contents share one entry, which a
   * hash map would not do for byte arrays.
   */
  private final Map<byte[], RowMetric> rowkeyMap;
  private byte[] lastRowkey;

  /**
   * Stays null until the first real direction is seen, and isSequentialWrite checks seqType before
   * reading it.
   */
  private LongAdder seqChangeTimes;
  private LongAdder rowNums = new LongAdder();
  private SequentialType seqType;

  private static final int TOP_NUM = 2;
  private static final int SEQUENCE_CHANGE_MULTIPLIER = 50;

  public RegionRowkeyMetricImpl(RowkeyRequest.Type rowkeyRqeustType) {
    this.rowkeyRqeustType = rowkeyRqeustType;
    this.rowkeyMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
  }

  public RegionRowkeyMetricImpl(RowkeyRequest request, RowkeyRequest.Type rowkeyType) {
    this(rowkeyType);
    addRowKeyRequest(request.getRow());
  }

  @Override
  public void addRowKeyRequest(byte[] row) {
    this.rowNums.increment();
    if (this.rowkeyRqeustType.equals(RowkeyRequest.Type.WRITE)) {
      checkSequence(row);
    } else if (this.rowkeyMap.containsKey(row)) {
      this.rowkeyMap.get(row).increment();
    } else {
      this.rowkeyMap.put(row, new RowMetric(row));
    }
  }

  private void checkSequence(byte[] row) {
    if (this.lastRowkey == null) {
      this.lastRowkey = row;
      return;
    }
    SequentialType tmpSeqType = SequentialType.compare(this.lastRowkey, row);
    this.lastRowkey = row;
    // Repeated rows or a continuing direction leave the change count alone. Example: rows a, b, c,
    // b set ASC with 0 changes, keep ASC, then switch to DESC with 1 change.
    if (tmpSeqType.equals(SequentialType.EQUAL) || tmpSeqType.equals(this.seqType)) {
      return;
    }
    if (this.seqType == null) {
      this.seqChangeTimes = new LongAdder();
    } else {
      this.seqChangeTimes.increment();
    }
    this.seqType = tmpSeqType;
  }

  public List<Pair<byte[], Long>> calTopRowkeys() {
    // A min-heap keeps the head as the smallest kept count. Example: counts 5, 9, 3, 7 give {5,9};
    // 3 is skipped, and 7 beats 5 and replaces it. A count equal to the head never replaces it.
    PriorityQueue<RowMetric> topRowkeys = new PriorityQueue<>(TOP_NUM, (o1, o2) -> (int) (o1.getReqTimes() - o2.getReqTimes()));
    Collection<RowMetric> rowMetrics = rowkeyMap.values();
    for (RowMetric rowMetric : rowMetrics) {
      if (topRowkeys.size() < TOP_NUM) {
        topRowkeys.offer(rowMetric);
      } else {
        if (topRowkeys.peek() != null && rowMetric.getReqTimes() > topRowkeys.peek().getReqTimes()) {
          topRowkeys.poll();
          topRowkeys.offer(rowMetric);
        }
      }
    }
    // Polling the min-heap yields ascending counts, so the example list is [7, 9].
    List<Pair<byte[], Long>> topRows = new ArrayList(TOP_NUM);
    while (!topRowkeys.isEmpty()) {
      topRows.add(topRowkeys.poll().convertToPair());
    }
    return topRows;
  }

  @Override
  public boolean isSequentialWrite() {
    if (this.rowkeyRqeustType.equals(RowkeyRequest.Type.ALL)) {
      return false;
    }
    if (this.seqType == null) {
      return false;
    }
    // Writes that never changed direction are fully sequential.
    if (this.seqChangeTimes.longValue() == 0) {
      return true;
    }
    if (this.seqChangeTimes.longValue() > 0) {
      // Integer division: 1000 rows with 10 changes gives 100 > 50, so true; with 20 changes it
      // gives exactly 50, so false.
      return (this.rowNums.longValue()) / (this.seqChangeTimes.longValue()) > SEQUENCE_CHANGE_MULTIPLIER;
    }
    return false;
  }

  public long getSpecificRowTimes(byte[] row) {
    if (this.rowkeyMap.containsKey(row)) {
      return this.rowkeyMap.get(row).getReqTimes();
    }
    return 0L;
  }

  public long getRowNums() {
    return this.rowNums.longValue();
  }

  /**
   * A counter starts at 1 because it is created for the row's first request.
   */
  protected class RowMetric {
    private final byte[] row;
    private final LongAdder reqTimes;

    public RowMetric(byte[] row) {
      this.row = row;
      this.reqTimes = new LongAdder();
      this.reqTimes.increment();
    }

    void increment() {
      this.reqTimes.increment();
    }

    long getReqTimes() {
      return this.reqTimes.longValue();
    }

    byte[] getRow() {
      return this.row;
    }

    Pair<byte[], Long> convertToPair() {
      return new Pair<>(this.row, this.reqTimes.longValue());
    }
  }

  enum SequentialType {
    ASC("asc"), EQUAL("equal"), DESC("desc");

    private final String seqType;

    SequentialType(String seqType) {
      this.seqType = seqType;
    }

    public String getSeqType() {
      return this.seqType;
    }

    /**
     * HBase's Bytes.compareTo orders rows lexicographically by unsigned bytes, matching HBase row
     * order.
     */
    public static SequentialType compare(byte[] lastrow, byte[] newrow) {
      int comp = Bytes.compareTo(lastrow, newrow);
      if (comp < 0) {
        return ASC;
      } else if (comp > 0) {
        return DESC;
      }
      return EQUAL;
    }
  }
}
