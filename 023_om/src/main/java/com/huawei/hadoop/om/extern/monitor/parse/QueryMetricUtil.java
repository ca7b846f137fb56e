/*
 * Loads monitoring metric definitions from Excel workbooks found under registered plug-in config
 * directories into one static list, then answers lookups over that list. Directories live in
 * pluginConfigPaths; getXlsxMetricList parses them lazily while the list is empty, and
 * updateMetricList clears and reparses, both under the class lock. parseXlsxToXml searches each
 * directory tree for files named exactly nameFileFilter, createWorkbook picks the binary or OOXML
 * reader, and each data row becomes a MetricSummary whose service, role and default flag come from
 * its show-pages cell. Every field is static, so both singleton instances share the same paths and
 * metrics.
 */
package com.huawei.hadoop.om.extern.monitor.parse;

import com.huawei.hadoop.om.common.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.poi.POIXMLDocument;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The utility class will operate the excel, and return some information of monitor indexes parsed from excel <BR>
 */
public class QueryMetricUtil {
    private static final Logger LOG = LoggerFactory.getLogger(QueryMetricUtil.class);

    /**
     * Shared result of all parses; rows are appended by getBaseConfigData and the list is cleared
     * only by updateMetricList, so the query methods see whatever the last parse left.
     */
    private static List<MetricSummary> metricList = new ArrayList<MetricSummary>();

    private static final String XLSX_SUFFIX = ".xlsx";

    private static final String XLS_SUFFIX = ".xls";

    /**
     * Column indices are zero-based, so METRIC_COLUMN 0 is column A, PERIOD_COLUMN 15 is column P
     * and COLLECT_ROLE_COLUMN 34 is column AI.
     */
    private static final int METRIC_COLUMN = 0;

    private static final int GROUP_COLUMN = 1;

    private static final int SHOW_CONTROL_COLUMN = 2;

    private static final int SHOW_PAGES_COLUMN = 3;

    private static final int PERIOD_COLUMN = 15;

    private static final int CALCULATE_TYPE_COLUMN = 23;

    private static final int COLLECT_SERVICE_COLUMN = 33;

    private static final int COLLECT_ROLE_COLUMN = 34;

    /**
     * The show-pages cell holds comma-separated entries, each either a bare service or a
     * "service/role" pair split on SERVICE_ROLE_DELIMITER.
     */
    private static String SHOW_PAGE_DELIMITER = ",";

    private static String SERVICE_ROLE_DELIMITER = "/";

    private static String DASHBOARD_PAGE = "DashBoard";

    /**
     * Compared with the trimmed show-control cell; a numeric cell holding 1 reads as "1" through
     * getValue, so it matches too.
     */
    private static String DEFAULT_SHOW = "1";

    /**
     * Used as the role when show pages name no role, and appended to the role when one cell mixes
     * bare-service and service/role entries.
     */
    private static String DEFAULT_ROLE = "--";

    /**
     * Directories scanned by parseAllConfigPaths; setPluginConfigPaths replaces the contents in
     * place, so this set object is kept for the life of the class.
     */
    private static Set<String> pluginConfigPaths = new HashSet<String>();

    /**
     * Both instances are stateless wrappers over the static fields, so either one returns the same
     * results.
     */
    private static final QueryMetricUtil QuertMetric_Instance_WithoutParam = new QueryMetricUtil();

    private static final QueryMetricUtil QuertMetric_Instance_WithParam = new QueryMetricUtil(pluginConfigPaths);

    /**
     * Exact file name (not a pattern) that parseXlsxToXml looks for in every subdirectory; it must
     * be set before any parse runs.
     */
    private static String nameFileFilter = "";

    public static String getNameFileFilter() {
        return nameFileFilter;
    }

    public static void setNameFileFilter(String nameFileFilter) {
        QueryMetricUtil.nameFileFilter = nameFileFilter;
    }

    /**
     * Returns the live set, so changes made through it affect the next parse.
     */
    public static Set<String> getPluginConfigPaths() {
        return pluginConfigPaths;
    }

    public static void setPluginConfigPaths(Set<String> pluginConfigPathSet) {
        pluginConfigPaths.clear();
        pluginConfigPaths.addAll(pluginConfigPathSet);
    }

    private QueryMetricUtil() throws RuntimeException {
        super();

    }

    private QueryMetricUtil(Set<String> pluginPaths) throws RuntimeException {
    }

    /**
     * use this instance, if the config path already exist in pluginConfigPaths
     *
     * @return this single instance
     */
    public static QueryMetricUtil getWithParamQueryMatricGroupInstance() {
        return QuertMetric_Instance_WithParam;
    }

    public static QueryMetricUtil getWithoutParamQueryMatricGroupInstance() {
        return QuertMetric_Instance_WithoutParam;
    }

    /**
     * get all the metric list parsed from excel list
     *
     * @return metricList
     */
    public List<MetricSummary> getMetricList() {
        // Returns the shared list without triggering a parse, so it stays empty until
        // getXlsxMetricList or updateMetricList has run.
        return metricList;
    }

    public List<MetricSummary> getXlsxMetricList() {
        // Parsing happens only while the list is empty and is checked under the class lock. If
        // every path fails, the list stays empty and the next call tries again.
        synchronized (QueryMetricUtil.class) {
            if (metricList.isEmpty()) {
                parseAllConfigPaths();
            }
            return metricList;
        }
    }

    /**
     * Keeps only metrics whose isDefault is "true", which convertExcel2MetricSummary sets only
     * when show pages are non-empty and the show-control cell is "1".
     */
    public List<MetricSummary> getDefaultXlsxMetricList() {
        List<MetricSummary> totalMetricList = getXlsxMetricList();
        List<MetricSummary> tmpMetricList = new ArrayList<>();
        for (MetricSummary metric : totalMetricList) {
            if ("true".equals(metric.getIsDefault())) {
                tmpMetricList.add(metric);
            }
        }
        return tmpMetricList;
    }

    /**
     * A missing cell yields "", so absent columns become empty strings instead of nulls in
     * MetricOnExcel.
     */
    private String getValue(Cell xssfCell) {
        if (null == xssfCell) {
            LOG.error("invalid parameter, xssfCell is null.");
            return "";
        }
        // numeric cells are read as whole numbers
        if (xssfCell.getCellType() == 0) {
            // The cast truncates, so 15.0 becomes "15" and 2.7 becomes "2".
            return String.valueOf((int) xssfCell.getNumericCellValue()).trim();
        } else {
            return String.valueOf(xssfCell).trim();
        }
    }

    /**
     * Creates a workbook for either the old binary or the OOXML excel format.
     *
     * @param is
     * @return Workbook
     * @throws IOException, InvalidFormatException
     */
    private Workbook createWorkbook(InputStream is) throws IOException, InvalidFormatException {
        // The header checks read the leading signature bytes and push them back; a FileInputStream
        // has no mark support, so it is wrapped in an 8-byte pushback buffer.
        if (!is.markSupported()) {
            is = new PushbackInputStream(is, 8);
        }
        if (POIFSFileSystem.hasPOIFSHeader(is)) {
            return new HSSFWorkbook(is);
        }
        if (POIXMLDocument.hasOOXMLHeader(is)) {
            OPCPackage pkg = OPCPackage.open(is);
            Workbook wb = new XSSFWorkbook(pkg);
            pkg.close();
            return wb;
        }
        // Caught in parseXlsxFile, which logs it and reports false for that file.
        throw new IllegalArgumentException("The current version of Excel is not supported");
    }

    private boolean parseXlsxFile(File fileXlsx) {
        InputStream input = null;
        try {
            input = new FileInputStream(fileXlsx);
            Workbook wb = createWorkbook(input);
            if (null == wb) {
                LOG.error("Failed to generate Workbook, excel file is {}", fileXlsx.getName());
                return false;
            }
            // Only the first sheet is read; rows go straight into metricList.
            getBaseConfigData(wb.getSheetAt(0));
            LOG.info("metric list's size = {}", metricList.size());
        } catch (IllegalArgumentException e) {
            LOG.error(e.getMessage(), e);
            return false;
        } catch (InvalidFormatException e) {
            LOG.error(e.getMessage(), e);
            return false;
        } catch (IOException ex) {
            LOG.error(ex.getMessage(), ex);
            return false;
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                    // Rows already appended stay in metricList even though this path reports
                    // false.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The first three rows are skipped as headers; getLastRowNum is a zero-based index, so a sheet
     * with data in rows 4 to 10 gives rowCount 9 and the loop visits 3 to 9. Rows never written
     * come back null and are skipped.
     */
    private void getBaseConfigData(Sheet xssfSheet) {
        int rowCount = xssfSheet.getLastRowNum();
        LOG.info("Record number:" + rowCount);
        for (int rowNum = 3; rowNum <= rowCount; rowNum++) {
            Row xssfRow = xssfSheet.getRow(rowNum);
            if (null != xssfRow) {
                MetricSummary metric = new MetricSummary();
                getConfigMetricData(xssfRow, metric);
                // Rows that MetricSummary reports invalid are logged and dropped instead of added.
                if (!metric.isInvalidMetric()) {
                    metricList.add(metric);
                } else {
                    LOG.warn("metric is invalid, metric={}.", metric.toString());
                }
            }
        }
    }

    /**
     * Reads the eight fixed columns through getValue, so short rows leave the trailing fields
     * empty.
     */
    private void getConfigMetricData(Row xssfRow, MetricSummary metric) {
        MetricOnExcel metricExc = new MetricOnExcel();
        metricExc.setMetricName(getValue(xssfRow.getCell(METRIC_COLUMN)));
        metricExc.setGroup(getValue(xssfRow.getCell(GROUP_COLUMN)));
        metricExc.setShowControl(getValue(xssfRow.getCell(SHOW_CONTROL_COLUMN)));
        metricExc.setShowPages(getValue(xssfRow.getCell(SHOW_PAGES_COLUMN)));
        metricExc.setPeriod(getValue(xssfRow.getCell(PERIOD_COLUMN)));
        metricExc.setCalculateType(getValue(xssfRow.getCell(CALCULATE_TYPE_COLUMN)));
        metricExc.setCollectService(getValue(xssfRow.getCell(COLLECT_SERVICE_COLUMN)));
        metricExc.setCollectRole(getValue(xssfRow.getCell(COLLECT_ROLE_COLUMN)));
        convertExcel2MetricSummary(metricExc, metric);
    }

    /**
     * Examples: show pages "HDFS/NameNode" give service "HDFS", role "NameNode" and an empty
     * showOnRole; "DashBoard" alone leaves service empty, so it falls back to the collect-service
     * column and role becomes "--"; empty show pages always give isDefault "false".
     */
    private void convertExcel2MetricSummary(MetricOnExcel fromExMetric, MetricSummary toSuMetric) {
        toSuMetric.setMetric(fromExMetric.getMetricName());
        toSuMetric.setGroup(fromExMetric.getGroup());
        toSuMetric.setPeriod(fromExMetric.getPeriod());
        toSuMetric.setCalculateType(fromExMetric.getCalculateType());
        toSuMetric.setCollectRole(fromExMetric.getCollectRole());
        StringBuilder role = new StringBuilder();
        StringBuilder service = new StringBuilder();
        StringBuilder showOnRole = new StringBuilder();
        String isDefault = new String();
        String showPages = fromExMetric.getShowPages().trim();
        if (showPages.isEmpty()) {
            isDefault = "false";
        } else {
            getServiceAndRoleUponShowPages(showPages, service, role, showOnRole);
            if (DEFAULT_SHOW.equals(fromExMetric.getShowControl().trim())) {
                isDefault = "true";
            } else {
                isDefault = "false";
            }
        }
        // No service came from the show pages, so the collect-service column is used.
        if (0 == service.length()) {
            toSuMetric.setService(fromExMetric.getCollectService());
        } else {
            toSuMetric.setService(service.toString());
        }
        if (0 == role.length()) {
            role.append(DEFAULT_ROLE);
        }
        toSuMetric.setIsDefault(isDefault);
        toSuMetric.setRole(role.toString());
        toSuMetric.setShowOnRole(showOnRole.toString());
    }

    /**
     * String.split drops trailing empty entries, so "HDFS," yields one entry while ",HDFS" yields
     * an empty first entry that is warned about and skipped. Entries are not trimmed before the
     * checks, so one made only of spaces counts as a bare service that appends nothing.
     */
    private void getServiceAndRoleUponShowPages(String showPages, StringBuilder service,
            StringBuilder role, StringBuilder showOnRole) {
        String[] showPageArray = showPages.split(SHOW_PAGE_DELIMITER);
        boolean isShowService = false;
        boolean isShowRole = false;
        for (int i = 0; i < showPageArray.length; i++) {
            if (showPageArray[i].isEmpty()) {
                LOG.warn("The showPages of excel fill err, please check comma!");
                continue;
            } else if (DASHBOARD_PAGE.equalsIgnoreCase(showPageArray[i])) {
                continue;
            } else if (showPageArray[i].contains(SERVICE_ROLE_DELIMITER)) {
                String[] serviceAndRole = showPageArray[i].trim().split(SERVICE_ROLE_DELIMITER);
                // "a/b/c" gives three parts and "a/" gives one after split drops the trailing
                // empty part; both are skipped.
                if (2 != serviceAndRole.length) {
                    LOG.warn("The showPages of excel fill err, please check role!");
                    continue;
                }
                service.append(serviceAndRole[0].trim());
                role.append(serviceAndRole[1].trim());
                isShowRole = true;
            } else {
                service.append(showPageArray[i].trim());
                isShowService = true;
            }
        }
        // Example: "Yarn,Yarn/ResourceManager" sets both flags, so role becomes
        // "ResourceManager--" and showOnRole gets the same value.
        if (isShowRole && isShowService) {
            role.append(DEFAULT_ROLE);
            showOnRole.append(role.toString());
        }
    }
    /**
     * Lists only direct children whose names end in .xlsx or .xls; an unreadable or non-directory
     * path makes listFiles return null, and an empty list comes back.
     */
    private List<File> listXlsxFile(String xlsxPath) {
        final List<File> fileList = new ArrayList<File>();
        File dir = new File(xlsxPath);
        File[] fileArray = dir.listFiles();
        if (null == fileArray) {
            LOG.error("The path is error. Path = " + FileUtil.getCanonicalPath(dir));
            return fileList;
        }
        for (int index = 0; index < fileArray.length; index++) {
            if (fileArray[index].isFile()) {
                if (fileArray[index].getName().endsWith(XLSX_SUFFIX)
                        || fileArray[index].getName().endsWith(XLS_SUFFIX)) {
                    fileList.add(fileArray[index]);
                }
            }
        }
        if (fileList.isEmpty()) {
            LOG.error("The path hasn't " + XLSX_SUFFIX + " file. Path = " + FileUtil.getCanonicalPath(dir));
            return fileList;
        }
        return fileList;
    }

    /**
     * parse the excel files named by nameFileFilter under the directory and its subdirectories
     * 
     * @param xlsxPath
     *            directory that has excel
     * @return whether at least one excel file was parsed
     */
    public boolean parseXlsxToXml(String xlsxPath) {
        // The search recurses into every subdirectory, and each file named nameFileFilter is
        // parsed even after another fails; matches in several subdirectories all append to
        // metricList.
        boolean isExistXlsx = false;
        if (isEmptyUtil(xlsxPath)) {
            LOG.error("The param is error. xlsxPath = {}", xlsxPath);
            return false;
        }
        LOG.debug("xlsxPath={}.", xlsxPath);
        File xlsxPathFile = new File(xlsxPath);
        if (!xlsxPathFile.isDirectory()) {
            LOG.error("{} is not directory", xlsxPath);
            return false;
        }
        Collection<File> fileList = FileUtils.listFiles(new File(xlsxPath),
            FileFilterUtils.nameFileFilter((nameFileFilter)), TrueFileFilter.INSTANCE);
        for (File file : fileList) {
            boolean ret = parseXlsxFile(file);
            if (!ret) {
                LOG.error("parse xlsx file failed, file={}.", file.getName());
            }
            // Stays true once any file parses, so the result means at least one success.
            isExistXlsx |= ret;
        }
        return isExistXlsx;
    }

    /**
     * return MetricGroup according period and role, the group is query chart Multi-Condition Joint Retrieval
     * 
     * @param period
     *            Monitorcycle
     * @param role
     *            role
     * @return metric group (group, List<metricName>)
     */
    public List<MetricGroup> getMetricGroupFromPeriodAndRole(String period, String role) {
        // Groups keep first-appearance order: metrics m1 in g1, m2 in g2, m3 in g1 give [g1: m1,
        // m3] and [g2: m2]. Role is matched against the derived role, which may carry the "--"
        // suffix, and metricList is read as it stands without parsing.
        List<MetricGroup> groupList = new ArrayList<MetricGroup>();
        if (isEmptyUtil(period, role)) {
            LOG.error("The param is error. period = {}, role = {}", period, role);
            return groupList;
        }
        for (MetricSummary metric : metricList) {
            if (metric.getRole().equals(role) && metric.getPeriod().equals(period)) {
                boolean isExist = false;
                for (MetricGroup mgrp : groupList) {
                    if (metric.getGroup().equals(mgrp.getChartID())) {
                        // When group is exist, add metric at the group
                        mgrp.getSeriesID().add(metric.getMetric());
                        isExist = true;
                    }
                }
                if (!isExist) {
                    // When group is not exist, create new group
                    List<String> seriesID = new ArrayList<String>();
                    MetricGroup group = new MetricGroup();
                    group.setChartID(metric.getGroup());
                    seriesID.add(metric.getMetric());
                    group.setSeriesID(seriesID);
                    groupList.add(group);
                }
            }
        }
        return groupList;
    }

    /**
     * return the metrics that under the group
     * 
     * @param group
     * @return the list of metrics that under the group
     */
    public List<String> getMetricFromGroup(String group) {
        // Matches the group exactly and returns metric names in list order, duplicates included.
        List<String> mtcList = new ArrayList<String>();
        if (isEmptyUtil(group)) {
            LOG.error("The param is error. group = {}", group);
            return mtcList;
        }
        for (MetricSummary metric : metricList) {
            if (metric.getGroup().equals(group)) {
                mtcList.add(metric.getMetric());
            }
        }
        return mtcList;
    }

    /**
     * Matches the collect-role column, not the derived role, and returns the service of the first
     * match or "" if none.
     */
    public String getServiceByRole(String role) {
        if (isEmptyUtil(role)) {
            LOG.error("The param is error. role = {}", role);
            return "";
        }
        for (MetricSummary metric : metricList) {
            if (metric.getCollectRole().equals(role)) {
                return metric.getService();
            }
        }
        return "";
    }

    /**
     * True when any argument is null or ""; whitespace counts as non-empty, and a call with no
     * arguments returns false.
     */
    public static boolean isEmptyUtil(String... param) {
        for (int i = 0; i < param.length; i++) {
            if (null == param[i] || "".equals(param[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers collect roles from every metric except those whose service is exactly "Host"; the
     * set removes duplicates.
     */
    public Set<String> getRole() {
        Set<String> roleSet = new HashSet<String>();
        for (MetricSummary metric : metricList) {
            if (metric.getService().equals("Host")) {
                continue;
            }
            roleSet.add(metric.getCollectRole());
        }
        return roleSet;
    }

    /**
     * Returns false for a path already present; a new path is parsed only by updateMetricList or a
     * lazy parse on an empty list.
     */
    public boolean addPluginConfigPath(String pluginConfigPath) {
        if (isEmptyUtil(pluginConfigPath)) {
            LOG.error("The pluginConfigPath is error");
            return false;
        }
        return pluginConfigPaths.add(pluginConfigPath);
    }

    /**
     * Metrics already loaded from this path stay in metricList until updateMetricList reparses.
     */
    public boolean rmvPluginConfigPath(String pluginConfigPath) {
        if (isEmptyUtil(pluginConfigPath)) {
            LOG.error("The pluginConfigPath is error");
            return false;
        }
        return pluginConfigPaths.remove(pluginConfigPath);
    }

    /**
     * The class lock is what excludes getXlsxMetricList; clearing first means the reparse holds
     * only metrics from the current paths.
     */
    public synchronized void updateMetricList() {
        synchronized (QueryMetricUtil.class) {
            metricList.clear();
            parseAllConfigPaths();
        }
    }

    /**
     * Parses every non-empty plug-in config path into metricList. Callers hold the class lock.
     */
    private void parseAllConfigPaths() {
        // Stays false when the set is empty or every path fails, which leads to the error below.
        boolean isParseSuccess = false;
        for (String tmpConfigPath : pluginConfigPaths) {
            if (isEmptyUtil(tmpConfigPath)) {
                LOG.warn("The tmpConfigPath is empty.");
                continue;
            }
            isParseSuccess |= parseXlsxToXml(tmpConfigPath);
        }
        if (!isParseSuccess) {
            LOG.error("load Metric failed, all the path have no excel. {}", pluginConfigPaths);
        }
    }

}
