/*
 * Renders Java source from a .proto file using StringTemplate groups loaded from the classpath
 * under this class's package path. The static block registers the group loader and installs a
 * String renderer that applies named text formats. It attaches that renderer only to the "base"
 * group. compile parses the proto and loads the requested template group. It then writes an
 * enum_block for each enum group and a message_block for each message into <output>/<package
 * path>/<className>.java.
 */
package com.huawei.hadoop.hbase.tools.common.protobuf;

import com.dyuproject.protostuff.parser.EnumGroup;
import com.dyuproject.protostuff.parser.Message;
import com.dyuproject.protostuff.parser.Proto;
import com.dyuproject.protostuff.parser.ProtoUtil;
import com.huawei.hadoop.hbase.tools.Utils;
import com.huawei.hadoop.hbase.tools.bulkload.ContentUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.antlr.stringtemplate.AttributeRenderer;
import org.antlr.stringtemplate.AutoIndentWriter;
import org.antlr.stringtemplate.CommonGroupLoader;
import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.StringTemplateGroupLoader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProtoToJavaCompiler {
    private static final Log LOG = LogFactory.getLog(ProtoToJavaCompiler.class);

    /**
     * For this package this is "com/huawei/hadoop/hbase/tools/common/protobuf", the classpath root
     * searched for template groups.
     */
    static final String TEMPLATE_BASE = ProtoToJavaCompiler.class.getPackage().getName().replace('.', '/');

    static final ConcurrentHashMap<Class<?>, AttributeRenderer> DEFAULT_RENDERERS = new ConcurrentHashMap<Class<?>, AttributeRenderer>();

    /**
     * Separates chained format names, which are applied left to right.
     */
    public static final Pattern FORMAT_DELIM = Pattern.compile("&&");

    static final CommonGroupLoader GROUP_LOADER = new CommonGroupLoader(TEMPLATE_BASE, null);

    static {
        // Registered globally so StringTemplate resolves groups named by other groups through this
        // same loader.
        StringTemplateGroup.registerGroupLoader(GROUP_LOADER);
        setAttributeRenderer(String.class, new AttributeRenderer() {
            public String toString(Object o)
            {
                return (String) o;
            }

            public String toString(Object o, String formatName)
            {
                String str = (String) o;
                if (null == formatName)
                {
                    return str;
                }
                // A name without "&&" splits into a one-element array and takes the chained path
                // with a single step. The array is empty only when the name consists solely of
                // delimiters, such as "&&".
                String[] formats = FORMAT_DELIM.split(formatName);
                return formats.length == 0 ? format(str, formatName)
                        : chainedFormat(str, formats);
            }
        });

        StringTemplateGroup stringTemplateGroup = GROUP_LOADER.loadGroup("base");
        // The "base" group may be absent from the classpath, in which case no renderers are
        // attached.
        if (stringTemplateGroup != null)
        {
            stringTemplateGroup.setAttributeRenderers(DEFAULT_RENDERERS);
        }
        // The loader field declared below has no initializer, so the value assigned here is kept.
        loader = GROUP_LOADER;
    }

    private static StringTemplateGroupLoader loader;

    /**
     * Each format feeds the next. ["UPPER", ".==_"] turns "a.b" into "A.B" and then "A_B".
     */
    private static String chainedFormat(String str, String[] formats)
    {
        String formatted = str;
        for (String f : formats)
        {
            formatted = format(formatted, f);
        }
        return formatted;
    }

    private static String format(String str, String formatName)
    {
        if ("UPPER".equals(formatName))
        {
            // A fixed English locale keeps case mapping the same on every host, avoiding rules
            // such as the Turkish dotless i.
            return str.toUpperCase(Locale.ENGLISH);
        }
        else if ("LOWER".equals(formatName))
        {
            return str.toLowerCase(Locale.ENGLISH);
        }
        else if ("CC".equals(formatName))
        {
            return ProtoUtil.toCamelCase(str).toString();
        }
        else if ("CCU".equals(formatName))
        {
            return ProtoUtil.toCamelCase(str).append('_').toString();
        }
        else if ("PC".equals(formatName))
        {
            return ProtoUtil.toPascalCase(str).toString();
        }
        else if ("UC".equals(formatName))
        {
            return ProtoUtil.toUnderscoreCase(str).toString();
        }
        else if ("UCU".equals(formatName))
        {
            return ProtoUtil.toUnderscoreCase(str).append('_').toString();
        }
        else if ("UUC".equals(formatName))
        {
            return ProtoUtil.toUnderscoreCase(str).toString().toUpperCase(Locale.ENGLISH);
        }
        else if ("PCS".equals(formatName))
        {
            StringBuilder buffer = ProtoUtil.toUnderscoreCase(str);
            char c = buffer.charAt(0);
            // The bounds '`' and '{' enclose exactly 'a' to 'z', and subtracting 32 uppercases the
            // letter.
            if (c > '`' && c < '{')
            {
                buffer.setCharAt(0, (char) (c - 32));
            }
            int len = buffer.length();
            for (int i = 1; i < len; i++)
            {
                char c1 = buffer.charAt(i);
                // Each underscore that has a following character becomes a space and capitalizes
                // that character, so a buffer "foo_bar" becomes "Foo Bar". A trailing underscore
                // is left as is.
                if (c1 != '_' || len == i + 1)
                {
                    continue;
                }
                buffer.setCharAt(i, ' ');
                c1 = buffer.charAt(i + 1);
                if (c1 > '`' && c1 < '{')
                {
                    buffer.setCharAt(i + 1, (char) (c1 - 32));
                }
            }
            return buffer.toString();
        }

        int eq = formatName.indexOf("==");
        // eq > 0 requires a non-empty left side. A single character on each side does a literal
        // char replace, so "-==_" turns every '-' into '_'. Otherwise the left side is used as a
        // regular expression by replaceAll.
        if (eq > 0)
        {
            String toReplace = formatName.substring(0, eq);
            String replacement = formatName.substring(eq + 2);
            if (toReplace.length() == 1 && replacement.length() == 1)
            {
                return str.replace(toReplace.charAt(0), replacement.charAt(0));
            }
            return str.replaceAll(toReplace, replacement);
        }

        // An unknown format name is appended as a suffix, so "Foo" with "Bar" gives "FooBar".
        return str + formatName;
    }

    private static void setAttributeRenderer(Class<?> typeClass, AttributeRenderer ar)
    {
        DEFAULT_RENDERERS.put(typeClass, ar);
    }

    private static StringTemplateGroup getSTG(String groupName)
    {
        return loader.loadGroup(groupName);
    }

    /**
     * Returns silently without writing anything when any argument is null or empty; parse and
     * write errors surface as IOException.
     */
    public static void compile(String source, String output, String template, String className) throws IOException {
        if (ContentUtil.isEmptyOrNullString(source) || ContentUtil.isEmptyOrNullString(output)
                || ContentUtil.isEmptyOrNullString(template) || ContentUtil.isEmptyOrNullString(className)) {
            return;
        }

        Proto proto = ProtoUtil.parseProto(new File(source));

        String javaPackageName = proto.getJavaPackageName();
        StringTemplateGroup group = ProtoToJavaCompiler.getSTG(template);
        
        Writer writer = null;
        OutputStream fos = null;
        AutoIndentWriter out = null;

        try {
			// When the template group cannot be loaded, no file is created and the method returns
			// normally.
			if (group != null) {
				File packageDir = new File(output, javaPackageName.replace('.', '/'));
				if (!packageDir.exists()) {
					// A failed mkdirs is only logged; opening the output file afterwards would
					// then fail with an IOException.
					if (!packageDir.mkdirs()) {
						LOG.warn("Failed to create the directory " + javaPackageName.replace('.', '/') + " in path " + output);
					}
				}

				File outputFile = new File(packageDir, className + ".java");
				FileAttribute<Set<PosixFilePermission>> attr = Utils.getDefaultFileAttribute(outputFile, true);
				EnumSet<StandardOpenOption> localEnumSet = EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				// Creates the file with the attributes from Utils.getDefaultFileAttribute when it
				// does not exist. newOutputStream then opens it with default options, which
				// truncate any existing content.
				Files.newByteChannel(outputFile.toPath(), localEnumSet, attr).close();
				fos = Files.newOutputStream(outputFile.toPath());

				writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
				out = new AutoIndentWriter(writer);

				// Enum blocks are written before message blocks, which fixes their order in the
				// generated file.
				for (EnumGroup eg : proto.getEnumGroups()) {
					StringTemplate enumBlock = group.getInstanceOf("enum_block");
					if (enumBlock != null) {
						enumBlock.setAttribute("eg", eg);
						enumBlock.write(out);
					}
				}

				for (Message m : proto.getMessages()) {
					StringTemplate messageBlock = group.getInstanceOf("message_block");
					if (messageBlock != null) {
						messageBlock.setAttribute("message", m);
						messageBlock.write(out);
					}
				}
				writer.flush();
			}
		} catch (IOException e) {
			LOG.error("Failed to compile proto file to java. Source=" + source);
			// Rethrown after logging so callers such as ProtoHandler can report the failure.
			throw e;

		} finally {
			// Buffered text is flushed before this point. Failures on close are only logged.
			if (null != writer) {
				try {
					writer.close();
				} catch (IOException e) {
					LOG.error("Failed to close Writer while turning proto file to java. Source=" + source);
				}
			}

			// Also closes the stream when it opened but the writer was never built around it.
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					LOG.error("Failed to close FileOutputStreamw hile turning proto file to java. Source=" + source);
				}
			}
		}
    }
}
