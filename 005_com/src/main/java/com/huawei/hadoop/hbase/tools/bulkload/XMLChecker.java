/*
 * Validates a user's bulk-load import XML and then publishes it for the job. checkXML reads the
 * local file, checks it against the bundled XSD, and connects to HBase to confirm the table and
 * every column family the XML names. It then copies the file into /tmp on the default file system
 * and stores the qualified path in the given Configuration. That Configuration is changed in
 * place, so the caller must pass the same object on to the job. Any input problem surfaces as a
 * UsageException, and the steps stop at the first failure.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.util.Bytes;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Checks the import XML given on the command line (layout import.xsd, table and families present)
 * and copies it to the default file system, where the tasks read it from import.xml.hdfs.path.
 */
public class XMLChecker {
    private static final Log LOG = LogFactory.getLog(XMLChecker.class);

    /**
     * Set by checkXML to the qualified path of the uploaded copy.
     */
    static final String XML_HDFS_PATH_KEY = "import.xml.hdfs.path";

    public Document checkXML(String localXml, String table, Configuration conf, boolean withIndex)
            throws UsageException, IOException {
        File xmlFile = new File(localXml);
        // isFile is false for a missing path and for a directory, so both are rejected here.
        if (!xmlFile.isFile()) {
            throw new UsageException("XML file " + localXml + " does not exist.");
        }
        Document document;
        try {
            SAXReader reader = new SAXReader();
            // Both external entity kinds are turned off, so the parser does not load entity
            // content from outside the XML file.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = reader.read(xmlFile);
        } catch (DocumentException | SAXException e) {
            throw new UsageException("Fail to read XML file " + localXml + ": " + e.getMessage());
        }
        // Layout is checked before any HBase connection is opened, so a malformed file fails
        // without touching the cluster.
        checkXSD(document);

        // try-with-resources closes the Admin and then the Connection, including when a
        // UsageException is thrown inside.
        try (Connection connection = ConnectionFactory.createConnection(conf);
                Admin admin = connection.getAdmin()) {
            TableName tableName = TableName.valueOf(table);
            if (!admin.tableExists(tableName)) {
                throw new UsageException("Table " + table + " does not exist.");
            }
            TableDescriptor descriptor = admin.getDescriptor(tableName);
            // Each /configuration/import element is checked on its own, and any one bad family
            // fails the whole file.
            List<Element> imports = (List) document.selectNodes("/configuration/import");
            for (Element root : imports) {
                checkFamilies(descriptor, XMLUtil.getAttributes(root, "qualifiers/*", "family"));
                if (withIndex) {
                    // With withIndex, every import needs an indices element, and every
                    // index_column family must exist as well.
                    if (XMLUtil.getElements(root, "indices").isEmpty()) {
                        throw new UsageException("Import " + root.attributeValue("id") + " defines no indices.");
                    }
                    checkFamilies(descriptor, XMLUtil.getAttributes(root, "indices/index/index_column", "family"));
                }
            }
        }

        FileSystem fs = FileSystem.get(conf);
        // For example, table "ns:t", time 1700000000000 and file import.xml give
        // /tmp/nst_1700000000000_import.xml, since colons are removed; makeQualified adds the file
        // system's scheme and authority.
        Path xmlPath = fs.makeQualified(new Path("/tmp/" + table.replaceAll(":", "") + '_'
                + System.currentTimeMillis() + '_' + xmlFile.getName()));
        fs.copyFromLocalFile(new Path(xmlFile.getAbsolutePath()), xmlPath);
        conf.set(XML_HDFS_PATH_KEY, xmlPath.toString());
        LOG.info("Import XML copied to " + xmlPath);
        return document;
    }

    private static void checkXSD(Document document) throws UsageException, IOException {
        // The XSD is a classpath resource, but the check takes a file path, so it is copied to a
        // temp file first.
        File xsd = File.createTempFile("import", ".xsd");
        try (InputStream in = XMLChecker.class.getResourceAsStream(ImportData.XSD)) {
            Files.copy(in, xsd.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String errorLines = XMLUtil.checkXMLByXSD(document, xsd.getAbsolutePath());
            // A null result means the document matched; otherwise the error lines are reported.
            if (null != errorLines) {
                throw new UsageException("XML does not match " + ImportData.XSD + ", errors at lines: " + errorLines);
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new UsageException("XML does not match " + ImportData.XSD + ": " + e.getMessage());
        } finally {
            // The temp copy is removed whether validation passed, failed or threw, and a failed
            // delete is only logged.
            if (!xsd.delete()) {
                LOG.warn("Failed to delete " + xsd);
            }
        }
    }

    /**
     * Stops at the first family missing from the descriptor; an empty list passes.
     */
    private static void checkFamilies(TableDescriptor descriptor, List<String> families) throws UsageException {
        for (String family : families) {
            if (!descriptor.hasColumnFamily(Bytes.toBytes(family))) {
                throw new UsageException("Column family " + family + " does not exist in table "
                        + descriptor.getTableName().getNameAsString() + ".");
            }
        }
    }
}
