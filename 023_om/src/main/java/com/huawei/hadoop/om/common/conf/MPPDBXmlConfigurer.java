/*
 * Builds an XML cluster-layout file for an MPPDB installation from a two-level configuration map
 * and writes it into a given directory. create opens the target file and calls prepareFileContent,
 * which reads the install node list, orders it by instance ID and marks expansion nodes when the
 * command type is EXTENSION. It then checks the CMS and GTM active/standby IPs against that list
 * and fills an ElkMppConfig with cluster-level and per-device parameters before marshalling it
 * with JAXB. Each setting is read through getValueFromConfigMap, so a missing value aborts
 * generation with an IllegalArgumentException. create writes the XML as UTF-8 unless the
 * ERROR_MESSAGE sentinel comes back, and it reads the args map that setArgs stores.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.CommandOptionType;
import com.huawei.hadoop.om.common.conf.generated.ElkMppConfig;
import com.huawei.hadoop.om.common.conf.generated.ElkMppDevice;
import com.huawei.hadoop.om.common.conf.generated.ElkMppParam;
import com.huawei.hadoop.om.common.utils.MD5EncoderUtil;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;
import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.ObjectWritable;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPPDBXmlConfigurer implements Configurer {
	private static final Logger LOG = LoggerFactory
			.getLogger(MPPDBXmlConfigurer.class);
	/**
	 * Inner key of every property map; getValueFromConfigMap returns the string stored under it.
	 */
	private static final String FIELD_VALUE = "value";
	/**
	 * Sentinel that prepareFileContent returns instead of XML; create compares its result to this
	 * text with equals and writes nothing on a match.
	 */
	private static final String ERROR_MESSAGE = "error_message";
	/**
	 * Set by setArgs and included in the null check at the start of create. Only the
	 * "CommandOptionType" entry is read, cast to ObjectWritable and unwrapped as a String.
	 */
	private Map<String, Writable> args;

	/**
	 * These keys are typed Object because they are only passed to Map.get. The mppdb.* keys name
	 * properties whose "value" entries supply the data written into the XML.
	 */
	private static final Object MPPDBCLUSTER_NAME = "mppdb.clusterName";
	private static final Object MPPDBGAUSSDB_PATH = "mppdb.gaussdbAppPath";
	private static final Object MPPDBGAUSSDB_LOG_PATH = "mppdb.gaussdbLogPath";

	private static final Object MPPDBCMS_ACTIVE_IP = "mppdb.cms.active.ip";
	private static final Object MPPDBCMS_STANDBY_IP = "mppdb.cms.standby.ip";
	private static final Object MPPDBGTM_ACTIVE_IP = "mppdb.gtm.active.ip";
	private static final Object MPPDBGTM_STANDBY_IP = "mppdb.gtm.standby.ip";
	/**
	 * The value is chosen per device: the device whose IP equals the CMS active IP gets the active
	 * number, and every other device gets the non-active number.
	 */
	private static final String MPPDBCMS_ACTIVE_NUM = "mppdb.cms.active.number";
	private static final String MPPDBCMS_NON_ACTIVE_NUM = "mppdb.cms.non.active.number";

	private static final Object MPPDBCMS_CMDir = "mppdb.cms.cmDir";
	private static final Object MPPDBCMS_BASE_SERVER_PORT = "mppdb.cms.cmServerPortBase";
	private static final Object MPPDBCMS_STANDBY_SERVER_PORT = "mppdb.cms.cmServerPortStandby";
	private static final Object MPPDBCMS_LEVEL = "mppdb.cms.level";

	/**
	 * Selected the same way as the CMS numbers: the active number goes only to the device whose IP
	 * matches the GTM active IP.
	 */
	private static final String MPPDBGTM_ACTIVE_NUM = "mppdb.gtm.active.number";
	private static final String MPPDBGTM_NON_ACTIVE_NUM = "mppdb.gtm.non.active.number";
	private static final Object MPPDBGTM_BASE_PORT = "mppdb.gtm.gtmPortBase";
	private static final Object MPPDBGTM_STANDBY_PORT = "mppdb.gtm.gtmPortStandby";
	private static final Object MPPDBGTM_DIR1 = "mppdb.gtm.gtmDir1";

	private static final String MPPDBCOO_NUMBER = "mppdb.coo.number";
	private static final Object MPPDBCOO_BASE_PORT = "mppdb.coo.cooPortBase";
	private static final Object MPPDBCOO_DIR1 = "mppdb.coo.cooDir1";

	private static final Object MPPDBDN_NUM = "mppdb.dn.dataNum";
	private static final Object MPPDBDN_BASE_DATA_PORT = "mppdb.dn.dataPortBase";
	private static final Object MPPDBDN_STANDBY_DATA_PORT = "mppdb.dn.dataPortStandby";
	private static final Object MPPDBDN_DUMMY_STANDBY_DATA_PORT = "mppdb.dn.dataPortDummyStandby";
	private static final Object MPPDBDN_SLICE_FILE_DIR = "mppdb.dn.slicefileDir";
	/**
	 * Used to build data-node directories as slicefileDir + index + "/" + subDir + index, once
	 * each for master, slave and dummy slave.
	 */
	private static final String MPPDBDN_SLICE_FILE_SUB_DIR_MASTER = "mppdb.dn.slicefile.sub.dir.master";
	private static final String MPPDBDN_SLICE_FILE_SUB_DIR_SLAVE = "mppdb.dn.slicefile.sub.dir.slave";
	private static final String MPPDBDN_SLICE_FILE_SUB_DIR_DUMMYSLAVE = "mppdb.dn.slicefile.sub.dir.dummyslave";

	/**
	 * Comma-separated entries, each "ip;hostname;instanceId". Each entry must split into exactly
	 * three fields on ';', and the last field must parse as an integer for sortByInstancID.
	 */
	private static final Object MPPDBINSTALL_NODES_IPs = "mppdb.install.nodes.ip.and.host";
	/**
	 * Comma-separated hostnames. They are read only for the EXTENSION command type and are
	 * compared with the hostname field of the install entries.
	 */
	private static final Object MPPDBEXPANSION_NODES_HOSTNAME = "mppdb.expand.nodes.hostname";

	// mppdb param
	private static final Object PARAM_NAME_CLUSTER = "param.name.clusterName";
	/**
	 * Like PARAM_NAME_CLUSTER, the param.name.* properties hold the names given to ElkMppParam
	 * entries rather than data, so the XML parameter names also come from configuration.
	 */
	private static final Object PARAM_NAME_NODENAMES = "param.name.nodeNames";
	private static final Object PARAM_NAME_SQLEXPANDNAMES = "param.name.sqlExpandNames";
	private static final Object PARAM_NAME_GAUSSDB_APP_PATH = "param.name.gaussdbAppPath";
	private static final Object PARAM_NAME_GAUSSDB_LOG_PATH = "param.name.gaussdbLogPath";
	private static final Object PARAM_NAME_BACKUP_IP1S = "param.name.backIp1s";

	// node param
	private static final Object PARAM_NAME_NAME = "param.name.name";
	private static final Object PARAM_NAME_BACKUP_IP1 = "param.name.backIp1";

	// CM param
	private static final Object PARAM_NAME_CM_DIR = "param.name.cmDir";
	private static final Object PARAM_NAME_CMS_NUM = "param.name.cmsNum";
	private static final Object PARAM_NAME_CM_SERVER_BASE_PORT = "param.name.cmServerPortBase";
	private static final Object PARAM_NAME_CM_SERVER_STANDBY_PORT = "param.name.cmServerPortStandby";
	private static final Object PARAM_NAME_CM_SERVER_LEVEL = "param.name.cmServerlevel";
	private static final Object PARAM_NAME_CMS_SERVER_RELATION = "param.name.cmServerRelation";

	// GTM param
	private static final Object PARAM_NAME_GTM_NUM = "param.name.gtmNum";
	private static final Object PARAM_NAME_GTM_BASE_PORT = "param.name.gtmPortBase";
	private static final Object PARAM_NAME_GTM_STANDY_PORT = "param.name.gtmPortStandby";
	private static final Object PARAM_NAME_GTM_DIR1 = "param.name.gtmDir1";
	private static final Object PARAM_NAME_GTM_RELATION = "param.name.gtmRelation";

	// Coo param
	private static final Object PARAM_NAME_COO_NUM = "param.name.cooNum";
	private static final Object PARAM_NAME_COO_BASE_PORT = "param.name.cooPortBase";
	private static final Object PARAM_NAME_COO_DIR1 = "param.name.cooDir1";

	// Data node param
	private static final Object PARAM_NAME_DATA_NUM = "param.name.dataNum";
	private static final Object PARAM_NAME_DATA_BASE_PORT = "param.name.dataPortBase";
	private static final Object PARAM_NAME_DATA_STANDBY_PORT = "param.name.dataPortStandby";
	private static final Object PARAM_NAME_DATA_DUMMY_STANDBY_PORT = "param.name.dataPortDummyStandby";
	/**
	 * Its value is a prefix. Each data-node parameter is named prefix + 1-based index, so a prefix
	 * "dn" with three data nodes gives "dn1", "dn2" and "dn3".
	 */
	private static final Object PARAM_NAME_DATA_NODE = "param.name.dataNode";

	/**
	 * Does nothing; the file is produced only by create.
	 */
	@Override
	public void update(ConfigGroup config) throws IOException {
	}

	@Override
	public void create(ConfigGroup config, File confDir) throws IOException {
		LOG.info("MPPDBXmlConfigurer started");
		// If the check fails, nothing is created or written; the problem is only logged.
		if (ValidateUtil.isNull(config, confDir, this.args)) {
			LOG.error(
					"Error : parameter error, config = {}, confDir = {}.",
					new Object[] { config, confDir });
			return;
		}

		FileOutputStream fos = null;
		try {
			Map<String, Map<String, String>> configOfMPPDB = config.getConfig();

			// The output file is named after the trimmed group name and placed directly under
			// confDir.
			String fileName = config.getName().trim();
			File file = new File(confDir + File.separator + fileName);
			// createNewFile returns false when the file already exists. That is only logged, and
			// the FileOutputStream opened below truncates and overwrites the existing file.
			boolean isCreateSuccess = file.createNewFile();
			if (!isCreateSuccess) {
				LOG.error("Create file failed:" + fileName);
			}
			// Content is prepared after the file is created. A configuration error thrown here
			// leaves the file in place, possibly empty.
			String fileContent = prepareFileContent(configOfMPPDB);
			fos = new FileOutputStream(file);
			// On the sentinel, the stream is still opened, so the file ends up empty (an existing
			// file is truncated) and only an error is logged.
			if (!(fileContent.equals(ERROR_MESSAGE)))
				fos.write(fileContent.getBytes("UTF-8"));
			else {
				LOG.error("number of added nodes is Less than the number of requests");
			}
		} finally {
			// Sync and close run in finally, so they happen even when prepareFileContent throws.
			SyncIOUtil.sync(fos);
			IOUtils.closeStream(fos);
		}
	}

	@Override
	public void setArgs(Map<String, Writable> args) {
		this.args = args;
	}

	/**
	 * Returns the formatted XML, or ERROR_MESSAGE when there are fewer than three nodes or
	 * marshalling fails. Inconsistent configuration, such as a missing value, a bad entry format,
	 * CMS or GTM IPs that are equal or unknown, or too small a node group, ends with an
	 * IllegalArgumentException instead.
	 */
	private String prepareFileContent(Map<String, Map<String, String>> configOfMPPDB) {
		// get nodes ip list and hostname list
		String ipHostListWithComma = getValueFromConfigMap(configOfMPPDB,MPPDBINSTALL_NODES_IPs);
		LOG.info("Get MPPDB install ip list:"+ipHostListWithComma);
		String[] ipHostList = ipHostListWithComma.split(",");
		// Three is the minimum because each device later needs two other devices, a slave and a
		// dummy slave. For example, a two-node list returns the sentinel here.
		if (ipHostList.length < 3) {
			return ERROR_MESSAGE;
		}

		// The sort happens in place before indices are assigned, so nodeIndex and the device order
		// in the XML follow ascending instance ID.
		sortByInstancID(ipHostList);

		// get command type
		String commandOptionType ="";
		// When the entry is absent, the type stays empty, expandHostList stays null and no node is
		// marked as expansion.
		if((ObjectWritable) this.args.get("CommandOptionType")!=null)
			commandOptionType = (String) ((ObjectWritable) this.args.get("CommandOptionType")).get();
		LOG.info("MPPDBXmlConfigurer: get command Option Type:"+commandOptionType);
		String[] expandHostList = null;
		if (commandOptionType.equals(CommandOptionType.EXTENSION.toString())) {
			// get sql expand list
			String expandHostListWithComma = getValueFromConfigMap(configOfMPPDB,MPPDBEXPANSION_NODES_HOSTNAME);
			LOG.info("Get MPPDB expansion nodes list:"+expandHostListWithComma);
			expandHostList = expandHostListWithComma.split(",");
		}

		// get devcie list
		List<DeviceItem> DeviceItemList = new ArrayList<DeviceItem>();
		StringBuilder nodesNameBuilder = new StringBuilder();
		StringBuilder nodesIpBuilder = new StringBuilder();
		for (int counter = 0; counter < ipHostList.length; counter++) {
			String ipHostStr = ipHostList[counter];
			// Hostnames come from field 1 and IPs from field 0. The instance ID in field 2 was
			// already used for sorting.
			String[] ipHost = ipHostStr.split(";");
			Preconditions
					.checkArgument(ipHost.length == 3,
							"MPPDB confg error:mppdb.install.nodes.ip.and.host hostname may have unexpect char ';'");
			// nodeIndex equals the item's position in DeviceItemList. getNextDeviceItemByNumber
			// depends on this when it maps a ring index back to an item.
			int nodeIndex = counter;

			DeviceItem item = new DeviceItem();
			// The device serial is the MD5 of the hostname, so it depends only on the name: the
			// same host always gets the same sn.
			item.setDeviceSn(MD5EncoderUtil.getMd5Encode(ipHost[1]));
			item.setNodeIndex(nodeIndex);
			item.setNodeIp(ipHost[0]);
			item.setNodeName(ipHost[1]);
			if (isExpandNode(expandHostList, ipHost[1])) {
				item.setIsExpand(true);
			} else {
				item.setIsExpand(false);
				// Only non-expansion IPs go into the backIp1s list, while the names of all nodes
				// go into nodeNames.
				nodesIpBuilder.append(ipHost[0]).append(",");
			}
			DeviceItemList.add(item);

			nodesNameBuilder.append(ipHost[1]).append(",");
		}
		nodesIpBuilder.setLength(nodesIpBuilder.length() > 0 ? nodesIpBuilder
				.length() - 1 : 0);
		nodesNameBuilder.setLength(nodesNameBuilder.length() > 0 ? nodesNameBuilder
				.length() - 1 : 0);
		for (DeviceItem item : DeviceItemList) {
			LOG.info("name:" + item.getNodeName() +
					" ip:" + item.getNodeIp() + " index:" +
					item.getNodeIndex() +" isExpand:" +item.getIsExpand());
		}

		// get cms and gtm ip
		String cmsActiveIp = getValueFromConfigMap(configOfMPPDB,
				MPPDBCMS_ACTIVE_IP);
		String cmsStandByIp = getValueFromConfigMap(configOfMPPDB,
				MPPDBCMS_STANDBY_IP);
		String gtmActiveIp = getValueFromConfigMap(configOfMPPDB,
				MPPDBGTM_ACTIVE_IP);
		String gtmStandbyIp = getValueFromConfigMap(configOfMPPDB,
				MPPDBGTM_STANDBY_IP);
		// The active and standby roles must sit on different IPs, and all four IPs must match an
		// install node, which the null checks below enforce.
		Preconditions.checkArgument(!cmsActiveIp.equals(cmsStandByIp),
				"MPPDBXmlConfigurer:cmsActiveIp cannot equal with cmsStandByIp!");
		Preconditions.checkArgument(!gtmActiveIp.equals(gtmStandbyIp),
				"MPPDBXmlConfigurer:gtmActiveIp cannot equal with gtmStandbyIp!");

		DeviceItem cmsActiveItem = findDeviceItemByIp(DeviceItemList,
				cmsActiveIp);
		DeviceItem cmsStandByItem = findDeviceItemByIp(DeviceItemList,
				cmsStandByIp);
		DeviceItem gtmActiveItem = findDeviceItemByIp(DeviceItemList,
				gtmActiveIp);
		DeviceItem gtmStandbyItem = findDeviceItemByIp(DeviceItemList,
				gtmStandbyIp);

		Preconditions.checkArgument(cmsActiveItem != null,
				"MPPDBXmlConfigurer:cmsActiveIp is not exist in configurer node!");
		Preconditions.checkArgument(cmsStandByItem != null,
				"MPPDBXmlConfigurer:cmsStandByIp is not exist in configurer node!");
		Preconditions.checkArgument(gtmActiveItem != null,
				"MPPDBXmlConfigurer:gtmActiveIp is not exist in configurer node!");
		Preconditions.checkArgument(gtmStandbyItem != null,
				"MPPDBXmlConfigurer:gtmStandbyIp is not exist in configurer node!");

		// get xml mode object
		ElkMppConfig configurer = new ElkMppConfig();

		// add cluster config
		List<ElkMppParam> clusterParaList = new ArrayList<ElkMppParam>();

		// Each parameter takes its name from a param.name.* property and its value from the
		// matching mppdb.* property or a value computed above.
		ElkMppParam paraClusterName = new ElkMppParam();
		paraClusterName.setName(getValueFromConfigMap(configOfMPPDB,
				PARAM_NAME_CLUSTER));
		paraClusterName.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBCLUSTER_NAME));
		clusterParaList.add(paraClusterName);
		
		if (commandOptionType.equals(CommandOptionType.EXTENSION.toString())) {
			// In extension mode nodeNames is rebuilt so that non-expansion hosts come first, in
			// instance-ID order, followed by the configured expansion hostnames.
			nodesNameBuilder=sortHostlist(nodesNameBuilder,expandHostList);
			LOG.info("Get MPPDB sorted nodes list:"+nodesNameBuilder);
		}
		ElkMppParam paraNodeNames = new ElkMppParam();
		paraNodeNames.setName(getValueFromConfigMap(configOfMPPDB,
				PARAM_NAME_NODENAMES));
		paraNodeNames.setValue(nodesNameBuilder.toString());
		clusterParaList.add(paraNodeNames);

		if (commandOptionType.equals(CommandOptionType.EXTENSION.toString())) {
			ElkMppParam paraSqlExpandNames = new ElkMppParam();
			paraSqlExpandNames.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_SQLEXPANDNAMES));
			// The raw comma-separated expansion property is written unchanged, not the parsed
			// array.
			paraSqlExpandNames.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBEXPANSION_NODES_HOSTNAME));
			clusterParaList.add(paraSqlExpandNames);
		}
		
		ElkMppParam paraGaussAppPath = new ElkMppParam();
		paraGaussAppPath.setName(getValueFromConfigMap(configOfMPPDB,
				PARAM_NAME_GAUSSDB_APP_PATH));
		paraGaussAppPath.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBGAUSSDB_PATH));
		clusterParaList.add(paraGaussAppPath);

		ElkMppParam paraGaussLogPath = new ElkMppParam();
		paraGaussLogPath.setName(getValueFromConfigMap(configOfMPPDB,
				PARAM_NAME_GAUSSDB_LOG_PATH));
		paraGaussLogPath.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBGAUSSDB_LOG_PATH));
		clusterParaList.add(paraGaussLogPath);

		ElkMppParam paraBackupIp1s = new ElkMppParam();
		paraBackupIp1s.setName(getValueFromConfigMap(configOfMPPDB,
				PARAM_NAME_BACKUP_IP1S));
		// Holds the IPs of non-expansion nodes only, in instance-ID order.
		paraBackupIp1s.setValue(nodesIpBuilder.toString());
		clusterParaList.add(paraBackupIp1s);
		
		configurer.setClusterParaList(clusterParaList);

		// add device config
		List<ElkMppDevice> deviceList = new ArrayList<ElkMppDevice>();
		// Each device gets the same parameter sequence. CMS and GTM role parameters are inserted
		// only on the matching active device, followed by one parameter per data node.
		for (DeviceItem item : DeviceItemList) {
			ElkMppDevice device = new ElkMppDevice();
			device.setSn(item.getDeviceSn());

			List<ElkMppParam> deviceParaList = new ArrayList<ElkMppParam>();

			ElkMppParam paraDeviceName = new ElkMppParam();
			paraDeviceName.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_NAME));
			paraDeviceName.setValue(item.getNodeName());
			deviceParaList.add(paraDeviceName);

			ElkMppParam paraBackupIp1 = new ElkMppParam();
			paraBackupIp1.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_BACKUP_IP1));
			paraBackupIp1.setValue(item.getNodeIp());
			deviceParaList.add(paraBackupIp1);

			ElkMppParam paraCmDir = new ElkMppParam();
			paraCmDir.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_CM_DIR));
			paraCmDir.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBCMS_CMDir));
			deviceParaList.add(paraCmDir);

			ElkMppParam paraCmServerBasePort = new ElkMppParam();
			paraCmServerBasePort.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_CM_SERVER_BASE_PORT));
			paraCmServerBasePort.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBCMS_BASE_SERVER_PORT));
			deviceParaList.add(paraCmServerBasePort);

			ElkMppParam paraCmServerStandbyPort = new ElkMppParam();
			paraCmServerStandbyPort.setName(getValueFromConfigMap(
					configOfMPPDB, PARAM_NAME_CM_SERVER_STANDBY_PORT));
			paraCmServerStandbyPort.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBCMS_STANDBY_SERVER_PORT));
			deviceParaList.add(paraCmServerStandbyPort);

			// The CMS active device also gets a level and a relation "activeHost,standbyHost". The
			// standby device is treated like any non-active device.
			if (item.getNodeIp().equals(cmsActiveIp)) {
				ElkMppParam paraCmNum = new ElkMppParam();
				paraCmNum.setName(getValueFromConfigMap(configOfMPPDB,
						PARAM_NAME_CMS_NUM));				
				paraCmNum.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBCMS_ACTIVE_NUM));
				deviceParaList.add(paraCmNum);

				ElkMppParam paraCmServerLevel = new ElkMppParam();
				paraCmServerLevel.setName(getValueFromConfigMap(configOfMPPDB,
						PARAM_NAME_CM_SERVER_LEVEL));				
				paraCmServerLevel.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBCMS_LEVEL));
				deviceParaList.add(paraCmServerLevel);

				ElkMppParam paraCmServerRelation = new ElkMppParam();
				paraCmServerRelation.setName(getValueFromConfigMap(configOfMPPDB,
						PARAM_NAME_CMS_SERVER_RELATION));				
				paraCmServerRelation.setValue(item.getNodeName()+","+cmsStandByItem.getNodeName());
				deviceParaList.add(paraCmServerRelation);
			} else {
				ElkMppParam paraCmNum = new ElkMppParam();
				paraCmNum.setName(getValueFromConfigMap(configOfMPPDB,
						PARAM_NAME_CMS_NUM));				
				paraCmNum.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBCMS_NON_ACTIVE_NUM));
				deviceParaList.add(paraCmNum);
			}

			ElkMppParam paraGtmBasePort = new ElkMppParam();
			paraGtmBasePort.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_GTM_BASE_PORT));
			paraGtmBasePort.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBGTM_BASE_PORT));
			deviceParaList.add(paraGtmBasePort);

			ElkMppParam paraGtmStandyPort = new ElkMppParam();
			paraGtmStandyPort.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_GTM_STANDY_PORT));
			paraGtmStandyPort.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBGTM_STANDBY_PORT));
			deviceParaList.add(paraGtmStandyPort);

			if (item.getNodeIp().equals(gtmActiveIp)) {
				ElkMppParam paraGtmNum = new ElkMppParam();
				paraGtmNum.setName(getValueFromConfigMap(configOfMPPDB,
						PARAM_NAME_GTM_NUM));				
				paraGtmNum.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBGTM_ACTIVE_NUM));
				deviceParaList.add(paraGtmNum);

				String GtmDir1 = getValueFromConfigMap(configOfMPPDB,
						MPPDBGTM_DIR1);
				ElkMppParam paraGtmDir1 = new ElkMppParam();
				paraGtmDir1.setName(getValueFromConfigMap(configOfMPPDB,
						PARAM_NAME_GTM_DIR1));				
				// The same GTM directory is used on both the active host and the standby, giving
				// "dir,standbyHost,dir".
				paraGtmDir1.setValue(GtmDir1+","+gtmStandbyItem.getNodeName()+","+GtmDir1);
				deviceParaList.add(paraGtmDir1);

				ElkMppParam paraGtmRelation = new ElkMppParam();
				paraGtmRelation.setName(getValueFromConfigMap(configOfMPPDB,
						PARAM_NAME_GTM_RELATION));				
				paraGtmRelation.setValue(item.getNodeName()+","+gtmStandbyItem.getNodeName());
				deviceParaList.add(paraGtmRelation);
			} else {
				ElkMppParam paraGtmNum = new ElkMppParam();
				paraGtmNum.setName(getValueFromConfigMap(configOfMPPDB,
						PARAM_NAME_GTM_NUM));				
				paraGtmNum.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBGTM_NON_ACTIVE_NUM));
				deviceParaList.add(paraGtmNum);
			}

			ElkMppParam paraCooNum = new ElkMppParam();
			paraCooNum.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_COO_NUM));
			paraCooNum.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBCOO_NUMBER));
			deviceParaList.add(paraCooNum);

			ElkMppParam paraCooBasePort = new ElkMppParam();
			paraCooBasePort.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_COO_BASE_PORT));
			paraCooBasePort.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBCOO_BASE_PORT));
			deviceParaList.add(paraCooBasePort);

			ElkMppParam paraCooDir1 = new ElkMppParam();
			paraCooDir1
					.setName(getValueFromConfigMap(configOfMPPDB, PARAM_NAME_COO_DIR1));
			paraCooDir1.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBCOO_DIR1));
			deviceParaList.add(paraCooDir1);

			ElkMppParam paraDataNum = new ElkMppParam();
			paraDataNum.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_DATA_NUM));
			paraDataNum.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBDN_NUM));
			deviceParaList.add(paraDataNum);

			ElkMppParam paraDataBasePort = new ElkMppParam();
			paraDataBasePort.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_DATA_BASE_PORT));
			paraDataBasePort.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBDN_BASE_DATA_PORT));
			deviceParaList.add(paraDataBasePort);

			ElkMppParam paraDataStandbyPort = new ElkMppParam();
			paraDataStandbyPort.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_DATA_STANDBY_PORT));
			paraDataStandbyPort.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBDN_STANDBY_DATA_PORT));
			deviceParaList.add(paraDataStandbyPort);

			ElkMppParam paraDataDummyStandbyPort = new ElkMppParam();
			paraDataDummyStandbyPort.setName(getValueFromConfigMap(configOfMPPDB,
					PARAM_NAME_DATA_DUMMY_STANDBY_PORT));
			paraDataDummyStandbyPort.setValue(getValueFromConfigMap(configOfMPPDB,MPPDBDN_DUMMY_STANDBY_DATA_PORT));
			deviceParaList.add(paraDataDummyStandbyPort);

			// add dn slicefile dir
			DeviceItem slaveDeviceItem = getNextDeviceItemByNumber(
					DeviceItemList, item, 1);
			// The slave is the next device in the same group (expansion or not) around the ring,
			// and the dummy slave is the one after it.
			DeviceItem dummyDeviceSlaveItem = getNextDeviceItemByNumber(
					DeviceItemList, item, 2);
			// A group with fewer than three members wraps back to the current device, so this
			// check fails. For example, two expansion nodes fail here even when the whole list is
			// long enough.
			Preconditions.checkArgument(slaveDeviceItem != null && slaveDeviceItem != item,
					"MPPXmlConfigurer:Get (" + item.getNodeName()
							+ ") slaveDeviceItem error!");
			Preconditions.checkArgument(
					dummyDeviceSlaveItem != null && dummyDeviceSlaveItem != item,
					"MPPXmlConfigurer:Get (" + item.getNodeName()
							+ ") dummyDeviceSlaveItem error!");

			String dataNumber = getValueFromConfigMap(configOfMPPDB, MPPDBDN_NUM);
			String slicefileDir = getValueFromConfigMap(configOfMPPDB, MPPDBDN_SLICE_FILE_DIR);
			String dataNode = getValueFromConfigMap(configOfMPPDB, PARAM_NAME_DATA_NODE);
			
			String masterSubDir = getValueFromConfigMap(configOfMPPDB, MPPDBDN_SLICE_FILE_SUB_DIR_MASTER);
			String slaveSubDir = getValueFromConfigMap(configOfMPPDB, MPPDBDN_SLICE_FILE_SUB_DIR_SLAVE);
			String dummySlaveSubDir = getValueFromConfigMap(configOfMPPDB, MPPDBDN_SLICE_FILE_SUB_DIR_DUMMYSLAVE);
			
			// dataNumber is parsed on each pass. A non-numeric value throws NumberFormatException,
			// and zero adds no data-node parameters.
			for (int counter = 0; counter < Integer.parseInt(dataNumber); counter++) {
				int index = counter+1;
				String dataName = dataNode + index;
				
				String masterDataDir = slicefileDir + index +"/"+ masterSubDir + index;
				String slaveDataDir = slicefileDir + index +"/"+ slaveSubDir + index;
				String dummySlaveDataDir = slicefileDir + index +"/"+ dummySlaveSubDir + index;
				// With slicefileDir "/d", index 1 and sub dirs "m", "s" and "y", the value is
				// "/d1/m1,slaveHost,/d1/s1,dummyHost,/d1/y1".
				String dataValue = masterDataDir + "," + slaveDeviceItem.getNodeName() + "," + slaveDataDir + "," + dummyDeviceSlaveItem.getNodeName() + "," + dummySlaveDataDir;

				ElkMppParam paraData = new ElkMppParam();
				paraData.setName(dataName);
				paraData.setValue(dataValue);
				
				deviceParaList.add(paraData );
			}
			device.setDeviceParaList(deviceParaList);
			deviceList.add(device);
		}
		configurer.setDeviceList(deviceList);

		// generate xml string
		StringWriter sw = new StringWriter();
		try {
			// Any exception while building the context or marshalling is caught and turned into
			// the sentinel, so create writes nothing.
			JAXBContext context = JAXBContext.newInstance(ElkMppConfig.class);
			Marshaller marshal = context.createMarshaller();
			marshal.setProperty("jaxb.formatted.output",true);
			marshal.marshal(configurer, sw);
		} catch (Exception e) {
			LOG.error("Mpp config error:cannot create the config object");
			return ERROR_MESSAGE;
		}

		return sw.toString();
	}

	/**
	 * Bubble sort, ascending by the integer after the last ';' of each entry. Only a strictly
	 * greater ID swaps, so equal IDs keep their order. For example, ["a;h1;3","b;h2;1"] becomes
	 * ["b;h2;1","a;h1;3"].
	 */
	private void sortByInstancID(String[] ipHostList) {
		for (int i = 0; i < ipHostList.length; i++)
			for (int j = 0; j < ipHostList.length - i - 1; j++) {
				// get instanceID from ip info
				int instanceID_1 = Integer.parseInt(ipHostList[j].substring(
						ipHostList[j].lastIndexOf(";") + 1,
						ipHostList[j].length()));
				int instanceID_2 = Integer.parseInt(ipHostList[j + 1]
						.substring(ipHostList[j + 1].lastIndexOf(";") + 1,
								ipHostList[j + 1].length()));
				if (instanceID_1 > instanceID_2) {
					String temp = ipHostList[j];
					ipHostList[j] = ipHostList[j + 1];
					ipHostList[j + 1] = temp;
				}
			}
	}

	/**
	 * The outer map must contain prop, because its inner map is dereferenced directly. A null
	 * inner "value" fails the precondition with an IllegalArgumentException naming the property.
	 */
	private String getValueFromConfigMap(Map<String, Map<String, String>> configOfMPPDB, Object prop) {
		String value = configOfMPPDB.get(prop).get(FIELD_VALUE);
		Preconditions.checkArgument(value != null,
				"MPPDBXmlConfigurer:Get property (" + prop + ") value from configuration error!");
		return value;
	}

	/**
	 * Walks forward around the ring from the current index, counting only devices whose expansion
	 * flag matches the current one, and stops at the number-th match. With four non-expansion
	 * devices, current index 2 and number 2, the walk visits 3 (count 1) and then 0 (count 2),
	 * giving index 0.
	 */
	private DeviceItem getNextDeviceItemByNumber(
			List<DeviceItem> DeviceItemList, DeviceItem CurrentItem, int number) {
		int currentDeviceIndex = CurrentItem.getNodeIndex();
		boolean currentItemIsExpand = CurrentItem.getIsExpand();
		int nextDeviceIndex = currentDeviceIndex;
		int indexOfNumber = 0;
		while (indexOfNumber < number) {
			// The modulo wraps past the end. The loop always ends because the current device
			// itself matches, and that is where it lands when the group is too small.
			nextDeviceIndex = (nextDeviceIndex + 1) % DeviceItemList.size();
			if (DeviceItemList.get(nextDeviceIndex).getIsExpand() == currentItemIsExpand){
				indexOfNumber++;
			}
		}
		
		// Maps the ring index back to the item. Since nodeIndex equals list position, the item at
		// nextDeviceIndex is found.
		for (DeviceItem item : DeviceItemList) {
			if (item.getNodeIndex() == nextDeviceIndex) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the first device whose IP equals deviceIp, or null when none does. Callers check for
	 * null with preconditions.
	 */
	private DeviceItem findDeviceItemByIp(List<DeviceItem> DeviceItemList,
			String deviceIp) {
		for (DeviceItem item : DeviceItemList) {
			if (item.getNodeIp().equals(deviceIp)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * One install node as parsed in prepareFileContent: its hostname-derived serial, its position
	 * after sorting, its IP, its hostname and whether it is an expansion node.
	 */
	private class DeviceItem {
		private String deviceSn;
		private int nodeIndex;
		private String nodeIp;
		private String nodeName;
		private boolean isExpand;

		public String getDeviceSn() {
			return deviceSn;
		}

		public void setDeviceSn(String deviceSn) {
			this.deviceSn = deviceSn;
		}

		public int getNodeIndex() {
			return nodeIndex;
		}

		public void setNodeIndex(int nodeIndex) {
			this.nodeIndex = nodeIndex;
		}

		public String getNodeIp() {
			return nodeIp;
		}

		public void setNodeIp(String nodeIp) {
			this.nodeIp = nodeIp;
		}

		public String getNodeName() {
			return nodeName;
		}

		public void setNodeName(String nodeName) {
			this.nodeName = nodeName;
		}
		
		public boolean getIsExpand(){
			return isExpand;
		}
		
		public void setIsExpand(boolean isExpand){
			this.isExpand = isExpand;
		}
	}

	/**
	 * Exact, case-sensitive match of hostname against the list. A null list, as outside extension
	 * mode, or a null hostname gives false.
	 */
	private boolean isExpandNode(String[] expandNodeList,String hostname){
		if (expandNodeList != null && hostname != null){
			for(int index=0; index<expandNodeList.length;index++){
				if (hostname.equals(expandNodeList[index])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reorders the comma-separated name list in place and returns the same builder. Non-expansion
	 * names keep their order, and the expansion list is appended as configured. For example,
	 * "h1,h2,h3,h4" with expansion ["h4","h2"] becomes "h1,h3,h4,h2".
	 */
	private StringBuilder sortHostlist(StringBuilder nodesNameBuilder,String[] expandHostList) {
		if (nodesNameBuilder != null && expandHostList != null) {
			// get all instances host name
			String[] allHostList=nodesNameBuilder.toString().split(",");
			
			// Clearing the builder before appending is what makes the rebuild replace the old list
			// instead of extending it.
			nodesNameBuilder.delete(0, nodesNameBuilder.length());
			
			boolean expandHostFlag =false;
			for(int counterAll =0;counterAll <allHostList.length;counterAll++){
				expandHostFlag = false;
				for(int counterExpand=0;counterExpand<expandHostList.length;counterExpand++){
					if (expandHostList[counterExpand].equals(allHostList[counterAll])) {
						expandHostFlag = true;
						break;
					}		
				}
				if (!expandHostFlag) {
					nodesNameBuilder.append(allHostList[counterAll]).append(",");
				}	
			}
			// Every expansion hostname is appended, whether or not it appeared in the install
			// list. Only the last one goes without a trailing comma.
			for(int counterExpand=0;counterExpand<expandHostList.length;counterExpand++){
				if (counterExpand != expandHostList.length-1) {
					nodesNameBuilder.append(expandHostList[counterExpand]).append(",");
				} else {
					nodesNameBuilder.append(expandHostList[counterExpand]);
				}
			}	
			
			return nodesNameBuilder;		
		} else {
			return nodesNameBuilder;
		}
		
	}
}
