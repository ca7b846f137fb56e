/*
 * Writes two kinds of XML file. writeMapToXML streams a configuration document of name/value
 * properties with StAX, and objectToXml marshals a JAXB-annotated object with formatted output.
 * Both overwrite the target through a FileOutputStream and write UTF-8. Both also wrap XML errors
 * in an IOException that names the file, so callers deal with only one exception type.
 */
package com.huawei.hadoop.om.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes configuration files as XML.
 */
public class XMLUtils {
    private static final String FIELD_VALUE = "value";

    /**
     * Writes a Hadoop style configuration file: one property (name, value) per map entry, the
     * value taken from the entry's "value" field.
     */
    public static void writeMapToXML(Map<String, Map<String, String>> configMap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // The writer's encoding must match the one declared in the header written next, or the
            // header would not describe the bytes.
            XMLStreamWriter writer = XMLOutputFactory.newInstance()
                .createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
            writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
            // Newlines and the two-space indent are written by hand, because the stream writer
            // adds no formatting of its own.
            writer.writeCharacters("\n");
            writer.writeStartElement("configuration");
            writer.writeCharacters("\n");
            // Properties follow the map's iteration order; for the entry fs.a -> {value=1}, the
            // line written is <property><name>fs.a</name><value>1</value></property>.
            for (Map.Entry<String, Map<String, String>> entry : configMap.entrySet()) {
                writer.writeCharacters("  ");
                writer.writeStartElement("property");
                writer.writeStartElement("name");
                writer.writeCharacters(entry.getKey());
                writer.writeEndElement();
                writer.writeStartElement(FIELD_VALUE);
                // A null inner map or a missing value key writes an empty value element instead of
                // failing.
                String value = entry.getValue() == null ? null : entry.getValue().get(FIELD_VALUE);
                writer.writeCharacters(value == null ? "" : value);
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeCharacters("\n");
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            // Closing the XMLStreamWriter flushes it but leaves out open; try-with-resources
            // closes the stream afterwards.
            writer.close();
        } catch (XMLStreamException e) {
            throw new IOException("Write xml file failed: " + file, e);
        }
    }

    /**
     * Marshals a JAXB object to the file at path.
     */
    public static void objectToXml(Object object, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // A new JAXBContext is built per call from the object's runtime class, so that class
            // must be annotated as a JAXB root element.
            Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
            marshaller.marshal(object, out);
        } catch (JAXBException e) {
            throw new IOException("Write xml file failed: " + path, e);
        }
    }
}
