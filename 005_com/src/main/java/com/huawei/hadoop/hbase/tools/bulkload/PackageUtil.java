/*
 * Helpers for a generate, compile and package cycle. java2Class compiles source files with the
 * in-process javac, and class2Jar packs a directory tree into a jar. jar2Class unpacks a jar into
 * a directory, and combineFiles concatenates the plain files of a Hadoop directory into one file.
 * The methods are static, share no state, and each works only on the paths it is given.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Compiles generated sources, packs and unpacks jars, and merges the files of a directory.
 */
public class PackageUtil {
    private static final Log LOG = LogFactory.getLog(PackageUtil.class);

    /**
     * Compiles every .java file under javaDir into classDir, against this process's classpath.
     */
    public static boolean java2Class(String classDir, String javaDir) throws IOException {
        File sources = new File(javaDir);
        if (!sources.isDirectory()) {
            LOG.error("No java directory " + javaDir);
            return false;
        }
        // The search is recursive, and the extension is given without the dot.
        Collection<File> javaFiles = FileUtils.listFiles(sources, new String[] {"java"}, true);
        File classes = new File(classDir);
        if (!classes.exists() && !classes.mkdirs()) {
            throw new IOException("Failed to create the directory " + classDir);
        }
        // The compiler is null on a runtime without the compiler module, which is reported by
        // returning false rather than by throwing.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (null == compiler) {
            LOG.error("No java compiler in this runtime.");
            return false;
        }
        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
            Iterable<? extends JavaFileObject> units = fileManager.getJavaFileObjectsFromFiles(javaFiles);
            // The current JVM classpath is passed so that generated sources can refer to any class
            // this process can load.
            List<String> options = Arrays.asList("-d", classDir, "-classpath", System.getProperty("java.class.path"));
            // Returns true only when every unit compiles without error; with no writer or listener
            // given, javac prints its diagnostics to standard error.
            return compiler.getTask(null, fileManager, null, options, null, units).call();
        }
    }

    /**
     * Unpacks the jar into dir; a missing jar leaves dir as it is.
     */
    public static void jar2Class(String jar, String dir) throws IOException {
        File jarFile = new File(jar);
        if (!jarFile.isFile()) {
            return;
        }
        try (JarFile file = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                // An entry whose canonical path falls outside dir, such as ../x, raises
                // IOException; entries unpacked before it stay on disk.
                if (!target.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
                    throw new IOException("Bad jar entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    try (InputStream in = file.getInputStream(entry)) {
                        // Creates missing parent directories and overwrites an existing file of
                        // the same name.
                        FileUtils.copyInputStreamToFile(in, target);
                    }
                }
            }
        }
    }

    /**
     * Packs the files under dir into the jar, replacing it.
     */
    public static void class2Jar(String dir, String jar) throws IOException {
        File base = new File(dir);
        // Truncates any existing jar; no manifest is written, and directories get no entries of
        // their own, only the files under them.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(new File(jar).toPath()))) {
            for (File file : FileUtils.listFiles(base, null, true)) {
                // Entry names are relative and use forward slashes; for example, dir /tmp/c and
                // file /tmp/c/a/B.class give the entry a/B.class.
                String name = base.toURI().relativize(file.toURI()).getPath();
                out.putNextEntry(new JarEntry(name));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }

    /**
     * Concatenates the files in dir (on the default file system) into dir/name; the merged files
     * are deleted when deleteSource is set.
     */
    public static void combineFiles(Configuration conf, String dir, String name, boolean deleteSource)
            throws IOException {
        FileSystem fs = FileSystem.get(conf);
        Path dirPath = new Path(dir);
        // A missing directory is not an error; nothing is written.
        if (!fs.exists(dirPath)) {
            return;
        }
        Path target = new Path(dirPath, name);
        List<Path> sources = new ArrayList<>();
        for (FileStatus status : fs.listStatus(dirPath)) {
            // Subdirectories are skipped, and so is any file that already has the target's name.
            if (status.isFile() && !status.getPath().getName().equals(name)) {
                sources.add(status.getPath());
            }
        }
        // With overwrite set to false, create throws if the target already exists, so a second run
        // fails instead of truncating the earlier result. Sources are appended in the order
        // listStatus returns them.
        try (OutputStream out = fs.create(target, false)) {
            for (Path source : sources) {
                try (InputStream in = fs.open(source)) {
                    IOUtils.copy(in, out);
                }
            }
        }
        // Deletion happens only after the merged file is closed, so a failure while copying leaves
        // all sources in place.
        if (deleteSource) {
            for (Path source : sources) {
                fs.delete(source, false);
            }
        }
    }
}
