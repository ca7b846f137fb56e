/*
 * Reads an XML file named by the single command-line argument and, for each composite column group
 * under each /configuration/import element, asks ProtoHandler to generate a proto definition.
 * Hadoop generic options such as -D settings are first stripped into the HBase configuration,
 * which is then handed to ProtoHandler. The column types for a composite are looked up by position
 * in the import's own column list, so the two lists must agree. Any failure goes through usage,
 * which prints the help text and throws IOException to end the run.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.GenericOptionsParser;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Creates the proto files for the composite columns defined in an XML file.
 */
public class ProtoUtil {
    private static final Log
        LOG = LogFactory.getLog(ProtoUtil.class);
    private static final String NAME = "ProtoUtil";
    /**
     * Holds the parsed XML; it is set once in main before any query runs on it.
     */
    private static Document document = null;

    /**
     * Platform line separator, used to build the multi-line usage text.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Prints the usage, with the error message if one is given.
     * @throws java.io.IOException always, carrying the usage text
     */
    public static void usage(final String errorMsg) throws IOException {
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR: " + errorMsg);
        }

        String usage = "Usage: ProtoUtil <xmlfile>"+SEPARATOR+
                "Create the jar which can combine/apart the specified columns by XML."+
                SEPARATOR+SEPARATOR+
                "You can define the directory of jar file,pass the option:"+SEPARATOR+
                "-D" + "hbase.composite.jar.path"+ "=" + "\"/path/\""+SEPARATOR+
                "And define the name of jar file,pass the option:"+SEPARATOR+
                "-D" + "hbase.composite.jar.name"+ "=" + "\"jarName\""+SEPARATOR;
        System.err.println(usage);
        // Throwing instead of returning stops main at each call site, so main needs no return
        // after calling usage.
        throw new IOException(usage);
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        // GenericOptionsParser consumes options such as -D key=value into conf and leaves only the
        // XML path; any other number of leftover arguments is rejected.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (1 != otherArgs.length) {
            usage("Wrong number of arguments: " + otherArgs.length);
        }

        //get the XML file.
        File file = FileUtils.getFile(otherArgs[0]);
        SAXReader reader = new SAXReader();
        // These three features turn off external general entities, external parameter entities and
        // external DTD loading, so only the given file's content is parsed.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            document = reader.read(file);
        } catch (DocumentException e) {
            // usage always throws, so document is never used while it is still null.
            usage("Fail to read XML file.");
        }

        //find all import relations
        List<Element> roots = (List) document.selectNodes("/configuration/import");
        ProtoHandler hander = new ProtoHandler(conf);
        for(Element root : roots){
            List<Element> composites = XMLUtil.getElements(root,"qualifiers/composite");
            // Imports that have no composite qualifiers are skipped entirely.
            if(0 < composites.size()){
                List<String> allColumn = XMLUtil.getValues(root,"columns/column");
                // allColumn and allType are read in the same element order, so index i of one list
                // matches index i of the other.
                List<String> allType = XMLUtil.getAttributes(root,"columns/column","type");
                for(Element composite : composites){
                    List<String> types = new ArrayList<String>(16);
                    List<String> columns = XMLUtil.getValues(composite,"columns/column");
                    for(String column : columns){
                        // Each composite column must also be declared in the import's columns
                        // list, or indexOf returns -1 and get throws. For columns [id,name,age]
                        // typed [int,string,int], a composite of [age,name] gives types
                        // [int,string].
                        types.add(allType.get(allColumn.indexOf(column)));
                    }

                    // Only the first qualifier element is used, and its class attribute names the
                    // generated proto class; a composite with no qualifier makes get(0) throw.
                    Element qual = (Element) XMLUtil.getElements(composite,"qualifier").get(0);
                    String className = qual.attributeValue("class");
                    // A false result aborts the whole run through usage, so later composites are
                    // not processed.
                    boolean ret = hander.createCompositeProto(types, columns, className);
                    if(!ret){
                        usage("Fail to create proto file.");
                    }
                }
            }
        }
    }
}
