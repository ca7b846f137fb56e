/*
 * Queries dom4j elements with XPath-style path expressions, checks matched nodes for text,
 * required attributes and count, validates a document against an XSD file, and writes a .proto
 * message definition from column type and name lists. The query helpers share one convention: a
 * null element or an empty path gives null, while a path that matches nothing gives an empty list.
 * The overload of getElements that takes a name and value adds an attribute predicate, and
 * checkXMLByXSD reuses getElements to pick error entries out of the validator's report. xml2Proto
 * first creates the output file with default permissions, then writes the text through a separate
 * stream.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXValidator;
import org.dom4j.util.XMLErrorHandler;
import org.xml.sax.SAXException;

/**
 * 工具类，提供XML相关的操作的工具支撑
 * 
 */
public class XMLUtil
{
    /**
     * Written to only by xml2Proto, when input sizes mismatch or file creation, writing or closing
     * fails.
     */
    private static final Log LOG = LogFactory.getLog(XMLUtil.class);
    
    /**
     * checkXMLByXSD returns this text when no document or schema path is given; checkPath returns
     * the same text "null" when every check passes.
     */
    public static final String NULL = "null";
    
    /**
     * 检查元素的合法性<br>
     * 检测规则如下：<br>
     * 
     * <1>所有的path路径下的元素不能为空串<br>
     * 
     * <2>所有的path路径下的元素的attributes值不为空<br>
     * 
     * <3>path路径下的元素数量与expectCount相等<br>
     * 
     * @param element 进行检测的元素
     * @param path 元素的路径表达式
     * @param attributes 元素的属性名称数组
     * @param expectCount 期望path路径下的元素数量
     * @return String
     */
    public static String checkPath(Element element, String path, String[] attributes, Integer expectCount)
    {
        // Bad input yields Java null, which differs from the text "null" returned after all checks
        // pass.
        if (null == element || StringUtils.isEmpty(path))
        {
            return null;
        }
        // Each match is treated as an Element, so path must select elements and not attributes or
        // text nodes.
        List<Element> list = (List) element.selectNodes(path);
        if (ContentUtil.isNullList(list))
        {
            //不存在当前元素的情况
            return path;
        }
        // The first failure ends the scan; with attributes {"name","type"} and a second node
        // lacking "type", the result is path + ":type".
        for (Element node : list) {
            if (ContentUtil.isEmptyOrNullString(node.getStringValue())) {
                return path;
            }
            if (null != attributes) {
                for (int i = 0; i < attributes.length; i++)
                {
                    String value = node.attributeValue(attributes[i]);
                    if (ContentUtil.isEmptyOrNullString(value))
                    {
                        return path+':' +attributes[i];
                    }
                }
            }
        }
        // The count is checked only after every node passed the content checks; a null expectCount
        // skips it.
        if (null != expectCount && expectCount != list.size())
        {
            return path;
        }
        // Success is the text "null" and not Java null, so callers must compare by content.
        return "null";
    }
    
    /**
     * 获取元素路径下的值<br>
     * 仅获取第一个匹配节点的值
     *
     * @param element 元素
     * @param path 路径表达式
     * @return String 元素路径下的值
     */
    public static String getSingleValue(Element element, String path)
    {
        if (null == element || StringUtils.isEmpty(path))
        {
            return null;
        }
        String value = null;
        // Only the first match in document order is read, and getText takes the node's own text,
        // not descendant text as getValues does.
        Node node = element.selectSingleNode(path);
        if (null == node)
        {
            return null;
        }
        value = node.getText().trim();
        return value;
    }
    
    /**
     * 获取元素路径下的值<br>
     * 获取所有与路径表达式匹配的节点的值
     * 
     * @param element 元素
     * @param path 路径表达式
     * @return String 元素路径下的值的列表
     */
    public static List<String> getValues(Element element, String path)
    {
        if (null == element || StringUtils.isEmpty(path))
        {
            return null;
        }
        // 16 is only the initial capacity; an unmatched path gives this empty list rather than
        // null.
        List<String> values = new ArrayList<String>(16);
        List<Element> list = (List) element.selectNodes(path);
        if (ContentUtil.isNullList(list)) {
            return values;
        }
        for (Element node : list) {
            // getStringValue joins the text of the element and all its descendants before
            // trimming.
            values.add(node.getStringValue().trim());
        }
        return values;
    }
    
    /**
     * 获取元素的属性<br>
     * 
     * @param element 元素
     * @param path 路径表达式
     * @param attribute 属性名称
     * @return String 元素的属性
     */
    public static List<String> getAttributes(Element element, String path, String attribute)
    {
        if (null == element || StringUtils.isEmpty(path))
        {
            return null;
        }
        List<String> attributes = new ArrayList<String>(16);
        List<Element> list = (List) element.selectNodes(path);
        if (ContentUtil.isNullList(list)) {
            return attributes;
        }
        for (Element node : list) {
            // Elements lacking the attribute add nothing, so the list can be shorter than the
            // match count and positions need not line up with elements.
            String attr = node.attributeValue(attribute);
            if (null != attr) {
                attributes.add(attr.trim());
            }
        }
        return attributes;
    }
    
    /**
     * 获取元素路径下所有的元素<br>
     * 
     * @param element 元素
     * @param path 路径表达式
     * @return List 返回元素路径下所有的元素
     */
    public static List<Element> getElements(Element element, String path)
    {
        return getElements(element, path, null, null);
    }

    public static List<Element> getElements(Element element, String path, String name, String value)
    {
        if (null == element || StringUtils.isEmpty(path))
        {
            return null;
        }
        StringBuilder express = new StringBuilder();
        if (null != name && null != value)
        {
            express.append('[').append('@').append(name).append('=').append('\'').append(value).append('\'').append(']');
        }
        List<Element> list = (List) element.selectNodes(path+express);
        return list;
    }
    
    /**
     * 判断元素值是否重复
     * 
     * @param list 元素
     * @return boolean
     */
    public static boolean isRepeated(List list)
    {
        // A null or empty list counts as repeated. Duplicates are found by equals and hashCode:
        // [a, b, a] gives a set of 2 against a list of 3, so true.
        if (ContentUtil.isNullList(list)) {
            return true;
        }
        Set set = new HashSet(16);
        set.addAll(list);
        if (list.size() != set.size())
        {
            return true;
        }
        return false;
    }
    
    /**
     * 根据xsd模式对xml文件做合法性检查
     * 
     * @param document 需要校验的xml文档
     * @param xsdFile xsd文件路径
     * @return String 返回具体错误位置
     * @throws ParserConfigurationException 解析器配置异常
     * @throws SAXException SAX异常
     */
    public static String checkXMLByXSD(Document document, String xsdFile)
        throws ParserConfigurationException, SAXException
    {
        // Missing input gives the text "null"; a document that passes validation gives Java null
        // instead.
        if (null == document || ContentUtil.isEmptyOrNullString(xsdFile))
        {
            return NULL;
        }
        
        /* Create a XMLErrorHandler */
        XMLErrorHandler errorHandler = new XMLErrorHandler();
        
        // The two JAXP properties make the validating, namespace-aware parser check against W3C
        // XML Schema loaded from the file: URL of xsdFile.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
        parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource","file:" + xsdFile);
        
        /* Create a SAXValidator from the SAXParser */
        SAXValidator validator = new SAXValidator(parser.getXMLReader());
        
        /* Set the ErrorHandler of the Validator */
        validator.setErrorHandler(errorHandler);
        
        // Problems reported during validation go to errorHandler, which records each one as a
        // child element carrying a line attribute.
        validator.validate(document);
        
        if (errorHandler.getErrors().hasContent()) {
        	StringBuilder errorString = new StringBuilder();
        	List<Element> errors = getElements(errorHandler.getErrors(), "error|fatalError");
        	for (Element error : errors) {
				errorString.append(error.attributeValue("line")).append(",");
			}
        	if (errorString.length() > 0) {
        		return errorString.deleteCharAt(errorString.length()-1).toString();
        	}
        }
        return null;
    }
    
    /**
     * Ends each line of the .proto text written by xml2Proto.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    
    /**
     * 将xml转换成proto文件
     * @param className 流文件的类名
     * @param typeConfigList 执行转换类型的列表
     * @param schemeList 要转换的列的列表
     * @param filePath 输出的文件路径
     */
    public static boolean xml2Proto(String className, List<String> typeConfigList,
        List<String> schemeList, String filePath) 
        throws IllegalArgumentException, IOException
    {
        // Any empty input returns false with nothing written; columns beyond the number of types
        // are later ignored because the loop runs over the types only.
        if (ContentUtil.isNullList(typeConfigList) || ContentUtil.isNullList(schemeList) 
            || ContentUtil.isEmptyOrNullString(filePath)
            || ContentUtil.isEmptyOrNullString(className))
        {
            return false;
        }
        if (typeConfigList.size() > schemeList.size())
        {
            LOG.error("Columns number is not match the types number.");
            return false;
        }
        // 检查文件夹是否存在
        File protoDir = new File(filePath);
        // A failed mkdirs is only logged; file creation below then fails with an IOException.
        if (!protoDir.exists() && !protoDir.mkdirs())
        {
            LOG.warn("Failed to create the directory " + filePath);
        }
        // Splits at the last dot: "a.b.Row" gives package "a.b" and message and file name "Row". A
        // name without a dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
        String baseFileName = className.substring(className.lastIndexOf(".")+1,className.length());
        String packageName = className.substring(0, className.lastIndexOf("."));
        File protoFile = FileUtils.getFile(protoDir , baseFileName+".proto");
        // 以默认权限创建proto文件并写入内容
        OutputStream dataFileOS = null;
        try {
            // The channel creates the file with the attributes from Utils.getDefaultFileAttribute
            // and is closed at once; the output stream opened next truncates and writes the same
            // file.
            FileAttribute<Set<PosixFilePermission>> attributes = Utils.getDefaultFileAttribute(protoFile, true);
            EnumSet<StandardOpenOption> opts = EnumSet.of(StandardOpenOption.CREATE,StandardOpenOption.WRITE);
            SeekableByteChannel channel = Files.newByteChannel(protoFile.toPath(),opts, attributes);
            channel.close();
            
            dataFileOS = Files.newOutputStream(protoFile.toPath());
            StringBuilder protoStr = new StringBuilder();

            protoStr.append("package ").append(packageName).append(';' + SEPARATOR);
            protoStr.append("message ").append(baseFileName).append(" {" + SEPARATOR);
            int size = typeConfigList.size();
            ProtoTypeEnum type = null;
            for (int i = 0; i < size; i++)
            {
                // Type names are upper-cased with Locale.ENGLISH to match ProtoTypeEnum constants;
                // an unknown name makes valueOf throw IllegalArgumentException, which is not
                // caught here.
                type = ProtoTypeEnum.valueOf(typeConfigList.get(i).toUpperCase(Locale.ENGLISH));
                protoStr.append("optional ").append(type.getVal()).append(" ");
                // Field numbers start at 1 in column order, so columns ["id", "name"] give
                // "optional <type> id=1;" and "optional <type> name=2;".
                protoStr.append(schemeList.get(i)).append("=").append(i+1).append(';'+SEPARATOR);
            }
            protoStr.append("}");
            // Bytes.toBytes encodes the text as UTF-8.
            dataFileOS.write(Bytes.toBytes(protoStr.toString()));
        }
        catch (IOException e)
        {
            // The failure is logged and the same IOException rethrown; the stream is still closed
            // in finally, where a close error is only logged.
            LOG.error("Failed to create proto file " + protoFile.getName() + " from xml.");
            throw e;
        }
        finally {
            if (null != dataFileOS) {
                try {
                    dataFileOS.close();
                } catch (IOException e) {
                    LOG.error("Failed to close FileOutputStream during creating proto file "
                     + protoFile.getName() + " from xml.");
                }
            }
        }
        return true;
    }

}
