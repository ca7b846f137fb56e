/*
 * Runs a MapReduce job that reads text files from an input directory and writes HFiles for an
 * HBase table that carries secondary indexes, with the columns and indexes defined by an XML file.
 * run first checks the arguments and configuration: the table name, the HFile output path, the
 * bad-lines path, the separator and any user jars. It then checks the XML and, unless the user
 * supplies a composite-column class, builds the composite-column proto. Finally
 * createSubmittableJob adds and enables any XML-defined indexes that the table lacks, and
 * configures an incremental-load job. Static fields (tableName, document, hasProto) carry state
 * between these steps, so setTableName must run before checkConf, checkXML and job creation, and
 * checkXML must run before createProto.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.client.impl.HIndexClient;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.common.TableIndices;
import org.apache.hadoop.hbase.hindex.mapreduce.HIndexHFileOutputFormat2;
import org.apache.hadoop.hbase.hindex.protobuf.generated.HIndexProtos;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.PutCombiner;
import org.apache.hadoop.hbase.mapreduce.PutSortReducer;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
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
import org.xml.sax.SAXException;

// Tool that imports text input into a table with indexes by generating HFiles, driven by an XML definition
public class IndexImportData extends Configured implements Tool {

    private static final Log LOG = LogFactory.getLog(IndexImportData.class);

    // Name of this 'program'
    public static final String NAME = "indeximportdata";

    /**
     * Mapper used when import.mapper.class is not set in the configuration.
     */
    static final Class<IndexImportDataMapper> DEFAULT_MAPPER = IndexImportDataMapper.class;

    /**
     * Parsed XML definition stored by checkXML; run later passes it to ProtoHandler.createProto.
     */
    private static Document document = null;

    /**
     * Set by setProto from the result of createProto; setThirdJars reads it to decide whether the
     * proto jar goes into tmpjars.
     */
    private static boolean hasProto = false;

    /**
     * Set by setTableName from the second positional argument; checkConf, checkXML,
     * createSubmittableJob and createIndexTable all read it, so it must be set first.
     */
    private static String tableName;

    /**
     * Position counter in getIndexSpecifications that pairs each qualifier element with its text
     * value in a parallel list.
     */
    private static int i;

    /**
     * Sets up the actual job.
     * @param conf The current configuration.
     * @param args The command line parameters.
     * @return The newly created job.
     * @throws IOException When setting up the job fails.
     * @throws ClassNotFoundException When the configured mapper class cannot be loaded.
     */
    public static Job createSubmittableJob(final Configuration conf, final String[] args)
            throws IOException, ClassNotFoundException {
        // A mapper class name given here is loaded with Class.forName, and a
        // ClassNotFoundException propagates to the caller.
        String mapperClassName = conf.get("import.mapper.class");

        Class mapperClass = mapperClassName != null ? Class.forName(mapperClassName) : DEFAULT_MAPPER;

        // Must run before Job.getInstance, because the job takes its own copy of conf and later
        // changes to conf would not reach it.
        setThirdJars(conf);

        // Positional arguments are xml file, table name and input directory, in that order; run
        // guarantees there are exactly three.
        final Path inputDir = new Path(args[2]);
        // set the table name on configuration
        conf.set("hbase.mapreduce.inputtable", tableName);
        // The XML-defined indexes are added and enabled on the table before the job is configured
        // against the table descriptor below.
        createIndexTable(args[1], conf);

        final Job job = Job.getInstance(conf, NAME + '_' + tableName);
        job.setJarByClass(mapperClass);
        // Files in nested subdirectories of the input directory are read as well.
        FileInputFormat.setInputDirRecursive(job, true);
        FileInputFormat.setInputPaths(job, inputDir);
        job.setInputFormatClass(TextInputFormat.class);
        job.setMapperClass(mapperClass);

        // checkConf has already rejected a missing value, so this is non-null here.
        String hfileOutPath = conf.get("import.hfile.output");

        // The combiner merges Puts with the same row key on the map side; the reducer sorts each
        // row's cells, which HFile writing requires.
        job.setCombinerClass(PutCombiner.class);
        job.setReducerClass(PutSortReducer.class);
        Path outputDir = new Path(hfileOutPath);
        FileOutputFormat.setOutputPath(job, outputDir);
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(Put.class);

        // The connection, table and locator are opened only to read the descriptor and region
        // boundaries, and try-with-resources closes them before the job runs.
        try (Connection conn = ConnectionFactory.createConnection(conf); Table table =
                conn.getTable(TableName.valueOf(tableName));
                RegionLocator locator = conn.getRegionLocator(TableName.valueOf(tableName))) {
            job.getConfiguration().set("index-family-name",
                HIndexUtils.getIndexColumnFamily(table.getTableDescriptor()));
            // configureIncrementalLoad sets the partitioner and reduce count from the table's
            // regions and sets HFileOutputFormat2 as the output format, so the next line must come
            // after it to replace that with the index-aware format.
            HFileOutputFormat2.configureIncrementalLoad(job, table.getDescriptor(), locator);
            job.setOutputFormatClass(HIndexHFileOutputFormat2.class);
        } catch (IOException e) {
            throw e;
        }
        // Ships the HBase and job class jars with the job; the next call also adds the jars that
        // hold this class and HIndexAdmin.
        TableMapReduceUtil.addDependencyJars(job);

        TableMapReduceUtil.addDependencyJarsForClasses(job.getConfiguration(),
            new Class[]{IndexImportData.class, HIndexAdmin.class});

        return job;
    }

    /***
     * Create index table
     * @param conf
     * @throws IOException
     */
    private static void createIndexTable(final String tableNameToIndex, final Configuration conf) throws IOException {

        // Specs are parsed from the XML before any connection opens, so an XML error surfaces as a
        // BulkloadRuntimeException first.
        List<HIndexSpecification> iSpecs = getIndexSpecifications(conf);
        List<HIndexSpecification> indices = new ArrayList<>(16);
        try (Connection conn = ConnectionFactory.createConnection(conf);
                HIndexAdmin iAdmin = HIndexClient.newHIndexAdmin(conn.getAdmin());
                Table table = conn.getTable(TableName.valueOf(tableName))) {
            // Reads the name stored at configuration key hbase.mapreduce.inputtable by
            // createSubmittableJob; this local shadows the static field.
            String tableName = conf.get("hbase.mapreduce.inputtable");

            // Each listed pair holds a spec and its state, and only the spec is kept, so indexes
            // in any state count as existing.
            List<Pair<HIndexSpecification, HIndexManager.IndexState>> indicesPair =
                    iAdmin.listIndices(TableName.valueOf(tableName));

            if (indicesPair != null && !indicesPair.isEmpty()) {
                for (Pair<HIndexSpecification, HIndexManager.IndexState> pair : indicesPair) {
                    indices.add(pair.getFirst());
                }
            }

            // Relies on HIndexSpecification equality. For example, if the XML defines idx1 and
            // idx2 and the table already has idx1, only idx2 is left to add.
            if (iSpecs.removeAll(indices)) {
                LOG.info("Found table with " + indices + " indexes already created. Hence skipping them.");
            }
            if (iSpecs.isEmpty()) {
                LOG.info("Found no new index to add in table.");
            } else {
                TableIndices tableIndices = new TableIndices();
                tableIndices.addIndexes(iSpecs);
                // Adding indices does not activate them; the names collected below are passed to
                // enableIndices to do that.
                iAdmin.addIndices(TableName.valueOf(tableName), tableIndices);

                // Now this index needs to be activated
                List<String> indicesNames = new ArrayList<>(iSpecs.size());
                for (HIndexSpecification index : iSpecs) {
                    indicesNames.add(Bytes.toString(index.getName().copyBytes()));
                }
                iAdmin.enableIndices(TableName.valueOf(tableName), indicesNames);
            }
        }
    }

    /**
     * Builds one HIndexSpecification per index element found in the indices element of each
     * /configuration/import node. Each qualifier inside an index_column becomes an index column in
     * the family named by that index_column's family attribute.
     */
    protected static List<HIndexSpecification> getIndexSpecifications(Configuration conf) {
        Document xmlDocument = getXmlDocument(conf);
        List<Element> root = (List) xmlDocument.selectNodes("/configuration/import");
        List<HIndexSpecification> iSpecs = new ArrayList<>(16);
        List<Element> indices;
        for (Element node : root) {
            indices = XMLUtil.getElements(node, "indices");
            // Only the first indices element of each import node is read.
            List<Element> indexes = XMLUtil.getElements(indices.get(0), "index");
            for (Element index : indexes) {
                // Get Index name
                String indexName = index.attributeValue("name");

                HIndexSpecification iSpec = new HIndexSpecification(indexName);

                List<Element> indexColumns = XMLUtil.getElements(index, "index_column");

                for (Element ic : indexColumns) {

                    List<Element> icQualifiers = XMLUtil.getElements(ic, "qualifier");
                    // The values list is parallel to icQualifiers, so the counter i pairs element
                    // n with value n.
                    List<String> qualifierNames = XMLUtil.getValues(ic, "qualifier");
                    // The counter is reset for each index_column because each one has its own
                    // qualifier lists.
                    i = 0;
                    for (Element icq : icQualifiers) {
                        String qualifierName = qualifierNames.get(i);
                        String qualifierType = icq.attributeValue("type");
                        String family = ic.attributeValue("family");
                        if (null == qualifierType) {
                            // If user does not wants to specify length and value type of qualifiers, we assume
                            // that verification we make earlier regarding valid column-family & qualifier
                            // would have taken place earlier. Set Default Datatype and length.
                            LOG.info("Default value length and data type will be taken");
                            iSpec.addIndexColumn(new HColumnDescriptor(family), qualifierName,
                                HIndexProtos.ColumnQualifier.ValueType.STRING);
                        } else {
                            // Converts the type attribute to upper case to match the enum constant
                            // names; for example "string" becomes STRING. A name with no matching
                            // constant makes valueOf throw IllegalArgumentException.
                            String qualifierTypeInLowerCase = qualifierType.toUpperCase(Locale.ENGLISH);
                            iSpec.addIndexColumn(new HColumnDescriptor(family), qualifierName,
                                HIndexProtos.ColumnQualifier.ValueType.valueOf(qualifierTypeInLowerCase));
                        }
                        i++;
                    }
                }
                iSpecs.add(iSpec);
            }
        }

        return iSpecs;
    }

    /**
     * Reads the XML from the HDFS path in import.xml.hdfs.path. newInstance returns an uncached
     * FileSystem, so closing it here does not close the shared instance other code uses.
     */
    private static Document getXmlDocument(Configuration conf) {
        try (FileSystem fs = FileSystem.newInstance(conf);
                InputStream input = fs.open(fs.makeQualified(new Path(conf.get("import.xml.hdfs.path"))))) {
            SAXReader reader = new SAXReader();
            // Do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(input);
        } catch (IOException | DocumentException | SAXException e) {
            // Checked exceptions are wrapped in the runtime exception so that
            // getIndexSpecifications and its callers need not declare them.
            throw new BulkloadRuntimeException("Fail to read XML file.", ContentUtil.fixExceptionToIOE(e));
        }
    }

    /**
     * Platform line separator used to break the usage text into lines.
     */
    private final static String SEPARATOR = System.getProperty("line.separator");

    /**
     * Prints usage, preceded by the error message if one is given.
     * @param errorMsg Error message.
     */

    public static void usage(final String errorMsg) {
        // The error line is printed only for a non-empty message, so usage(null) prints just the
        // help text.
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR: " + ContentUtil.replaceBlank(errorMsg));
        }
        String usage = new StringBuilder().append("Usage: -Dimport.hfile.output=\"/path/for/output\" ")
                .append("<xmlfile> <tablename> <inputdir>").append(SEPARATOR).append(SEPARATOR)
                .append("Imports the given input directory of data into the specified table with index.")
                .append(SEPARATOR).append(SEPARATOR)
                .append("The columns definition of the data must be specified ").append("by XML.").append(SEPARATOR)
                .append("You can define the rowkey's rule by XML or write your own implement class,")
                .append("pass the option:").append(SEPARATOR).append("-D").append("import.rowkey.jar").append("=")
                .append("\"/path/jar\" and -D").append("import.rowkey.class").append("=")
                .append("\"classname\"").append(SEPARATOR).append("You can combine the specified columns by XML ")
                .append("or write your own implement class,").append("pass the option:").append(SEPARATOR)
                .append("-D").append("import.composite.column.jar").append("=")
                .append("\"/path/jar\" and -D").append("import.composite.column.class").append("=")
                .append("\"classname\"").append(SEPARATOR).append(SEPARATOR)
                .append("Other options that may be specified with -D include:").append(SEPARATOR).append("  -D")
                .append("import.skip.bad.lines").append("=false").append(" - fail if encountering an invalid line")
                .append(SEPARATOR).append("  -D").append("import.bad.lines.output")
                .append("=\"/path/badlines/output\" - ").append("copy the invalid line to output").append(SEPARATOR)
                .append("  '-D").append("import.separator").append("=|' - eg separate on pipes instead of tabs")
                .append(SEPARATOR).append("  -D").append("import.mapper.class")
                .append("=my.Mapper - A user-defined Mapper to use instead of ImportDataMapper").append(SEPARATOR)
                .append("For performance consider the following options:").append(SEPARATOR)
                .append("  -Dmapred.map.tasks.speculative.execution=false").append(SEPARATOR)
                .append("  -Dmapred.reduce.tasks.speculative.execution=false").toString();

        System.err.println(usage);
    }

    // Check jars of user RowKey,ComPositeColumn interface implement
    private static int checkUserJar(final Configuration conf) {

        // check jar of user RowKey class implement
        if (null != conf.get("import.rowkey.jar") && null != conf.get("import.rowkey.class")) {

            // Each option pair is checked only when both the jar and the class are set; the jar
            // must end in .jar and exist on the local filesystem.
            if (!conf.get("import.rowkey.jar").endsWith(".jar")) {

                usage("User defined import.rowkey.jar is not jar file.");

                return -1;
            }

            File userDefinedJar = new File(conf.get("import.rowkey.jar"));

            if (!userDefinedJar.exists()) {

                usage("User defined import.rowkey.jar not exist.");

                return -1;
            }

            // A flag that records the user rowkey implementation was accepted.
            conf.setBoolean("user.defined.rowkey", true);
        }

        // check jar of user composite column class implement
        if (null != conf.get("import.composite.column.jar") && null != conf.get("import.composite.column.class")) {

            if (!conf.get("import.composite.column.jar").endsWith(".jar")) {

                usage("User defined import.composite.column.jar is not jar file.");

                return -1;
            }

            File userDefinedJar = new File(conf.get("import.composite.column.jar"));

            if (!userDefinedJar.exists()) {

                usage("User defined import.composite.column.jar not exist.");

                return -1;
            }

            // run reads this flag and skips proto generation when it is set.
            conf.setBoolean("user.defined.composite.column", true);
        }

        return 0;

    }

    // Check conf, if not set some required property, set it default on conf.
    private static int checkConf(final Configuration conf) {

        /*
         * If hfile's output is not set. stop job.
         */
        if (null == conf.get("import.hfile.output")) {

            // Returns -1 so that run stops before any job or index is created.
            usage("Must specify the HFile output.");

            return -1;

        }

        String badlinesPath = conf.get("import.bad.lines.output");

        if (null != badlinesPath) {

            // Gives each run its own bad-lines directory, named from the table name without colons
            // plus the current time. For example, /out/bad with table ns:t becomes /out/bad/nst_
            // followed by the milliseconds; tableName must already be set.
            conf.set("import.bad.lines.output",
                badlinesPath + File.separator
                        + IndexImportData.tableName.replaceAll(":", "")
                        + '_' + System.currentTimeMillis());

        }

        String actualSeparator = conf.get("import.separator");

        if (null != actualSeparator) {

            byte[] separatorBytes = null;

            // A value starting with 0x is parsed as hexadecimal and cast to one byte; for example
            // 0x7C gives 124, the pipe character. Non-hex text makes Integer.valueOf throw
            // NumberFormatException, and the cast keeps only the low 8 bits of larger values.
            if (actualSeparator.toLowerCase(Locale.ENGLISH).startsWith("0x")) {

                byte[] tempBytes =
                        {(byte) Integer.valueOf(actualSeparator.substring("0x".length()), 16).intValue()};

                separatorBytes = tempBytes;

            } else {

                // Without a 0x prefix, the whole string's UTF-8 bytes become the separator, so it
                // may be longer than one byte.
                separatorBytes = Bytes.toBytes(actualSeparator);

            }

            // Replace separator with encoding string.

            conf.set("import.separator", Base64.getEncoder().encodeToString(separatorBytes));

        }

        // Values stored under import.separator are replaced by their Base64 text, so any byte,
        // even a non-printable one, fits in the configuration as a string.
        return 0;

    }

    // Check user defined xml file format validity
    protected static int checkXML(final String xml, final Configuration conf) throws IOException {

        XMLChecker checker = new XMLChecker();

        try {
            // Stores the parsed document in the static field for run; a UsageException prints
            // usage and returns -1, while an IOException propagates.
            document = checker.checkXML(xml, IndexImportData.tableName, conf, true);

            return 0;

        } catch (UsageException e) {

            usage(e.getMessage());

            return -1;

        }

    }

    private static void setThirdJars(Configuration conf) {

        StringBuilder builder = new StringBuilder();

        if (hasProto) {

            String protoFileDir = conf.get("hbase.composite.jar.path", ProtoHandler.PROTOBASE);

            String protoJar = conf.get("hbase.composite.jar.name", "proto4composite.jar");

            // A trailing comma is appended, and the next line sets tmpjars without it when there
            // are no user jars.
            builder.append("file://").append(protoFileDir).append(File.separator).append(protoJar).append(",");

            conf.set("tmpjars", builder.substring(0, builder.length() - 1));
        }

        String userRowkey = conf.get("import.rowkey.jar");

        String userCompositeColumn = conf.get("import.composite.column.jar");

        String userJars = null;

        if (null != userRowkey && null != userCompositeColumn) {

            userJars = new StringBuilder().append("file://").append(userRowkey).append(',').append("file://")
                    .append(userCompositeColumn).toString();
        } else if (null != userCompositeColumn) {

            userJars = "file://" + userCompositeColumn;
        } else if (null != userRowkey) {

            userJars = "file://" + userRowkey;
        }

        if (null != userJars) {

            conf.set("tmpjars", (0 != builder.length()) ? builder.toString() + "" + userJars : "" + userJars);

        }

    }

    @Override
    public int run(String[] args) throws Exception {

        // Layers the HBase default resources onto the configuration supplied by ToolRunner.
        setConf(HBaseConfiguration.create(getConf()));

        // Applies the generic -D and similar options to the configuration and leaves only the
        // positional arguments.
        String[] otherArgs = new GenericOptionsParser(getConf(), args).getRemainingArgs();

        // Exactly three positional arguments are required: xml file, table name and input
        // directory.
        if (3 != otherArgs.length) {

            usage("Wrong number of arguments: " + otherArgs.length);

            return -1;
        }

        // Must come before checkConf and checkXML, which both read the static table name.
        setTableName(otherArgs[1]);

        // Check & set properties from conf if not set.
        if (-1 == checkConf(getConf())) {

            return -1;

        }
        // Check jar format validity if defined options are set.
        if (-1 == checkUserJar(getConf())) {

            return -1;
        }

        // Check XML validity,if everything is correct,
        // and then we create composite column proto object.

        if (-1 == checkXML(otherArgs[0], getConf())) {

            return -1;
        }

        ProtoHandler protoHandler = new ProtoHandler(getConf());

        // If user does not define composite column
        if (!getConf().getBoolean("user.defined.composite.column", false)) {

            // The boolean result decides whether setThirdJars adds the proto jar to the job.
            setProto(protoHandler.createProto(document));
        }

        Job job = createSubmittableJob(getConf(), otherArgs);

        // waitForCompletion(true) blocks and prints progress. A failed job returns 1, which
        // differs from the -1 returned for validation errors.
        if (job.waitForCompletion(true)) {

            String badlinesPath = getConf().get("import.bad.lines.output");

            // Bad lines are combined only when skipping is enabled and an output path was given.
            if (getConf().getBoolean("import.skip.bad.lines", false) && null != badlinesPath) {

                // Combining the failed lines too in one single file.
                PackageUtil.combineFiles(getConf(), badlinesPath, "badlinesFile", true);
            }

            // Delete configuration file which had been uploaded to hdfs.

            try (FileSystem fs = FileSystem.newInstance(getConf())) {
                // The uploaded XML is deleted recursively; a failure here is only logged and the
                // run still returns 0.
                fs.delete(fs.makeQualified(new Path(getConf().get("import.xml.hdfs.path"))), true);
            } catch (IOException e) {

                LOG.error("Failed to delete configuration file on HDFS.", ContentUtil.fixExceptionToIOE(e));
            }

            return 0;

        } else {

            return 1;
        }
    }

    /**
     * Set table name which will be imported.
     * @param tableName
     */
    public static void setTableName(String tableName) {

        IndexImportData.tableName = tableName;
    }

    public static void setProto(boolean isProto) {

        hasProto = isProto;
    }

    /**
     * Main entry point.
     * @param args The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static void main(String[] args) throws Exception {

        int status = ToolRunner.run(new IndexImportData(), args);

        // When the first argument equals this literal, main returns without calling System.exit,
        // so the JVM keeps running.
        if (args.length == 0 || !"hbase.test.avoid.system.exit".equals(args[0])) {
            System.exit(status);
        }
    }
}
