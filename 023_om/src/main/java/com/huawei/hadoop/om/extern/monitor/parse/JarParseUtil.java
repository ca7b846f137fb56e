/*
 * Loads java.util.Properties either from a named entry inside a jar or from a plain file in a
 * directory, and builds a URLClassLoader over a jar. The String overloads check the path and
 * delegate to the File overloads. Failures are logged and reported by returning null rather than
 * by throwing. The exception is loadPropertiesFromFile, which lets read errors propagate as
 * IOException.
 */
package com.huawei.hadoop.om.extern.monitor.parse;

import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarParseUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(
            JarParseUtil.class);

    /**
     * Get the Properties object from jar file. The parsed file must be a
     * properties type file.
     * @param jarFileName name of the jar file.
     * @param fileName name of the file.
     * @return Properties object of the specified file
     */
    public static Properties getExternFileProp(String jarFileName, String fileName)
    {
        // When ValidateUtil.isEmpty reports the arguments empty, null is returned before any file
        // is opened.
        if (ValidateUtil.isEmpty(jarFileName, fileName))
        {
            LOG.error("Parmater is null, jarFile = {}, fileName = {}", jarFileName, fileName);

            return null;
        }

        File fileJar = new File(jarFileName);

        return getExternFileProp(fileJar, fileName);
    }

    /**
     * Get the Properties object from jar file. The parsed file must be a
     * properties type file.
     * @param fileJar  jar file.
     * @param fileName name of the file.
     * @return Properties object of the specified file
     */
    public static Properties getExternFileProp(File fileJar, String fileName)
    {
        if (ValidateUtil.isEmpty(fileName) || (null == fileJar))
        {
            LOG.error("Parmater is null, fileJar =  {},  fileName = {} ",fileJar,fileName);

            return null;
        }

        // A missing jar gives null with a warning instead of an IOException from JarFile.
        if (!fileJar.exists())
        {
            LOG.warn("File : {} isn't existing.", fileName);

            return null;
        }

        JarFile file = null;

        try
        {
            file = new JarFile(fileJar);
        }
        catch (IOException e)
        {
            LOG.error(e.getMessage(), e);

            return null;
        }

        // The lookup needs the exact path of the entry inside the jar, so "conf/a.properties" will
        // not match a plain "a.properties". When the entry is absent, the jar is closed before
        // null is returned, so the handle is not left open.
        JarEntry entry = file.getJarEntry(fileName);
        if (null == entry)
        {
            LOG.error("Failed to generate JarEntry, jar file is {}", fileJar.getName());
            IOUtils.closeStream(file);

            return null;
        }

        Properties prop = new Properties();

        InputStream inStream = null;
        try
        {
            // The finally block closes both the entry stream and the jar on every exit, including
            // the early null and IOException returns. The returned Properties has already been
            // fully loaded into memory.
            inStream = file.getInputStream(entry);
            if (inStream == null)
            {
                LOG.error("Read extern jar inputStream null.");

                return null;
            }

            prop.load(inStream);
        }
        catch (IOException e)
        {
            LOG.error(e.getMessage(), e);

            return null;
        }
        finally
        {
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException e)
                {
                    LOG.error(e.getMessage(), e);
                }
            }
            IOUtils.closeStream(file);
        }

        return prop;
    }

    /**
     * Reads confDir joined to fileName with the platform separator; for example "/opt/conf" and
     * "a.properties" give "/opt/conf/a.properties". Returns null if the file is missing. Load
     * errors propagate as IOException after the stream is closed.
     */
    public static Properties loadPropertiesFromFile(String confDir, String fileName)
            throws IOException
    {
        Properties props = new Properties();
        String processInfo = confDir + File.separator + fileName;
        File processInfoFile = new File(processInfo);
        if (false == processInfoFile.exists())
        {
            LOG.warn(fileName + " doesn't exist.");
            return null;
        }
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(processInfoFile);
            props.load(fis);
        }
        finally
        {
            IOUtils.closeStream(fis);
        }
        return props;
    }

    public static URLClassLoader getURLClassLoader(String file)
    {
        // StringUtils.isEmpty treats both null and "" as empty. Otherwise the path is wrapped in a
        // File and delegated.
        if (StringUtils.isEmpty(file))
        {
            LOG.error("getURLClassLoader() fail for parameter is null");
            return null;
        }

        File jarFile = new File(file);

        return getURLClassLoader(jarFile);
    }

    /**
     * The loader's parent is this class's own loader, so under standard delegation the parent is
     * asked first. Null is returned for a null file or for a failed URL conversion. The jar's
     * existence is not checked here, and closing the loader is left to the caller.
     */
    public static URLClassLoader getURLClassLoader(File jarFile)
    {
        if (null == jarFile)
        {
            LOG.error("getURLClassLoader() fail for parameter is null");
            return null;
        }

        URLClassLoader loader = null;
        try
        {
            loader = new URLClassLoader(new URL[] { jarFile.toURI().toURL() },
                    JarParseUtil.class.getClassLoader());
        }
        catch (MalformedURLException e)
        {
            LOG.error(e.getMessage(), e);
        }

        return loader;
    }
}
