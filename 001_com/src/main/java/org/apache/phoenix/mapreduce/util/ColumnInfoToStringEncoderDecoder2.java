package org.apache.phoenix.mapreduce.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.phoenix.util.ColumnInfo;

/**
 * Stores a list of ColumnInfo in a Configuration under keys suffixed with an index name, so
 * several indexes can share one configuration.
 */
public class ColumnInfoToStringEncoderDecoder2 {


    final static String CONFIGURATION_VALUE_PREFIX =  "phoenix.colinfo.encoder.decoeder.value";
    final static String CONFIGURATION_COUNT = "phoenix.colinfo.encoder.decoder.count";

    private ColumnInfoToStringEncoderDecoder2() {
    }

    /**
     * This method encodes the {@code List<colunInfo>} list of {@code columnInfo} to the the
     * {@code Configuration} object key phoenix.colinfo.encoder.decoeder.value_<index>.<indexname> .
     * @param configuration the configuration
     * @param indexTable the indexName
     * @param columnInfos the list of {@code columnInfo}
     */
    public static void encode(Configuration configuration, String indexTable, List<ColumnInfo> columnInfos) {
        Preconditions.checkNotNull(configuration);
        Preconditions.checkNotNull(columnInfos);

        int count = 0;
        for (int i = 0; i < columnInfos.size(); i++) {
            if (columnInfos.get(i) == null) {
                continue;
            }
            // The key uses the number of entries stored so far. For example, the first stored entry for index IDX gives
            // "phoenix.colinfo.encoder.decoeder.value_0.IDX".
            configuration.set(String.format("%s_%d", CONFIGURATION_VALUE_PREFIX, count) + "." + indexTable, columnInfos.get(i).toString());
            count++;
        }
        // The count holds the non-null entries only. decode reads positions 0 to count-1.
        configuration.setInt(CONFIGURATION_COUNT +  "." + indexTable, count);
    }

    /**
     * This method loads the {@code columnInfo} attribute {@code List<ColumnInfo>} from {@code Configuration<String, String>}
     * @param configuration the configuration
     * @param indexName the indexName
     * @return the decoded list of {@code columnInfo}
     */
    public static List<ColumnInfo> decode(Configuration configuration, String indexName) {
        Preconditions.checkNotNull(configuration);

        // If no count is stored for this index, the result is an empty list.
        int numCols = configuration.getInt(CONFIGURATION_COUNT +  "." + indexName, 0);
        List<ColumnInfo> columnInfos = Lists.newArrayListWithExpectedSize(numCols);

        for (int i = 0; i < numCols; i++) {
            columnInfos.add(ColumnInfo.fromString(configuration.get(String.format("%s_%d", CONFIGURATION_VALUE_PREFIX, i) + "." + indexName)));
        }

        return columnInfos;
    }

}
