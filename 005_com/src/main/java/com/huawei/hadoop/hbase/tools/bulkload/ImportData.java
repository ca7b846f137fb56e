/*
 * Runs a MapReduce job that turns delimited text files into HFiles for a bulk load into one HBase
 * table. The columns, qualifiers, rowkey and bad-line rules come from an XML file. run parses
 * generic options and stores the table name in static state. It then normalizes the configuration,
 * checks any user jars, validates the XML into the static document, may build a proto jar, and
 * calls createSubmittableJob. On success it deletes the XML copy at import.xml.hdfs.path. The
 * nested Parser re-reads that copy and turns each /configuration/import element into a
 * RegulationDomain and a per-id qualifier list.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.common.expression.AssembleHandler;
import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.nutz.el.El;
import org.xml.sax.SAXException;

/**
 * Runs as a Hadoop Tool through ToolRunner. The static fields document, hasProto and tableName are
 * shared by the static helpers, so they only hold meaningful values after run has set them in
 * order: table name first, then the XML, then the proto flag.
 */
public class ImportData extends Configured implements Tool {
    /**
     * Logger instance.
     */
    private static final Log LOG = LogFactory.getLog(ImportData.class);

    /**
     * Tool name.
     */
    public static final String NAME = "importdata";

    /**
     * Parameters number,xmlFilePath tableName inputDirPath.
     */
    static final int PARAM_NUM = 3;
    /**
     * Import xsd file name.
     */
    static final String XSD = "import.xsd";

    /**
     * Badlines variable.
     */
    static final String BADLINES = "badlinesFile";

    /**
     * Textfile.
     */
    static final String TEXTFILE = "textfile";

    /**
     * Rcfile.
     */
    static final String RCFILE = "rcfile";

    /**
     * "0x".
     */
    static final String HEX_PRE = "0x";

    /**
     * 16.
     */
    static final int HEX = 16;

    /**
     * Specify which input format to use, such as "textfile" or "rcfile".
     */
    static final String INPUT_FORMAT_KEY = "import.input.format";

    /**
     * Whether to skip lines that cannot be read by bulk load.
     */
    static final String SKIP_LINES_CONF_KEY = "import.skip.bad.lines";

    /**
     * Output path where bad lines are written.
     */
    static final String BAD_LINES_OUTPUT_KEY = "import.bad.lines.output";

    /**
     * The input column sep.
     */
    static final String SEPARATOR_CONF_KEY = "import.separator";

    /**
     * Output path where task generates hfiles.
     */
    static final String HFILE_OUTPUT_CONF_KEY = "import.hfile.output";

    /**
     * Jar path where user defined rowkey implementation exist.
     */
    static final String ROWKEY_JAR_KEY = "import.rowkey.jar";

    /**
     * Class path where user defined rowkey implementation exist.
     */
    static final String ROWKEY_CLASS_KEY = "import.rowkey.class";

    /**
     * Jar path where user defined composite-column implementation exist.
     */
    static final String COMPOSITE_COLUMN_JAR_KEY = "import.composite.column.jar";

    /**
     * Class path where user defined composite-column implementation exist.
     */
    static final String COMPOSITE_COLUMN_CLASS_KEY = "import.composite.column.class";

    /**
     * User specified mapper.
     */
    static final String MAPPER_CONF_KEY = "import.mapper.class";

    /**
     * The configuration of bad file buffer's size.
     */
    static final String BADLINE_BUFFER_SIZE_CONF = "import.bad.lines.buffersize";

    /**
     * The configuration of composite columns.
     */
    static final String COMPOSITE_COLUMN_KEY = "import.composite.column";

    /**
     * The configuration of the imported table names.
     */
    static final String IMPORT_TABLES_KEY = "import.tables.name";

    /**
     * The configuration about user defined rowkey.
     */
    static final String USER_DEFINED_ROWKEY = "user.defined.rowkey";

    /**
     * The configuration about user defined composite column.
     */
    static final String USER_DEFINED_COMPOSITE_COLUMN = "user.defined.composite.column";

    /**
     * Buffer size.
     */
    static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * Local file URI prefix.
     */
    public static final String FILEPEX = "file://";

    /**
     * Default separator.
     */
    static final String DEFAULT_SEPARATOR = "\t";

    /**
     * Declare xml's document.
     */
    private static Document document = null;

    /**
     * Whether a proto jar is used for composite columns.
     */
    private static boolean hasProto = false;

    /**
     * Table name.
     */
    private static String tableName;

    /**
     * A class to help parsing the configuration.
     */
    static class Parser {
        /**
         * Loaded once by the constructor and read by both getRegulations and getQualifiers, so one
         * Parser reads the XML once for both views.
         */
        private final Document document;

        /**
         * Read the import XML from the file system path given in conf.
         *
         * @param conf
         *            conf of configuration.
         */
        Parser(Configuration conf) {
            // FileSystem.newInstance gives an uncached instance, so closing it in
            // try-with-resources does not close a FileSystem shared through the cache. The XML
            // location comes from import.xml.hdfs.path, qualified against that file system.
            try (FileSystem fs = FileSystem.newInstance(conf);
                    InputStream input = fs.open(fs.makeQualified(new Path(conf.get("import.xml.hdfs.path")))); ) {
                SAXReader reader = new SAXReader();
                // Turning off external general and parameter entities stops the reader from
                // resolving entities defined outside the XML. Either setFeature call may throw the
                // SAXException handled below.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                document = reader.read(input);
            } catch (IOException | DocumentException e) {
                // Every read or parse failure becomes an unchecked BulkloadRuntimeException, so
                // the constructor declares no checked exceptions and a bad file stops
                // construction.
                throw new BulkloadRuntimeException("Fail to read XML file.", ContentUtil.fixExceptionToIOE(e));
            } catch (SAXException e) {
                throw new BulkloadRuntimeException("Fail to read XML file.", e);
            }
        }

        /**
         * Builds one RegulationDomain per import element, in document order; no import elements
         * gives an empty array. When isUserDefinedRowkey is true, setRowkey is skipped and the
         * rowkey fields stay unset. When isUserDefinedComposite is true, composite handlers are
         * not created.
         */
        protected RegulationDomain[] getRegulations(boolean isUserDefinedRowkey, boolean isUserDefinedComposite) {
            List<Element> roots = (List) document.selectNodes("/configuration/import");
            List<RegulationDomain> regulationList = new ArrayList<>(10);

            List<String> allColumn = null;
            List<String> allIndex = null;
            List<String> allType = null;
            for (int i = 0; i < roots.size(); i++) {
                Element root = roots.get(i);
                RegulationDomain regulationDomain = new RegulationDomain();

                // The three lists are read from the same columns/column elements and looked up by
                // the same position: allColumn.indexOf(name) picks the matching entry in allIndex
                // and allType. They are reassigned for every import element, so no values carry
                // over between imports.
                allColumn = XMLUtil.getValues(root, "columns/column");
                allIndex = XMLUtil.getAttributes(root, "columns/column", "index");
                allType = XMLUtil.getAttributes(root, "columns/column", "type");

                String id = root.attributeValue("id");
                regulationDomain.setId(id);

                // column_num is required here. When the attribute is absent, dom4j returns null
                // and trim throws NullPointerException; a non-numeric value throws
                // NumberFormatException.
                int columnsNum = Integer.valueOf(root.attributeValue("column_num").trim());
                regulationDomain.setColumnsNum(columnsNum);

                // One AssembleHandler per import element, shared by the bad-lines and rowkey
                // assembly of that element.
                AssembleHandler assembleHandler = new AssembleHandler();
                setNormal(root, allColumn, allIndex, allType, regulationDomain);
                setComposite(root, allColumn, allIndex, regulationDomain, isUserDefinedComposite);
                setBadlines(root, allColumn, allIndex, allType, regulationDomain, assembleHandler, i);

                if (!isUserDefinedRowkey) {
                    setRowkey(root, allColumn, allIndex, allType, regulationDomain, assembleHandler, i);
                }

                regulationList.add(regulationDomain);
            }
            //noinspection ToArrayCallWithZeroLengthArrayArgument
            return regulationList.toArray(new RegulationDomain[regulationList.size()]);
        }

        /**
         * Produces two parallel arrays, one entry per normal qualifier in document order: the
         * 0-based input field position and its ColumnTypeEnum. If a qualifier names a column not
         * declared under columns, indexOf returns -1 and get throws IndexOutOfBoundsException.
         */
        private void setNormal(Element root, List<String> allColumn, List<String> allIndex, List<String> allType,
                               RegulationDomain regulationDomain) {
            List<Element> column = XMLUtil.getElements(root, "qualifiers/normal");
            List<Integer> columnIndex = new ArrayList<>(200);
            List<ColumnTypeEnum> columnType = new ArrayList<>(200);

            for (Element colNode : column) {

                List<String> columnNameList = XMLUtil.getAttributes(colNode, "qualifier", "column");
                for (String name : columnNameList) {
                    String indexStr = allIndex.get(allColumn.indexOf(name));
                    int indexInt = Integer.valueOf(indexStr);
                    // XML indexes are 1-based while fields are addressed from 0, so a column
                    // declared with index="3" is stored as 2.
                    columnIndex.add(indexInt - 1);

                    String type = allType.get(allColumn.indexOf(name));
                    // The type text is upper-cased with the English locale, and the result must
                    // exactly match a ColumnTypeEnum constant name, or valueOf throws
                    // IllegalArgumentException.
                    ColumnTypeEnum typeEnum = ColumnTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH));
                    columnType.add(typeEnum);
                }
            }

            //noinspection ToArrayCallWithZeroLengthArrayArgument
            regulationDomain.setColumnIndex(columnIndex.toArray(new Integer[columnIndex.size()]));
            //noinspection ToArrayCallWithZeroLengthArrayArgument
            regulationDomain.setColumnType(columnType.toArray(new ColumnTypeEnum[columnType.size()]));
        }

        /**
         * For each composite element, stores the 0-based positions of its source columns, so
         * compositeIndex[i] lists the fields for the i-th composite. Handlers are added only when
         * the composite is not user-defined. In that case there is one handler per index array, in
         * the same order; otherwise the handler array is empty.
         */
        private void setComposite(Element root, List<String> allColumn, List<String> allIndex,
                                  RegulationDomain regulationDomain, boolean isUserDefinedComposite) {
            List<Element> composites = XMLUtil.getElements(root, "qualifiers/composite");
            List<Integer[]> compositeIndex = new ArrayList<>(200);
            List<CompositeHandlerInterface> compositeHandler = new ArrayList<>(200);

            try {
                for (Element composite : composites) {
                    List<Integer> compositeColumnIndex = new ArrayList<>(200);
                    List<String> columnName = XMLUtil.getValues(composite, "columns/column");

                    for (String name : columnName) {
                        String indexStr = allIndex.get(allColumn.indexOf(name));
                        int indexInt = Integer.valueOf(indexStr);
                        // Same 1-based to 0-based shift as in setNormal: a source column with
                        // index="5" becomes position 4.
                        compositeColumnIndex.add(indexInt - 1);
                    }

                    compositeIndex.add(compositeColumnIndex.toArray(new Integer[compositeColumnIndex.size()]));

                    if (!isUserDefinedComposite) {
                        // Only the first qualifier element of a composite is read. Its class
                        // attribute must name a class with an accessible no-argument constructor.
                        // A class that does not implement CompositeHandlerInterface fails with a
                        // ClassCastException, which none of the catch blocks handle.
                        Element qual = XMLUtil.getElements(composite, "qualifier").get(0);
                        String compositeClassName = qual.attributeValue("class");
                        CompositeHandlerInterface handler = (CompositeHandlerInterface) Class.forName(compositeClassName).newInstance();
                        compositeHandler.add(handler);
                    }
                }
            } catch (InstantiationException e) {
                throw new BulkloadRuntimeException("Fail to get handler for composite columns.", e);
            } catch (IllegalAccessException e) {
                throw new BulkloadRuntimeException("Fail to get handler for composite columns.", e);
            } catch (ClassNotFoundException e) {
                throw new BulkloadRuntimeException("Fail to get handler for composite columns.", e);
            }

            regulationDomain.setCompositeColumnIndex(compositeIndex.toArray(new Integer[compositeIndex.size()][]));
            regulationDomain
                    .setCompositeColumnHandler(compositeHandler.toArray(new CompositeHandlerInterface[compositeHandler.size()]));
        }

        /**
         * Bad-line rules are optional. hasBadlines is reset to false first, so a domain without a
         * badlines element is marked as having none. When the expression exists, assemble rewrites
         * it and fills the types, indexs and replacers lists passed in. A null result counts as
         * failure.
         */
        private void setBadlines(Element root, List<String> allColumn, List<String> allIndex, List<String> allType,
                                 RegulationDomain regulationDomain, AssembleHandler assembleHandler, int index) {
            String badlines = XMLUtil.getSingleValue(root, "badlines");
            LOG.info("Badlines is : " + badlines);

            regulationDomain.setHasBadlines(false);

            if (!ContentUtil.isEmptyOrNullString(badlines)) {
                List<Integer> indexs = new ArrayList<>(200);
                List<String> replacers = new ArrayList<>(200);
                List<String> types = new ArrayList<>(200);
                List<ColumnTypeEnum> columnType = new ArrayList<>(200);

                // Reassigns badlines to the rewritten expression, so the El below parses the
                // assembled form, not the raw XML text.
                badlines = assembleHandler.assemble(badlines, allColumn, allType, allIndex, types, indexs, replacers);
                if (badlines == null) {
                    throw new BadlinesException("Badlines expression evaluation failed.");
                }
                LOG.info("Badlines expression is : " + badlines);

                // Converts the type names collected by assemble the same way setNormal does,
                // keeping their order so they line up with the collected indexes.
                for (String type : types) {
                    ColumnTypeEnum typeEnum = ColumnTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH));
                    columnType.add(typeEnum);
                }

                regulationDomain.setHasBadlines(true);
                // The assembled expression is parsed once here into an El object stored on the
                // domain.
                regulationDomain.setBadlines(new El(badlines));
                //noinspection ToArrayCallWithZeroLengthArrayArgument
                regulationDomain.setBadlinesIndex(indexs.toArray(new Integer[indexs.size()]));
                //noinspection ToArrayCallWithZeroLengthArrayArgument
                regulationDomain.setBadlinesReplacer(replacers.toArray(new String[replacers.size()]));
                //noinspection ToArrayCallWithZeroLengthArrayArgument
                regulationDomain.setBadlinesType(columnType.toArray(new ColumnTypeEnum[columnType.size()]));
            }
        }

        /**
         * Unlike bad lines, a rowkey expression is mandatory whenever this method runs: null or
         * empty text throws. The flow otherwise matches setBadlines: assemble, convert types, then
         * store indexes, replacers, types and the parsed El.
         */
        private void setRowkey(Element root, List<String> allColumn, List<String> allIndex, List<String> allType,
                               RegulationDomain regulationDomain, AssembleHandler assembleHandler, int index) {
            String rowkey = XMLUtil.getSingleValue(root, "rowkey");

            if (ContentUtil.isEmptyOrNullString(rowkey)) {
                throw new BulkloadRuntimeException("No rowkey expression here.");
            }

            LOG.info("Rowkey is : " + rowkey);

            List<Integer> indexs = new ArrayList<>(200);
            List<String> replacers = new ArrayList<>(200);
            List<String> types = new ArrayList<>(200);
            List<ColumnTypeEnum> columnType = new ArrayList<>(200);

            // rowkey is replaced by the assembled expression, and a null result from assemble
            // aborts with an exception instead of storing an unusable rule.
            rowkey = assembleHandler.assemble(rowkey, allColumn, allType, allIndex, types, indexs, replacers);
            if (rowkey == null) {
                throw new BulkloadRuntimeException("Rowkey expression evaluation failed.");
            }
            LOG.info("Rowkey expression is : " + rowkey);

            for (String type : types) {
                ColumnTypeEnum typeEnum = ColumnTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH));
                columnType.add(typeEnum);
            }

            //noinspection ToArrayCallWithZeroLengthArrayArgument
            regulationDomain.setRowkeyIndex(indexs.toArray(new Integer[indexs.size()]));
            //noinspection ToArrayCallWithZeroLengthArrayArgument
            regulationDomain.setRowkeyReplacer(replacers.toArray(new String[replacers.size()]));
            //noinspection ToArrayCallWithZeroLengthArrayArgument
            regulationDomain.setRowkeyType(columnType.toArray(new ColumnTypeEnum[columnType.size()]));
            // Parsed after the index, replacer and type arrays are stored, so the domain holds all
            // rowkey parts once this method returns.
            regulationDomain.setRowkey(new El(rowkey));
        }

        /**
         * Fills the caller's map with, for each import id, a list of {family, qualifier} byte
         * pairs. Normal qualifiers come first in document order, then one pair per composite
         * element. Map.put means a repeated id replaces the list from the earlier element.
         */
        protected void getQualifiers(Map<String, List<byte[][]>> qualifierMap) {
            List<Element> root = (List) document.selectNodes("/configuration/import");
            for (Element node : root) {
                String id = node.attributeValue("id");
                List<byte[][]> qualifierList = new ArrayList<>(200);

                String family = null;
                List<Element> column = XMLUtil.getElements(node, "qualifiers/normal");
                for (Element colNode : column) {
                    List<String> rowkeys = new ArrayList<>(50);
                    // family is taken from each normal group in turn, so every qualifier is paired
                    // with the family of its own group.
                    family = colNode.attributeValue("family");
                    List<String> qualifiers = new ArrayList<>(200);
                    List<Element> normalNode = XMLUtil.getElements(colNode, "qualifier");
                    for (Element columnInfo : normalNode) {
                        String columnName = columnInfo.attributeValue("column");
                        // filter rowkey from qualifiers
                        if (rowkeys.contains(columnName)) {
                            continue;
                        }
                        // The qualifier's text content is the HBase qualifier name; its column
                        // attribute only links it to an input column.
                        String qualifierName = columnInfo.getStringValue();
                        qualifiers.add(qualifierName);
                    }
                    for (String qualifier : qualifiers) {
                        String[] qualStr = {family, qualifier};
                        // Bytes.toByteArrays turns each string into its own byte array. For family
                        // "f" and qualifier "name" this gives a two-element array: the bytes of
                        // "f", then the bytes of "name".
                        byte[][] qualByte = Bytes.toByteArrays(qualStr);
                        qualifierList.add(qualByte);
                    }
                }
                List<Element> compositeCol = XMLUtil.getElements(node, "qualifiers/composite");
                for (Element colNode : compositeCol) {
                    family = colNode.attributeValue("family");
                    // A composite contributes exactly one qualifier: the text of its single
                    // qualifier child, paired with the composite's family attribute.
                    String qualifier = XMLUtil.getSingleValue(colNode, "qualifier");
                    String[] qualStr = {family, qualifier};
                    byte[][] qualByte = Bytes.toByteArrays(qualStr);
                    qualifierList.add(qualByte);
                }
                qualifierMap.put(id, qualifierList);
            }
        }
    }

    /**
     * Expects args as xml file, table name, then one or more input paths, and relies on tableName
     * and hasProto having been set already. The mapper is the class named by import.mapper.class,
     * or ImportDataMapper by default. A name that cannot be loaded throws ClassNotFoundException.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException, ClassNotFoundException {
        String mapperClassName = conf.get(MAPPER_CONF_KEY);
        Class mapperClass = mapperClassName != null ? Class.forName(mapperClassName) : ImportDataMapper.class;

        // Set third-party jars to map reduce configuration.
        setThirdJars(conf);

        // The job name joins the tool name and table, e.g. table "t1" gives "importdata_t1".
        Job job = Job.getInstance(conf, NAME + "_" + tableName);
        job.setJarByClass(mapperClass);

        // read input directories recursively
        FileInputFormat.setInputDirRecursive(job, true);

        int argsLenth = args.length;
        // With more than three arguments, every argument from index 2 on becomes an input path.
        // For example, {x.xml, t1, /in/a, /in/b} gives the two paths /in/a and /in/b.
        if (argsLenth > PARAM_NUM) {//if has multi path input
            List<Path> pathList = new ArrayList<>();
            for (int i = 2; i < argsLenth; i++) {
                LOG.info("add multi path:" + args[i]);
                pathList.add(new Path(args[i]));
            }
            Path[] inputDirs = pathList.toArray(new Path[pathList.size()]);
            LOG.info("inputDirs count:" + inputDirs.length);
            FileInputFormat.setInputPaths(job, inputDirs);
        } else {
            // With exactly three arguments, the single input path is args[2]. run has already
            // rejected fewer than three.
            Path inputDir = new Path(args[2]);
            FileInputFormat.setInputPaths(job, inputDir);
        }
        // TextInputFormat feeds each line of the input files to the mapper as one value.
        job.setInputFormatClass(TextInputFormat.class);

        job.setMapperClass(mapperClass);
        // run's checkConf makes sure this key is set before the job is built; it becomes the
        // directory the job writes HFiles into.
        String hfileOutPath = conf.get(HFILE_OUTPUT_CONF_KEY);

        job.setReducerClass(ImportSortReducer.class);
        Path outputDir = new Path(hfileOutPath);
        FileOutputFormat.setOutputPath(job, outputDir);
        // Both map output key and value are ImmutableBytesWritable, which must match what the
        // mapper emits and ImportSortReducer consumes.
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(ImmutableBytesWritable.class);
        // The connection is only needed to read the table and its region boundaries.
        // configureIncrementalLoad uses them to set the partitioner, reducer count and HFile
        // output format, so the produced files line up with the current regions. The connection is
        // closed in finally, and a close failure is only logged.
        Connection table = null;
        try {
            table = ConnectionFactory.createConnection(conf);
            try (Table hTable = table.getTable(TableName.valueOf(tableName));
                    RegionLocator locator = table.getRegionLocator(TableName.valueOf(tableName))) {
                HFileOutputFormat2.configureIncrementalLoad(job, hTable, locator);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (null != table) {
                try {
                    table.close();
                } catch (IOException e) {
                    LOG.error("Failed to close HTable. name="
                            + ContentUtil.replaceBlank(tableName));
                }
            }
        }
        // The first call ships the HBase and job class jars with the job; the second also adds the
        // jar that contains ImportData to the same configuration.
        TableMapReduceUtil.addDependencyJars(job);
        TableMapReduceUtil.addDependencyJars(job.getConfiguration(), ImportData.class);
        return job;
    }

    /**
     * Line feed string.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Writes to standard error. The ERROR line is printed only for a non-null, non-empty message,
     * after ContentUtil.replaceBlank is applied to it; the usage text is always printed.
     */
    public static void usage(String errorMsg) {
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR: " + ContentUtil.replaceBlank(errorMsg));
        }
        // The text is built from the configuration key constants, so renaming a key updates the
        // help text as well.
        String usage = "Usage: -D" + HFILE_OUTPUT_CONF_KEY + "=\"/path/for/output\" <xmlfile> <tablename> <inputdir>"
                + SEPARATOR
                + SEPARATOR
                + "Imports the given input directory of data into the specified table."
                + SEPARATOR
                + SEPARATOR
                + "The columns definition of the data must be specified by XML."
                + SEPARATOR
                + "You can define the rowkey's rule by XML or write your own implement class,pass the option:"
                + SEPARATOR
                + "-D"
                + ROWKEY_JAR_KEY
                + "=\"/path/jar\""
                + " and -D"
                + ROWKEY_CLASS_KEY
                + "=\"classname\""
                + SEPARATOR
                + "You can combine the specified columns by XML or write your own implement class,pass the option:"
                + SEPARATOR
                + "-D"
                + COMPOSITE_COLUMN_JAR_KEY
                + "=\"/path/jar\""
                + " and -D"
                + COMPOSITE_COLUMN_CLASS_KEY
                + "=\"classname\""
                + SEPARATOR
                + SEPARATOR
                + "Other options that may be specified with -D include:"
                + SEPARATOR
                + "  -D" + SKIP_LINES_CONF_KEY + "=false - fail if encountering an invalid line"
                + SEPARATOR
                + "  -D"
                + BAD_LINES_OUTPUT_KEY
                + "=\"/path/badlines/output\" - copy the invalid line to output"
                + SEPARATOR
                + "  '-D"
                + SEPARATOR_CONF_KEY
                + "=|' - eg separate on pipes instead of tabs"
                + SEPARATOR
                + "  -D" + MAPPER_CONF_KEY + "=my.Mapper - A user-defined Mapper to use instead of ImportDataMapper"
                + SEPARATOR + "For performance consider the following options:" + SEPARATOR + "  -Dmapred.map.tasks.speculative.execution=false"
                + SEPARATOR + "  -Dmapred.reduce.tasks.speculative.execution=false";
        System.err.println(usage);
    }

    /**
     * Check the user specified rowkey class and composite-column class.
     *
     * @param conf The configuration.
     * @return 0 if success else -1.
     */
    private static int checkUserJar(Configuration conf) {
        // A user jar is checked only when both its jar key and class key are set; with just one of
        // them set, nothing is checked and no flag is set. The jar path must end in ".jar" and
        // exist on the local disk, because java.io.File is used. On success, user.defined.rowkey
        // or user.defined.composite.column is set to true, and run reads the composite flag.
        String rowKeyJar = conf.get(ROWKEY_JAR_KEY);
        if ((null != rowKeyJar) && (null != conf.get(ROWKEY_CLASS_KEY))) {
            if (!rowKeyJar.endsWith(".jar")) {
                usage("User defined " + rowKeyJar + " is not jar file.");
                return -1;
            }
            File userDefinedJar = new File(rowKeyJar);
            if (!userDefinedJar.exists()) {
                usage("User defined " + ROWKEY_JAR_KEY + " not exist.");
                return -1;
            }
            conf.setBoolean(USER_DEFINED_ROWKEY, true);
        }
        String compositeColumnJar = conf.get(COMPOSITE_COLUMN_JAR_KEY);
        if ((null != compositeColumnJar) && (null != conf.get(COMPOSITE_COLUMN_CLASS_KEY))) {
            if (!compositeColumnJar.endsWith(".jar")) {
                usage("User defined " + compositeColumnJar + " is not jar file.");
                return -1;
            }
            File userDefinedJar = new File(compositeColumnJar);
            if (!userDefinedJar.exists()) {
                usage("User defined " + COMPOSITE_COLUMN_JAR_KEY + " not exist.");
                return -1;
            }
            conf.setBoolean(USER_DEFINED_COMPOSITE_COLUMN, true);
        }
        return 0;
    }

    /**
     * Check the configurations.
     *
     * @param conf The configuration.
     * @return 0 if success else -1.
     */
    private static int checkConf(Configuration conf) {
        // The HFile output key is mandatory. A bad-lines path gets a per-run suffix: "/bad" with
        // table "ns:t1" becomes "/bad/nst1_" followed by the current milliseconds. This uses
        // tableName, so setTableName must run first, and it rewrites the key, so it is meant to
        // run once per run.
        if (null == conf.get(HFILE_OUTPUT_CONF_KEY)) {
            usage("Must specify the HFile output.");
            return -1;
        }
        String badlinesPath = conf.get(BAD_LINES_OUTPUT_KEY);
        if (null != badlinesPath) {
            conf.set(BAD_LINES_OUTPUT_KEY,
                    badlinesPath + File.separator + tableName.replaceAll(":","") + '_'
                    + System.currentTimeMillis());
        }
        // A separator starting with "0x" (any case) is read as hexadecimal and cast to one byte,
        // e.g. "0x7C" gives 124. Values above 0xFF keep only the low byte, so "0x1FF" gives 0xFF.
        // Non-hex digits throw NumberFormatException. Any other separator is taken as its UTF-8
        // bytes.
        String actualSeparator = conf.get(SEPARATOR_CONF_KEY);
        if (null != actualSeparator) {
            byte[] separatorBytes = null;
            if (actualSeparator.toLowerCase(Locale.ENGLISH).startsWith(HEX_PRE)) {
                byte[] tempBytes = {(byte) Integer.valueOf(actualSeparator.substring(HEX_PRE.length()), HEX).intValue()};
                separatorBytes = tempBytes;
            } else {
                separatorBytes = Bytes.toBytes(actualSeparator);
            }
            // Base64 lets any byte, including control characters, survive as a configuration
            // string; for example the separator "|" is stored as "fA==".
            conf.set(SEPARATOR_CONF_KEY, Base64.getEncoder().encodeToString(separatorBytes));
        }
        return 0;
    }

    /**
     * Check the import XML file.
     *
     * @param xml The XML file path.
     * @param conf The configuration.
     * @return 0 if success else -1.
     */
    protected static int checkXML(String xml, Configuration conf) throws IOException {
        // XMLChecker validates the file against the table and configuration and returns the parsed
        // document, which is stored in the static field for run to hand to ProtoHandler. A
        // UsageException prints usage and returns -1; an IOException propagates to the caller.
        XMLChecker checker = new XMLChecker();
        try {
            document = checker.checkXML(xml, tableName, conf, false);
        } catch (com.huawei.hadoop.hbase.tools.bulkload.UsageException e) {
            usage(e.getMessage());
            return -1;
        }
        return 0;
    }

    /**
     * Set third-party jars into configuration.
     */
    private static void setThirdJars(Configuration conf) {
        StringBuilder builder = new StringBuilder();
        if (hasProto) {
            String protoFileDir = conf.get("hbase.composite.jar.path", ProtoHandler.PROTOBASE);
            String protoJar = conf.get("hbase.composite.jar.name", "proto4composite.jar");
            builder.append(FILEPEX).append(protoFileDir).append(File.separator)
                    .append(protoJar).append(",");
            conf.set("tmpjars", builder.substring(0, builder.length() - 1));
        }

        String userRowkey = conf.get(ROWKEY_JAR_KEY);
        String userCompositeColumn = conf.get(COMPOSITE_COLUMN_JAR_KEY);

        String userJars = null;
        if ((null != userRowkey) && (null != userCompositeColumn)) {
            userJars = FILEPEX + userRowkey + ',' + FILEPEX + userCompositeColumn;
        } else if (null != userCompositeColumn) {
            userJars = FILEPEX + userCompositeColumn;
        } else if (null != userRowkey) {
            userJars = FILEPEX + userRowkey;
        }
        if (null != userJars) {
            conf.set("tmpjars", ((0 != builder.length()) ? builder.toString() + userJars : "" + userJars));
        }
    }

    /**
     * Main entrance.
     *
     * @param args Input arguments.
     * @return 0 if success, 1 if the job fails, -1 on invalid input.
     * @throws Exception if the job cannot be set up or run.
     */
    public int run(String[] args) throws Exception {
        // HBaseConfiguration.create layers the HBase resources over the Tool's configuration.
        // GenericOptionsParser then applies -D and other generic options to it and returns only
        // the positional arguments.
        Configuration conf = HBaseConfiguration.create(getConf());
        conf.set("fs.viewfs.mounttable.ClusterX.homedir", "/user");
        setConf(conf);
        String[] otherArgs = new GenericOptionsParser(getConf(), args).getRemainingArgs();

        // The xml file, table name and at least one input path are required; fewer positional
        // arguments print usage and return -1.
        if (PARAM_NUM > otherArgs.length) {
            usage("Wrong number of arguments: " + otherArgs.length);
            return -1;
        }

        // get the tableName
        setTableName(otherArgs[1]);

        // check conf;
        if (-1 == checkConf(getConf())) {
            return -1;
        }
        // if user defined the rowkey class and composite-column class, check it.
        if (-1 == checkUserJar(getConf())) {
            return -1;
        }
        // check the configuration xml.
        if (-1 == checkXML(otherArgs[0], getConf())) {
            return -1;
        }
        // The proto flag is set only when composite columns are not user-defined, and it must be
        // set before createSubmittableJob, whose setThirdJars reads it. Otherwise hasProto keeps
        // its earlier value.
        ProtoHandler protoHandler = new ProtoHandler(getConf());
        if (!getConf().getBoolean(USER_DEFINED_COMPOSITE_COLUMN, false)) {
            setProto(protoHandler.createProto(document));
        }
        Job job = createSubmittableJob(getConf(), otherArgs);
        // waitForCompletion(true) blocks and prints progress. Only on success is the XML copy at
        // import.xml.hdfs.path deleted recursively, and a failed delete is only logged, so success
        // still returns 0. A failed job returns 1 and leaves the copy in place.
        if (job.waitForCompletion(true)) {
            try (FileSystem fs = FileSystem.newInstance(getConf())){
                fs.delete(fs.makeQualified(new Path(getConf().get("import.xml.hdfs.path"))), true);
            } catch (IOException e) {
                LOG.error("Failed to delete configuration file on HDFS.", ContentUtil.fixExceptionToIOE(e));
            }
            return 0;
        }
        return 1;
    }

    /**
     * Set the table name.
     *
     * @param tabName table name.
     */
    public static void setTableName(String tabName) {
        // Static, so it affects every later job built in this JVM until it is set again.
        ImportData.tableName = tabName;
    }

    /**
     * Set the proto.
     *
     * @param isProto true or false.
     */
    public static void setProto(boolean isProto) {

        // Read by setThirdJars to decide whether the proto jar is added to tmpjars.
        ImportData.hasProto = isProto;

    }

    /**
     * Run.
     *
     * @param args the command-line arguments.
     * @throws Exception if the tool fails.
     */
    public static void main(String[] args) throws Exception {
        // ToolRunner applies generic options to the tool's configuration, then calls run with the
        // remaining arguments. When the first argument is the test marker, System.exit is skipped,
        // so the calling JVM keeps running.
        int ret = ToolRunner.run(new ImportData(), args);
        // skip System.exit when running under tests
        if (args.length == 0 || !"hbase.test.avoid.system.exit".equals(args[0])) {
            System.exit(ret);
        }
    }

}
