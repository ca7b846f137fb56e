/*
 * Generates protobuf schema files from column names and types, turns each into Java source through
 * ProtoToJavaCompiler with the "proto2bean" template group, then compiles the sources to classes
 * and packs them into a jar. createProto(Document) walks every /configuration/import element. For
 * each import that has composite qualifiers, it records that import's column names and types in
 * shared fields, writes one proto per composite, then compiles and jars. The list-based entry
 * points do the same for a single class after validating their inputs. setThirdJars puts the jars
 * of the parser and template libraries into "tmpjars".
 */
package com.huawei.hadoop.hbase.tools.common.protobuf;

import antlr.CodeGenerator;

import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.ProtobufIOUtil;
import com.dyuproject.protostuff.parser.DefaultProtoLoader;
import com.huawei.hadoop.hbase.tools.bulkload.ContentUtil;
import com.huawei.hadoop.hbase.tools.bulkload.ImportData;
import com.huawei.hadoop.hbase.tools.bulkload.PackageUtil;
import com.huawei.hadoop.hbase.tools.bulkload.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.Token;
import org.antlr.stringtemplate.StringTemplate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.dom4j.Document;
import org.dom4j.Element;
import org.nutz.el.El;

public class ProtoHandler {
    private static final Log LOG = LogFactory.getLog(ProtoHandler.class);

    public final static String COMPOSITE_JAR_PATH_KEY = "hbase.composite.jar.path";
    public final static String COMPOSITE_JAR_NAME_KEY = "hbase.composite.jar.name";

    public final static String BEAN_COMPOSITE = "Composite";
    public final static String BEAN_HANDLER = "CompositeHandler";
    public final static String BEAN_ROWKEY = "Rowkey";
    public final static String BEAN_BADLINE = "Badline";

    public final static String PROTO_COMPOSITE = "proto2bean";
    public final static String PROTO_ROWKEY = "proto4Rowkey";
    public final static String PROTO_BADLINE = "proto4Badline";

    /**
     * Evaluated once at class load; when BIGDATA_HOME is unset the prefix is "/tmp/", so user
     * "hbase" gets "/tmp//HBase/hbase/hbase/proto".
     */
    public final static String PROTOBASE = ((System.getenv("BIGDATA_HOME") == null ? "/tmp/"
            : System.getenv("BIGDATA_HOME"))
            + "/HBase/" + System.getProperty("user.name") + "/hbase/proto");
    public final static String COMPOSITEBASE = ProtoHandler.PROTOBASE + "/composite";
    public final static String JAVADIR = "/java";
    public final static String CLASSDIR = "/class";

    public final static String COMPOSITEJAR = "proto4composite.jar";

    private Configuration conf;

    /**
     * Parallel lists for the current import, where the same index pairs a column name with its
     * type; createProto(Document) must fill them before the private createCompositeProto reads
     * them.
     */
    private List<String> allColumn = null;
    private List<String> allType = null;
    /**
     * Buffer shared across calls on this instance and cleared for each composite, so every
     * composite overwrites the previous one's types.
     */
    private List<String> type = new ArrayList<String>(16);

    public ProtoHandler(Configuration conf) {
        this.conf = conf;
    }

    /**
     * Returns false for a null document or when no import has composites. The first failed compile
     * throws, but jars built for earlier imports stay on disk.
     */
    public boolean createProto(Document document) throws IOException {
        if (null == document) {
            return false;
        }

        // The default here is PROTOBASE, while the list-based methods default to COMPOSITEBASE, so
        // the two paths can write to different directories.
        String baseDir = conf.get(COMPOSITE_JAR_PATH_KEY, PROTOBASE) + File.separator;
        String jarName = conf.get(COMPOSITE_JAR_NAME_KEY, COMPOSITEJAR);

        boolean hasProto = false;
        List<Element> roots = (List) document.selectNodes("/configuration/import");
        for (int i = 0; i < roots.size(); i++) {
            Element root = roots.get(i);
            List<Element> composites = XMLUtil.getElements(root, "qualifiers/composite");
            if (0 < composites.size()) {
                hasProto = true;

                allColumn = XMLUtil.getValues(root, "columns/column");
                allType = XMLUtil.getAttributes(root, "columns/column", "type");

                createCompositeProto(composites, baseDir);
                // Runs once per import with isCover true, so the existing jar is not unpacked into
                // the class directory before repacking.
                if (!compileProto(baseDir, jarName, true)) {
                    ImportData.usage("Fail to compile proto file.");
                    throw new IOException("Fail to compile proto file.");
                }
            }
        }

        return hasProto;
    }

    private void createCompositeProto(List<Element> composites, String baseDir) throws IOException {
        for (Element composite : composites) {
            type.clear();
            List<String> columns = XMLUtil.getValues(composite, "columns/column");
            for (String column : columns) {
                // Looks up each composite column's type by its position in the import's column
                // list. With allColumn [a,b,c], allType [int,string,long] and composite columns
                // [c,a], type becomes [long,int]. A column missing from the list gives index -1,
                // and get throws IndexOutOfBoundsException.
                type.add(allType.get(allColumn.indexOf(column)));
            }

            // Only the first qualifier element is used; a composite with none throws on get(0).
            Element qual = XMLUtil.getElements(composite, "qualifier").get(0);
            String className = qual.attributeValue("class");
            boolean ret = createProtoFile(baseDir, className, PROTO_COMPOSITE, type, columns, null);
            if (!ret) {
                ImportData.usage("Fail to create proto file.");
                throw new IOException("Fail to create proto file.");
            }
        }
    }

    public boolean createCompositeProto(List<String> types, List<String> columns, String className) {
        String baseDir = conf.get(COMPOSITE_JAR_PATH_KEY, COMPOSITEBASE) + File.separator;
        String jarName = conf.get(COMPOSITE_JAR_NAME_KEY, COMPOSITEJAR);

        return createCompositeProto(types, columns, className, baseDir, jarName);
    }

    /**
     * Writes the proto and Java source, then compiles and jars with isCover true; returns false as
     * soon as either step fails.
     */
    public boolean createCompositeProto(List<String> types, List<String> columns, String className,
            String baseDir, String jarName) {
        if (false == createProto(types, columns, className, baseDir)) {
            return false;
        }
        if (false == compileProto(baseDir, jarName, true)) {
            return false;
        }

        return true;
    }

    public boolean createProto(List<String> types, List<String> columns, String className) {
        String baseDir = conf.get(COMPOSITE_JAR_PATH_KEY, COMPOSITEBASE) + File.separator;

        return createProto(types, columns, className, baseDir);
    }

    /**
     * Checks run in order: null or empty lists, class name validity, then equal sizes. The lists
     * pair by index, so type i belongs to column i.
     */
    public boolean createProto(List<String> types, List<String> columns, String className, String baseDir) {
        if (ContentUtil.isNullList(types) || ContentUtil.isNullList(columns)) {
            LOG.error("The input list is null.");
            return false;
        }

        if (!ContentUtil.isValidJavaClassName(className)) {
            LOG.error("The calss name is wrong.");
            return false;
        }

        if (types.size() != columns.size()) {
            LOG.error("The types'size is not equal to columns'size.");
            return false;
        }

        return createProtoFile(baseDir, className, PROTO_COMPOSITE, types, columns, null);
    }

    /**
     * isCover false keeps classes from the existing jar by unpacking it into the class directory
     * before repacking.
     */
    public boolean compileProto(boolean isCover) {
        String baseDir = conf.get(COMPOSITE_JAR_PATH_KEY, COMPOSITEBASE) + File.separator;
        String jarName = conf.get(COMPOSITE_JAR_NAME_KEY, COMPOSITEJAR);

        if (false == compileProto(baseDir, jarName, isCover)) {
            return false;
        }

        return true;
    }

    /**
     * path must end with a separator, because file names are appended directly to it.
     */
    private boolean createProtoFile(String path, String className, String proto, List<String> type,
            List<String> column, List<Integer> index) {
        // create proto file
        try {
            boolean ret = XMLUtil.xml2Proto(className, type, column, path);
            if (!ret) {
                return false;
            }

            // proto file to java file
            String messageName = className.substring(className.lastIndexOf(".") + 1, className.length());
            ProtoToJavaCompiler.compile(path + messageName + ".proto", path + JAVADIR, proto, messageName);
        } catch (IllegalArgumentException e) {
            LOG.error("Illegal type definition while creating proto file.");
            return false;
        } catch (IOException e) {
            LOG.error("Fail to create proto file for classname " + className);
            return false;
        }

        return true;
    }

    public boolean compileProto(String baseDir, String jarName, boolean isCover) {
        // java to class
        try {
            // Steps must run in this order: sources compile into the class directory, the old jar
            // is optionally merged in, and only then is the jar rewritten from that directory.
            boolean ret = PackageUtil.java2Class(baseDir + CLASSDIR, baseDir + JAVADIR);
            if (!ret) {
                return false;
            }

            if (!isCover) {
                PackageUtil.jar2Class(baseDir + jarName, baseDir + CLASSDIR);
            }

            // class to jar
            PackageUtil.class2Jar(baseDir + CLASSDIR, baseDir + jarName);
        } catch (IOException e) {
            LOG.error("Fail to compile proto file. jarName is " + jarName);
            return false;
        }

        return true;
    }

    /**
     * Returns null for a null conf. Otherwise it returns the joined list, which is also stored
     * under "tmpjars".
     */
    public static String setThirdJars(Configuration conf) {
        if (null == conf) {
            return null;
        }

        Class<?>[] clazz = { Message.class, ProtobufIOUtil.class, DefaultProtoLoader.class, CodeGenerator.class,
                StringTemplate.class, Token.class, El.class };

        StringBuilder builder = new StringBuilder();
        String jarPath = null;
        for (int i = 0; i < clazz.length; i++) {
            jarPath = clazz[i].getProtectionDomain().getCodeSource().getLocation().getFile();
            builder.append("file://").append(jarPath).append(",");
        }

        // Drops the trailing comma; clazz is never empty, so the builder always has one.
        String builderStr = builder.substring(0, builder.length() - 1);
        conf.set("tmpjars", builderStr);

        return builderStr;
    }
}
