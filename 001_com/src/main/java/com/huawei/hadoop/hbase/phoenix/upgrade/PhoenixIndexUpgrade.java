/*
 * Rebuilds Phoenix local indexes with MapReduce jobs, for a maintenance run on an HBase cluster.
 * main builds one Hadoop Configuration, either from a given config directory or the classpath, and
 * logs in with Kerberos when HBase security is on. It then opens an HDFS backup file and a Phoenix
 * JDBC connection, reads every local index from the catalog, writes that list to HDFS, snapshots
 * and truncates SYSTEM.STATS, reads the list back and runs RebuildIndexTool once per schema and
 * data table. The static fields carry state between these steps, so conf must be set before
 * initHDFS and initPhoenix. The finally block restores SYSTEM.STATS and releases resources even
 * when a step throws.
 */
package com.huawei.hadoop.hbase.phoenix.upgrade;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.huawei.hadoop.security.LoginUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.MasterSwitchType;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.util.ToolRunner;
import org.apache.phoenix.mapreduce.index.RebuildIndexTool;
import org.apache.phoenix.schema.PIndexState;
import org.apache.phoenix.schema.PTable;
import org.apache.phoenix.schema.PTableType;
import org.apache.phoenix.util.PhoenixRuntime;
import org.apache.phoenix.util.StringUtil;

public class PhoenixIndexUpgrade {
	private static final Log LOG = LogFactory.getLog(PhoenixIndexUpgrade.class.getName());
	/**
	 * JAAS login context name that both login paths pass to LoginUtil.setJaasConf.
	 */
	private static final String ZOOKEEPER_DEFAULT_LOGIN_CONTEXT_NAME = "Client";

	/**
	 * Filled from the comma-separated --tables value; null or empty means every data table,
	 * otherwise buildIndex keeps only indexes whose data table name is listed.
	 */
	private static List<String> specificTables = null;

	/**
	 * Shared configuration; besides cluster settings it also carries the per-table column list
	 * that buildIndex sets before each job.
	 */
	private static Configuration conf = null;

	private static Connection conn = null;

	private static DatabaseMetaData metadata = null;

	/**
	 * Shared by both SYSTEM.CATALOG queries; under JDBC, running a new query on it closes the
	 * ResultSet it returned before.
	 */
	private static Statement stat = null;

	private static ResultSet result = null;

	private static HDFSUtil hdfsUtil = null;

	/**
	 * Snapshot name, set only when truncateSTATS actually snapshots the table; main uses it to
	 * decide whether restoreSTATS runs.
	 */
	private static String snapShotStats = null;

	/**
	 * Null until the first setSplitOrMergeEnabled call; then holds the previous switch states,
	 * index 0 for SPLIT and 1 for MERGE, following the order the switch types are passed.
	 */
	private static boolean[] oldSplitAndMerge = null;

	/**
	 * True by default; --skip-no-building=false makes buildIndex rebuild indexes in any state, not
	 * just BUILDING.
	 */
	private static boolean SKIP_NO_BUILDING = true;
	
	/**
	 * Null or more than two arguments print usage and exit with status 1; zero arguments pass.
	 */
	private static void validate(String[] args) {
		if (args == null || args.length > 2) {
			printUsage();
			System.exit(1);
		}
	}

	private static void printUsage() {
		String hbaseTool = "hbase com.huawei.bigdata.phoenix.upgrade.PhoenixIndexUpgrade";
		String initConfUsage = "OPTIONAL: The configuration path of current HBase, example: --initConf=/opt/huawei/Bigdata/FusionInsight_Current/2_21_HMaster/etc.";
		String snapshotUsage = "OPTIONAL: If specified, uses Snapshots for async index building (optional), example: snapshot=true/false, default value is false.";


		LOG.warn("Argument missing! Please follow below instruction to execute:\n" + hbaseTool + "\n" + initConfUsage + "\n"
				+ snapshotUsage);

	}

	public static void main(String[] args) throws Exception {
		validate(args);
		String initConf = null;
		// read from command line
		for (int i = 0; i < args.length; i++) {
			if (args[i].contains("help")) {
				printUsage();
				System.exit(1);
			}

			// Each argument is key=value; keys match case-insensitively and unknown keys are
			// ignored, e.g. --tables=T1,T2 gives specificTables [T1, T2].
			String[] tmp = args[i].split("=");
			if (tmp[0].equalsIgnoreCase("--initConf")) {
				initConf = tmp[1];
			} else if (tmp[0].equalsIgnoreCase("--tables")) {
				specificTables = Lists.newArrayList(tmp[1].split(","));
			} 
			else if (tmp[0].equalsIgnoreCase("--skip-no-building")) {
				// Boolean.valueOf gives true only for "true" in any case, so any other value such
				// as "no" turns skipping off.
				SKIP_NO_BUILDING = Boolean.valueOf(tmp[1]);
			}
		}

		try {

			// initialize conf
			if (initConf != null) {
				initTool(initConf);
			} else {
				conf = HBaseConfiguration.create();
				login();
			}

			// These flags live in conf, which is the configuration passed to every
			// RebuildIndexTool run.
			conf.setBoolean("phoenix.mapreduce.split.by.stats", false);

			conf.setBoolean("phoenix.query.useIndexes", false);

			//disable mapreduce timeout
			conf.set("mapreduce.task.timeout", "0");
			
			// initialize hdfsUtil
			initHDFS();
			// Needs hbase.zookeeper.quorum from conf, so it must follow the configuration step.
			initPhoenix();

			// The index list is saved to HDFS before SYSTEM.STATS is touched, and buildIndex80
			// later reads it back from there.
			beforeUpgrade();

			truncateSTATS();

			performUpgradeOnC80();

		} finally {
			// Restore only when a snapshot was taken; free then deletes the HDFS backup file and
			// closes JDBC objects, and any exception from the try still propagates after this.
			if (!Strings.isNullOrEmpty(snapShotStats))
				restoreSTATS();

			// free
			free();
		}
		LOG.info("---------- Phoenix Complete ----------");
	}

	private static void initTool(String confDir) throws IOException {
		if (StringUtils.isEmpty(confDir)) {
			LOG.error("Failed to get configuration path of HBase.");
			throw new IOException("Failed to get configuration path of HBase.");
		}
		init(confDir);
		login(confDir);
	}

	/**
	 * Principal and keytab come from the ENV_VARS keys HBASEPrincipal and HBASE_KEYTAB; krb5.conf
	 * is expected beside the file KRB5_CONFIG names, e.g. dir/krb5.ini gives dir/krb5.conf.
	 * Nothing happens when security is off.
	 */
	private static void login(String confDir) throws IOException {
		if (User.isHBaseSecurityEnabled(conf)) {
			Properties envs = loadEnv(confDir);
			String userKeytabFile = envs.getProperty("HBASE_KEYTAB");
			String userName = envs.getProperty("HBASEPrincipal");
			if (StringUtils.isEmpty(envs.getProperty("KRB5_CONFIG"))) {
				LOG.error("Failed to load krb5.conf.");
				throw new IOException("Failed to load krb5.conf.");
			}
			String krb5File = new File(envs.getProperty("KRB5_CONFIG")).getParent() + File.separator + "krb5.conf";
			LoginUtil.setJaasConf(ZOOKEEPER_DEFAULT_LOGIN_CONTEXT_NAME, userName, userKeytabFile);
			LoginUtil.login(userName, userKeytabFile, krb5File, conf);
		}
	}

	/**
	 * Uses the region server keytab and principal from conf and the JVM's java.security.krb5.conf
	 * property, failing if that property is unset or empty.
	 */
	private static void login() throws IOException {
		if (User.isHBaseSecurityEnabled(conf)) {
			String userKeytabFile = conf.get("hbase.regionserver.keytab.file");
			String userName = conf.get("hbase.regionserver.kerberos.principal");
			String krb5Conf = System.getProperty("java.security.krb5.conf");
			if (StringUtils.isEmpty(krb5Conf)) {
				LOG.error("Failed to load krb5.conf.");
				throw new IOException("Failed to load krb5.conf.");
			}
			LoginUtil.setJaasConf(ZOOKEEPER_DEFAULT_LOGIN_CONTEXT_NAME, userName, userKeytabFile);
			LoginUtil.login(userName, userKeytabFile, krb5Conf, conf);

		}
	}

	/**
	 * Reads ENV_VARS in Java properties format; a missing file throws FileNotFoundException.
	 */
	private static Properties loadEnv(String confDir) throws FileNotFoundException, IOException {
		String envFile = confDir + File.separator + "ENV_VARS";
		Properties prop = new Properties();
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(envFile))) {
			prop.load(in);
		}
		return prop;
	}

	/**
	 * With Hadoop Configuration, later resources override earlier ones for non-final keys, so
	 * hbase-site.xml wins over core-site.xml and hdfs-site.xml.
	 */
	private static void init(String confDir) throws IOException {
		conf = HBaseConfiguration.create();
		conf.addResource(new Path(confDir + File.separator + "core-site.xml"));
		conf.addResource(new Path(confDir + File.separator + "hdfs-site.xml"));
		conf.addResource(new Path(confDir + File.separator + "hbase-site.xml"));
	}

	private static void initHDFS() throws IOException {
		HDFSUtil.confLoad();
		// A random UUID with hyphens removed, e.g. localIndex-<32 hex chars>.meta, keeps the name
		// of each run's backup file distinct.
		hdfsUtil = new HDFSUtil("/user/phoenix/backup", "localIndex-"
				+ UUID.randomUUID().toString().replaceAll("-", "") + ".meta");
		hdfsUtil.mkdir();
	}

	private static void initPhoenix() {
		// The URL is "jdbc:phoenix:" followed by the quorum string as stored in conf.
		String URL = getURL(conf);
		try {
            Properties info = new Properties();
            info.setProperty("phoenix.mapreduce.split.by.stats", "false");
            info.setProperty("phoenix.query.useIndexes", "false");
			// The same two flags are set on the JDBC connection. On failure the error is logged
			// and rethrown, so the upgrade stops.
			conn = DriverManager.getConnection(URL, info);
			metadata = conn.getMetaData();
			stat = conn.createStatement();

		} catch (Exception e) {
			LOG.error("Exception happened at connectToPhoenix: " + ExceptionUtils.getStackTrace(e));
			throw new RuntimeException("Failed to connect to Phoenix.", e);
		}
	}

	private static void beforeUpgrade() throws SQLException, IOException {
		PhoenixIndexMetaDataArray metaDataArray = new PhoenixIndexMetaDataArray(loadIndexMetadata());
		backupIndex(metaDataArray);

	}

	private static void performUpgradeOnC80() throws Exception {

		buildIndex80();
		
		LOG.info("---------- Phoenix Upgrade Complete ----------");

	}

	private static void backupIndex(PhoenixIndexMetaDataArray metaDataArray) throws IOException {
		hdfsUtil.write(metaDataArray);
	}

	private static void buildIndex80() throws Exception {

		// Reads the list back from HDFS instead of reusing the in-memory list built by
		// beforeUpgrade.
		PhoenixIndexMetaDataArray metaDataArray = hdfsUtil.getIndexMetaArray();

		LOG.info("building index on 6.5");
		buildIndex(metaDataArray);
	}

	/**
	 * build local indexes (only those in "BUILDING" State unless skipping is disabled) <br>
	 *
	 *
	 * @throws IOException
	 */
	private static void buildIndex(PhoenixIndexMetaDataArray metaDataArray) throws IOException, SQLException {

		// Rows are schema names, empty when schemas are not enabled for the index, and columns are
		// data table names; TreeBasedTable keeps both sorted, so jobs run in sorted order, and
		// each cell's set removes duplicate index names.
		TreeBasedTable<String, String, Set<String>> table = TreeBasedTable.create();

		final String outputPath = "--output-path";
		final String outputPathValue = hdfsUtil.getDEST_PATH();

		for (PhoenixIndexMetaData md : metaDataArray.getMetaArray()) {

			if (specificTables != null && !specificTables.isEmpty())
				if (!specificTables.contains(md.getTableName().toString()))
					continue;

			// The index state is read live from Phoenix, not from the backup file.
			PTable pindexTable = PhoenixRuntime.getTable(conn, md.getIndexNameWithSchemaStr());

			if (SKIP_NO_BUILDING && pindexTable.getIndexState() != PIndexState.BUILDING)
				continue;

			Set<String> group =
				table.get(md.isSchemaEnabled()? md.getTableSchema().toString():"",
						md.getTableName().toString());

			if (group == null) {
				group = Sets.newHashSet();
				table.put(md.isSchemaEnabled()? md.getTableSchema().toString():"",
						md.getTableName().toString(), group);
			}

			group.add(md.getIndexNameStr());
		}

		// One job per schema and data table, e.g. schema S, table T and indexes {I1, I2} give
		// --schema S --data-table T --index-table I1,I2 --output-path <dest> --snapshot; joined
		// index order follows HashSet iteration.
		for (Map.Entry<String, Map<String, Set<String>>> entry : table.rowMap().entrySet()) {
			String[] args = null;
			String schemaValue = entry.getKey();

			final String snapshot = "--snapshot";
			
			Map<String, Set<String>> tableIndexs = entry.getValue();
			for (Map.Entry<String, Set<String>> tableEntry : tableIndexs.entrySet()) {
				// Errors are caught per data table, so one failed table is logged and the loop
				// moves on to the next.
				try {
					String dataTable = "--data-table";
					String dataTableValue = tableEntry.getKey();

					String indexTables = "--index-table";

					Set<String> indexs = tableEntry.getValue();
					if ((indexs == null || indexs.isEmpty()))
						throw new IOException(dataTableValue + "has not indexs.");
					
					String indexTableValue = StringUtils.join(indexs.iterator(), ",");

					if (!Strings.isNullOrEmpty(schemaValue)) {
						final String schema = "--schema";
						args = new String[] { schema, schemaValue, dataTable, dataTableValue, indexTables, indexTableValue,
								outputPath, outputPathValue,snapshot };
					} else {
						args = new String[] { dataTable, dataTableValue, indexTables, indexTableValue, outputPath,
								outputPathValue,snapshot };
					}
					
					// The data table's columns in ORDINAL_POSITION order overwrite this conf key
					// before every run, so each job sees only its own table's list.
					String columns = StringUtils.join(getTableAllColumns(schemaValue, dataTableValue).toArray(), ",");
					conf.set("phoenix.datatable.all.columns", columns);
					
					LOG.info("Running Map-Reduce job to build index: org.apache.phoenix.mapreduce.index.RebuildIndexTool, "
										+ dataTableValue);
					
					int result = ToolRunner.run(conf, new RebuildIndexTool(), args);

					// A non-zero exit code is only logged; the remaining tables still run.
					if (result != 0) {
						LOG.error("RebuildIndexTool execute failed, please check more details.");
						continue;
					}

					LOG.info("Build index successfully: " + dataTableValue);
				} catch(Exception e) {
					LOG.error("Exception happened during buildIndex, please try to build the index by HBase command line." +
									ExceptionUtils.getStackTrace(e));
				}
			}

		}
		LOG.info("Phoenix buildIndex completed successfully.");
	}

	/**
	 * Collects COLUMN_NAME values in query order, giving an empty list when the catalog has no
	 * matching rows.
	 */
	private static List<String> getTableAllColumns(String schema, String dataTableName) throws SQLException {
		ResultSet rs = getUserTableColumn(schema, dataTableName);

		List<String> columnList = new ArrayList<>();
		while (rs.next()) {
			String column = rs.getString("COLUMN_NAME");
			columnList.add(column);
		}
	
		return columnList;
	}

	private static ResultSet getUserTableColumn(String schema, String indexTableName)
			throws SQLException {
		// A null or empty schema matches rows with TABLE_SCHEM is null; schema and table names go
		// through escapeStringConstant before being placed in quotes.
		StringBuilder buf = new StringBuilder(
				"select \nDATA_TABLE_NAME, TABLE_SCHEM, TABLE_NAME , COLUMN_NAME, ORDINAL_POSITION\nfrom SYSTEM.CATALOG\nwhere ");
		buf.append(
				"TABLE_SCHEM" + (null == schema || schema.length() == 0 ? " is null"
						: " = '" + StringUtil.escapeStringConstant(schema) + "'"));
		buf.append("\nand TABLE_NAME = '" + StringUtil.escapeStringConstant(indexTableName) + "'");
		buf.append("\nand COLUMN_NAME is not null");
		buf.append("\norder by ORDINAL_POSITION");
		return stat.executeQuery(buf.toString());
	}

	/**
	 * Keeps only LOCAL indexes; for each, every catalog row sets the data table name again and
	 * appends its column, so columns are added in ordinal order.
	 */
	private static List<PhoenixIndexMetaData> loadIndexMetadata() throws SQLException {
		String[] indexType = {PTableType.INDEX.toString()};
		ResultSet rs = metadata.getTables(null, null, null, indexType);
		List<PhoenixIndexMetaData> indexMetaList = new ArrayList<>();
		while (rs.next()) {

			// if it is local indexes, then we will add it into local set
			if ("LOCAL".equals(rs.getString("INDEX_TYPE"))) {

				String tableSchema = rs.getString("TABLE_SCHEM");
				String indexName = rs.getString("TABLE_NAME");

				PhoenixIndexMetaData metaData = new PhoenixIndexMetaData(tableSchema, indexName);

				String tableName = "";

				ResultSet indexDetails = getUserTableName(tableSchema, indexName);

				while (indexDetails.next()) {
					tableName = indexDetails.getString("DATA_TABLE_NAME");
					metaData.setTableName(tableName);
					String column = indexDetails.getString("COLUMN_NAME");
					metaData.appendIndexedColumn(column);
				}
				indexMetaList.add(metaData);
				LOG.info("Found a local index : " + metaData.getIndexMetaDataMsg());
			}
		}

		return indexMetaList;
	}

	private static ResultSet getUserTableName(String schema, String indexTableName)
			throws SQLException {
		// Same catalog lookup as getUserTableColumn, but TABLE_NAME is aliased as INDEX_NAME and
		// the _INDEX_ID, :ROW and :ID columns are excluded.
		StringBuilder buf = new StringBuilder(
				"select \nDATA_TABLE_NAME, TABLE_SCHEM, TABLE_NAME INDEX_NAME, COLUMN_NAME, ORDINAL_POSITION\nfrom SYSTEM.CATALOG\nwhere ");
		buf.append(
				"TABLE_SCHEM" + (null == schema || schema.length() == 0 ? " is null"
						: " = '" + StringUtil.escapeStringConstant(schema) + "'"));
		buf.append("\nand TABLE_NAME = '" + StringUtil.escapeStringConstant(indexTableName) + "'");
		buf.append("\nand COLUMN_NAME is not null");
		buf.append("\nand COLUMN_NAME != '_INDEX_ID'");
		buf.append("\nand COLUMN_NAME != ':ROW'");
		buf.append("\nand COLUMN_NAME != ':ID'");
		buf.append("\norder by ORDINAL_POSITION");
		return stat.executeQuery(buf.toString());
	}

	private static String getURL(Configuration conf) {
		String phoenix_jdbc = "jdbc:phoenix";
		String zkQuorum = conf.get("hbase.zookeeper.quorum");
		return phoenix_jdbc + ":" + zkQuorum;
	}

	/**
	 * Each close is in its own try so one failure does not stop the rest; the HDFS backup file is
	 * deleted first.
	 */
	private static void free() {
		if (hdfsUtil != null) {
			try {
				hdfsUtil.delete();
			} catch (IOException e) {
				LOG.warn("ignore hdfsUtil.delete()", e);
			}
		}

		if (null != result) {
			try {
				result.close();
			} catch (Exception e) {
				LOG.warn("ignore result.close().", e);
			}
		}

		if (null != stat) {
			try {
				stat.close();
			} catch (Exception e) {
				LOG.warn("ignore stat.close().", e);
			}
		}

		if (null != conn) {
			try {
				conn.close();
			} catch (Exception e) {
				LOG.warn("ignore conn.close().", e);
			}
		}

	}

	/**
	 * 1. snapshot "SYSTEM"."STATS", the snapshot is restored at the end of
	 * the procedure. 2. truncate table "SYSTEM"."STATS"
	 *
	 * @throws IOException
	 */
	private static void truncateSTATS() throws IOException {
		// Uses a separate HBase client connection. The snapshot name is SYSTEM.STATS plus the
		// current milliseconds, and the table is disabled first so the snapshot is taken offline.
		// truncateTable is called with true, which keeps the region split points. If the table is
		// absent, snapShotStats stays null and nothing is restored later.
		try (org.apache.hadoop.hbase.client.Connection conn = ConnectionFactory.createConnection(conf);
			 Admin admin = conn.getAdmin()) {
			TableName stats = TableName.valueOf("SYSTEM.STATS");
			if (admin.tableExists(stats)) {
				snapShotStats = "SYSTEM.STATS" + System.currentTimeMillis();
				if (admin.isTableEnabled(stats)) {
					admin.disableTable(stats);
				}

				admin.snapshot(snapShotStats, stats);
				admin.truncateTable(stats, true);
			}
		}
	}

	/**
	 * restore SYSTEM.STATS
	 *
	 */
	private static void restoreSTATS() {

		// Replaces the current table by deleting it and cloning the snapshot under the same name;
		// the snapshot itself is not deleted, and IO failures are only logged.
		try (org.apache.hadoop.hbase.client.Connection conn = ConnectionFactory.createConnection(conf);
			 Admin admin = conn.getAdmin()) {
			TableName stats = TableName.valueOf("SYSTEM.STATS");
			if (admin.tableExists(stats)) {
				if (admin.isTableEnabled(stats)) {
					admin.disableTable(stats);
				}
				admin.deleteTable(stats);
				admin.cloneSnapshot(snapShotStats, stats);
			}
		} catch (IOException e) {
			LOG.warn("ignore restoreSTATS()", e);
		}
	}

	/**
	 * disable split and merge on first call, restore the previous switches on later calls
	 *
	 */
	private static void setSplitOrMergeEnabled() throws IOException {
		// The first call turns SPLIT and MERGE off without waiting (synchronous false) and stores
		// their previous states. Later calls turn back on only the switches that were on before:
		// [true, false] re-enables SPLIT only, and [false, false] changes nothing.
		if (oldSplitAndMerge == null) {
			try(org.apache.hadoop.hbase.client.Connection conn = ConnectionFactory.createConnection(conf);
				Admin admin = conn.getAdmin()) {

				oldSplitAndMerge = admin.setSplitOrMergeEnabled(false, false, MasterSwitchType.SPLIT,
						MasterSwitchType.MERGE);
			}
		} else {
			try {
				try (org.apache.hadoop.hbase.client.Connection conn = ConnectionFactory.createConnection(conf);
					 Admin admin = conn.getAdmin()){
					if (oldSplitAndMerge[0] == true && oldSplitAndMerge[1] == true) {
						admin.setSplitOrMergeEnabled(true, false, MasterSwitchType.SPLIT,
								MasterSwitchType.MERGE);
					} else if (oldSplitAndMerge[0] == true) {
						admin.setSplitOrMergeEnabled(true, false, MasterSwitchType.SPLIT);
					} else if (oldSplitAndMerge[1] == true) {
						admin.setSplitOrMergeEnabled(true, false, MasterSwitchType.MERGE);
					}
				}
			} catch (IOException e) {
				LOG.warn("ignore setSplitOrMergeEnabled()", e);
			}
		}
	}
}
