/*
 * Exercises the file, checksum, clone, injection and configuration helpers on temporary files and
 * asserts what they return in edge cases. The cases include a mismatching or missing checksum
 * file, a file given as copy target, loading from a deleted path, a symbolic link inside a deleted
 * tree, an object that cannot be cloned, and values that do not parse. The temporary folder is
 * shared by both tests and removed by the rule after them.
 */
package com.huawei.hadoop.om.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.hadoop.om.common.conf.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules and error paths of the 023_om local utilities.
 */
public class OmUtilsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filesCopyShaAndErrors() throws Exception {
        File src = tmp.newFolder("src");
        File file = new File(src, "x/p.properties");
        Properties props = new Properties();
        props.setProperty("k", "v");
        // && stops at a failed createDir, so both steps must report success for the assertion to
        // pass.
        assertTrue(FileUtil.createDir(file.getParent()) && FileUtil.refreshFile(file.getPath(), props));
        File dst = new File(tmp.getRoot(), "dst");
        // Copies the whole tree, so x/p.properties reappears under dst.
        FilesUtil.copyDirectory(src, dst, true);
        File copied = new File(dst, "x/p.properties");
        assertEquals("v", FileUtil.loadProperties(copied.getPath()).getProperty("k"));
        File sha = tmp.newFile("p.sha256");
        Files.write(sha.toPath(), "0000  p.properties".getBytes());
        // A checksum line that is not the file's digest is expected to fail the check, and a null
        // checksum file gives false instead of an exception.
        assertFalse(Sha256Util.check(sha, copied));
        assertFalse(Sha256Util.check(null, copied));
        try {
            FilesUtil.copyDirectory(src, copied, true);
            fail("a file as target");
        } catch (FileNotFoundException expected) {
            // dst must be a directory
        }
        FilesUtil.deleteDirectory(dst);
        assertFalse(dst.exists());
        // Loading a properties file that no longer exists returns null instead of throwing.
        assertNull(FileUtil.loadProperties(copied.getPath()));

        // a link in the tree goes, the file it points to stays
        File tree = tmp.newFolder("tree");
        // The link inside tree points at sha, which lives outside tree.
        Files.createSymbolicLink(new File(tree, "ln").toPath(), sha.toPath());
        assertTrue(FileUtil.deleteDirectory(tree.getPath()));
        assertFalse(tree.exists());
        assertTrue(sha.isFile());
    }

    @Test
    public void cloneInjectAndConfiguration() {
        // Cloning a plain Object is expected to yield null rather than throw.
        assertNull(CloneUtil.cloneObject(new Object()));
        try {
            InjectionUtils.inject(new Properties(), "table", null);
            fail("field of a superclass");
        } catch (InjectionFailedException expected) {
            // only the object's own class is searched
        }
        Configuration conf = new Configuration();
        conf.setProperty("n", "x1");
        conf.setProperty("b", " FALSE ");
        // x1 does not parse as an int, so the default 7 comes back.
        assertEquals(7, conf.getInt("n", 7));
        // Surrounding spaces and upper case still parse as false.
        assertFalse(conf.getBoolean("b", true));
        // A missing key returns the default passed in.
        assertEquals(Double.valueOf(1.5), conf.getDouble("missing", 1.5));
    }
}
