/*
 * Static helpers for the backup tool that turn times into the 14-digit yyyyMMddHHmmss form and
 * back, build ZooKeeper-style and HDFS paths, and pull fields out of delimited names. The
 * table-store path helpers work as a pair. joinTableDataStorePath writes "namespace/tbl_table",
 * and getTableNamesFromStorePath lists those directories and removes the prefix to rebuild
 * "namespace:table" names. getPauseTime supplies growing retry waits from a fixed table.
 */
package com.huawei.hadoop.hbase.backup;

import com.huawei.hadoop.hbase.backup.client.HDFSUtil;
import com.huawei.hadoop.hbase.backup.task.TaskMode;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;

public class BackupUtil {	
	private static final char ZNODE_PATH_SEPARATOR = '/';
	public static final long DEFAULT_HBASE_CLIENT_PAUSE = 1000L;

	/**
	 * Pause multipliers by try number, e.g. getPauseTime(3) gives 1000 × 2 = 2000 ms, and any try
	 * of 10 or more is clamped to the last entry, giving 32000 ms.
	 */
	private static final int[] RETRY_BACKOFF = { 1, 1, 1, 2, 2, 4, 4, 8, 16, 32 };
	private static final String EMPTY_STRING = "";
	private static final int NO_STRING_FOUND_FLAG = -1;
	private static final String TABLE_PREFIX = "tbl_";
	/**
	 * Used with Pattern.matches, which needs the whole string to match, so only the exact string
	 * "tbl_" matches.
	 */
	private static final String TABLE_PATH_FORMAT = "^tbl_";
	/**
	 * Exactly 14 digits with a nonzero first digit.
	 */
	private static final String TIME_DATA_FORMAT = "^[1-9][0-9]{13}$";
	
	/**
	 * A new SimpleDateFormat is made on each call because the class is not thread-safe. The
	 * formatter uses the JVM default time zone.
	 */
	public static String getCSTTime(long time){
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		Timestamp timeStamp = new Timestamp(time);
		return df.format(timeStamp);
	}
	
	/**
	 * After the regex check, parsing and then formatting again rejects values that the lenient
	 * parser rolls over. For example, a month field of 13 moves into the next year, so the
	 * re-formatted text no longer equals the input and an IOException is thrown.
	 */
	public static long validateAndGetTime(String srcTime) throws IOException{
		String errorMSG = "The time " + srcTime + " format error. The format should be yyyyMMddHHmmss.";
		if(!checkStringFormat(srcTime, TIME_DATA_FORMAT)) {
			throw new IOException(errorMSG);
		}
		
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		try{
			Date data = df.parse(srcTime);
			String desTime = df.format(data);
			if(!srcTime.equals(desTime)){
				throw new IOException(errorMSG);
			}
			
			return data.getTime();
		} catch(ParseException e1){
			throw new IOException(errorMSG);
		}
	}
	
	public static boolean checkStringFormat(String targetString, String format){
		return Pattern.matches(format, targetString);
	}
	
	/**
	 * Adds '/' only when prefix does not already end with one, so both "/a" and "/a/" joined with
	 * "b" give "/a/b".
	 */
	public static String joinPath(String prefix, String suffix){
		if(prefix != null && prefix.endsWith(String.valueOf(ZNODE_PATH_SEPARATOR))) {
			return prefix + suffix;
		} else {
			return prefix + ZNODE_PATH_SEPARATOR + suffix;
		}
	}
	
	/**
	 * Cuts at the last '/', so "/x/y" gives "/x". A non-empty path with no '/' makes lastIndexOf
	 * return -1, and substring(0, -1) then throws StringIndexOutOfBoundsException.
	 */
	public static String getParentPath(String zkPath) {
		if(StringUtils.isEmpty(zkPath)) {
			return EMPTY_STRING;
		}
		
		int lastIndex = zkPath.lastIndexOf('/');
		return zkPath.substring(0, lastIndex);
	}
	
	/**
	 * The result fits BackupConstants.LABEL_FORMAT only when mode's string form is "full" or
	 * "inc".
	 */
	public static String joinBackupName(TaskMode mode, long startTime, long endTime) {
		return mode.toString() + BackupConstants.NAME_JOIN_SYMBOL + getCSTTime(startTime) + BackupConstants.NAME_JOIN_SYMBOL
				+ getCSTTime(endTime);
	}
	
	/**
	 * "ns:t" becomes "ns/tbl_t". A name with no namespace part gets HBase's "default" namespace
	 * from TableName.valueOf, so "t" becomes "default/tbl_t".
	 */
	public static String joinTableDataStorePath(String tableName) {
		if(StringUtils.isEmpty(tableName)) {
			return EMPTY_STRING;
		}
		
		TableName tabNameObj = TableName.valueOf(tableName);
		return new StringBuilder().append(tabNameObj.getNamespaceAsString()).append('/').append(TABLE_PREFIX)
		        .append(tabNameObj.getQualifierAsString()).toString();
	}
	
	public static String getTablePathFromNamespace(String tablePath) {
		if(StringUtils.isEmpty(tablePath)) {
			return EMPTY_STRING;
		}
		
		if(checkStringFormat(tablePath, TABLE_PATH_FORMAT)) {
			return EMPTY_STRING;
		}
		
		// Any other string loses its first four characters whether or not they are "tbl_", e.g.
		// "tbl_orders" gives "orders".
		return tablePath.substring(TABLE_PREFIX.length());
	}
	
	/**
	 * 获取备份标签路径下保存的所有表名（namespace:table）
	 * 
	 * @param label 备份标签路径
	 * @param hdfsUtil HDFS工具
	 * @return List<String> 表名列表
	 * @throws IOException IO错误或标签路径下没有文件
	 */
	public static List<String> getTableNamesFromStorePath(String label, HDFSUtil hdfsUtil) throws IOException {
		List<String> nameSpaces = hdfsUtil.listSubDirOrFile(label, true);
		if(CollectionUtils.isEmpty(nameSpaces)) {
			throw new IOException("Fatal error: The label " + label + " files are lost.");
		}
		
		List<String> tableNames = new ArrayList<String>(10);
		for(String nameSpace : nameSpaces) {
			List<String> tablePaths = hdfsUtil.listSubDirOrFile(label + ZNODE_PATH_SEPARATOR + nameSpace, true);
			for(String tablePath : tablePaths) {
				// Reverses joinTableDataStorePath, so a directory label/ns/tbl_t becomes "ns:t".
				tableNames.add(nameSpace + BackupConstants.NAME_SPACE_SEPARATOR +
						getTablePathFromNamespace(tablePath)
						);
			}
		}
		
		return tableNames;
	}
	
    public static String getListContext(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (String str : list) {
            sb.append(str).append(BackupConstants.DELIMITER);
        }

        // Every item is followed by a comma, so removing the last character drops only the
        // trailing one, e.g. ["a","b"] gives "a,b".
        return sb.substring(0, sb.length() - 1);//去除结尾的逗号
    }
	
	public static long getPauseTime(int tries) {
		int ntries = tries;
		if (ntries >= RETRY_BACKOFF.length) {
			ntries = RETRY_BACKOFF.length - 1;
		}

		return BackupUtil.DEFAULT_HBASE_CLIENT_PAUSE * RETRY_BACKOFF[ntries];
	}
	
	/**
	 * Returns the field at position index, starting from zero, of str split on delimiter. For
	 * example, "a_b_c" with '_' and index 1 gives "b", and an index beyond the last field throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getIndexString(String str, char delimiter, int index) {
		if(StringUtils.isEmpty(str)) {
			return EMPTY_STRING;
		}
		
		int length = str.length();
        // search the delimiter
        
        int startDelimiterIdx = 0;
        int endDelimiterIdx = 0;
        int idx = 0;
        for(startDelimiterIdx = 0; startDelimiterIdx < length;) {
            endDelimiterIdx = str.indexOf(delimiter, startDelimiterIdx);
            
            if(NO_STRING_FOUND_FLAG == endDelimiterIdx) {
                endDelimiterIdx = length;
            }
            
            if(idx == index) { 
                return str.substring(startDelimiterIdx, endDelimiterIdx); 
            } else {
                // 这个参数不存在，抛出异常
                if(endDelimiterIdx == length) {
                    throw new StringIndexOutOfBoundsException(String.valueOf(index));
                // 这个参数是空的：jobName_ts_，最后一个参数为空
                } else if(endDelimiterIdx == (length - 1)) {                        
                    if(idx == (index - 1)) {
                        return EMPTY_STRING;
                    }
                    
                    throw new StringIndexOutOfBoundsException(String.valueOf(index));
                }
                
                startDelimiterIdx = endDelimiterIdx + 1;
            }
            
            ++idx;
        }
        
        return EMPTY_STRING;
	}
	
	public static String getTableDir(String rootdir, String tableName) {
		TableName name = TableName.valueOf(tableName);
		// 格式大概  hdfs://hacluster/hbase/data/NAMESPACE/TABLENAME/
		return new Path(rootdir, new Path("data", 
				new Path(
						name.getNamespaceAsString(), new Path(name.getQualifierAsString())
						))).toString();
	}
	
	/**
	 * "ns:t" becomes "ns/t", with '/' in place of ':'.
	 */
	public static String getNamespaceTablePath(String table) {
	    
	    TableName tableName = TableName.valueOf(table);
	    
	    return tableName.getNamespaceAsString() + ZNODE_PATH_SEPARATOR + tableName.getQualifierAsString();
	}

    public static String replaceBlank(final String value) {
        return com.huawei.hadoop.hbase.backup.util.BackupUtils.replaceBlank(value);
    }

    /** Sets HBASE_ZK_SSL_ENABLED from the ZooKeeper client's secure-connection setting. */
    public static void checkSslEnabled(org.apache.hadoop.conf.Configuration conf) {
        conf.setBoolean("HBASE_ZK_SSL_ENABLED", conf.getBoolean("zookeeper.client.secure", false));
    }

    public static String getCompletePath(org.apache.hadoop.fs.FileSystem fs, String path) {
        // The path qualified against fs, with its scheme and authority.
        return fs.makeQualified(new Path(path)).toString();
    }
}
