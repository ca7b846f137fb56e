/*
 * Exercises shell execution through ScriptExecutorFactory and ShellUtil, tar.gz and zip packing
 * and unpacking, patch package checks and the certificate configurers. All files go under one
 * JUnit temporary folder shared by the whole class. Before any test runs, the class setup points
 * the nodeagent.home and NODE_AGENT_HOME system properties at stubs/om/nodeagent, resolved against
 * the working directory, so the tests expect to run from the project root. Each test builds its
 * own inputs and uses its own folder names inside the shared folder.
 */
package com.huawei.hadoop.om.extern.monitor.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.hadoop.om.common.compression.TarHandler;
import com.huawei.hadoop.om.common.compression.ZipHandler;
import com.huawei.hadoop.om.common.conf.ConfigGroup;
import com.huawei.hadoop.om.common.conf.ConfigurerFactory;
import com.huawei.hadoop.om.common.exceptions.OperationFailedException;
import com.huawei.hadoop.om.common.patch.MoudleType;
import com.huawei.hadoop.om.common.patch.PatchPackageDirManager;
import com.huawei.hadoop.om.common.patch.PatchPackageUtil;
import com.huawei.hadoop.om.extern.monitor.ShellUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scripts through the stand-in launcher (stubs/om), the packages built on them and the cert
 * configurers with the stand-in cert scripts.
 */
public class OmScriptsTest {
    /**
     * Created once before the first test and removed after the last; newFolder throws when a name
     * already exists, so each test must pick folder names no other test uses.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void pointAtStandIns() {
        String agent = new File("stubs/om/nodeagent").getAbsolutePath();
        System.setProperty("nodeagent.home", agent);
        System.setProperty("NODE_AGENT_HOME", agent);
    }

    @Test
    public void executeThroughLauncherAndLocally() {
        // The command exits 3 and gets X=1 in its environment; the assertions expect stdout and
        // stderr back separately, $X expanded by the shell, and the nonzero code returned in the
        // result rather than thrown. 10000 plays the same role as the 500 further down.
        ScriptExecutionResult result = ScriptExecutorFactory.getHandler().execute(
            new String[] {"echo out$X; echo err >&2; exit 3"}, 10000, Collections.singletonMap("X", "1"), true);
        assertEquals(3, result.getExitCode());
        assertEquals("out1\n", result.getOutput());
        assertEquals("err\n", result.getErrMsg());
        // getResult gives the command's stdout with its trailing newline kept.
        assertEquals("hi\n", ShellUtil.getResult("echo hi"));
        // no marker: the handler returns once the command ends
        result = ShellUtil.executeShellScript(new String[] {"sh", "-c", "echo local"});
        assertEquals(0, result.getExitCode());
        assertEquals("local\n", result.getOutput());
        long start = System.currentTimeMillis();
        // sleep 30 under a 500 limit must come back with a nonzero code in under 10 s, so the
        // second argument is a limit in milliseconds after which the handler stops waiting.
        result = ScriptExecutorFactory.getHandler().executeLocalShell(new String[] {"sleep", "30"}, 500, null, false);
        assertTrue(result.getExitCode() != 0 && System.currentTimeMillis() - start < 10000);
        // An empty command array gives exit code -1 rather than an exception.
        assertEquals(-1, ShellUtil.executeShellScript(new String[0]).getExitCode());
    }

    @Test
    public void tarAndZipBundles() throws Exception {
        File src = tmp.newFolder("bundle");
        Files.write(new File(src, "a.txt").toPath(), "a".getBytes());
        File out = new File(tmp.getRoot(), "packed");
        new TarHandler().compressionFile(new File[] {src}, out, "p.tar.gz");
        new ZipHandler().compressionFile(new File[] {src}, out, "p.zip");
        File tarDir = new File(tmp.getRoot(), "untar");
        new TarHandler().extractFile(new File(out, "p.tar.gz"), tarDir);
        // new File(tarDir, src.getPath() + "/a.txt") puts src's absolute path beneath tarDir, so
        // the archives are expected to hold entries under the source folder's full path, not just
        // its name; the zip check relies on the same layout.
        assertEquals("a", new String(Files.readAllBytes(new File(tarDir, src.getPath() + "/a.txt").toPath())));
        File zipDir = new File(tmp.getRoot(), "unzip");
        new ZipHandler().extractFile(new File(out, "p.zip"), zipDir);
        assertTrue(new File(zipDir, src.getPath() + "/a.txt").isFile());
        File bad = new File(tmp.getRoot(), "bad");
        // A missing archive must throw OperationFailedException and must not leave the target
        // folder behind.
        try {
            new TarHandler().extractFile(new File(out, "missing.tar.gz"), bad);
            fail("missing archive");
        } catch (OperationFailedException expected) {
            assertFalse(bad.exists());
        }
    }

    @Test
    public void patchPackage() throws Exception {
        File work = tmp.newFolder("patchsrc");
        // The version-style folder name is what the patch manager and comparePatchVersion work
        // with; the assertions further down expect the OMS module to be found in it and the agent
        // module not.
        File patch = new File(work, "V100R002C30CP0002");
        new File(patch, "oms").mkdirs();
        new File(patch, "components").mkdirs();
        File dir = tmp.newFolder("patchdir");
        File archive = new File(dir, "V100R002C30CP0002.tar.gz");
        // tar -C work puts the patch folder itself at the top of the archive, with nothing above
        // it.
        assertEquals(0, ShellUtil.executeShellScript(new String[] {"tar", "-zcf", archive.getPath(), "-C",
            work.getPath(), patch.getName()}).getExitCode());
        // p.sha256 holds the lowercase hex SHA-256 of the archive bytes; validatePackageIntegrity
        // must accept it here and reject it once it is overwritten further down.
        Files.write(new File(dir, "p.sha256").toPath(), DigestUtils.sha256Hex(Files.readAllBytes(archive.toPath()))
            .getBytes());
        PatchPackageDirManager manager = new PatchPackageDirManager(dir.getPath());
        assertTrue(manager.validatePackageIntegrity());
        assertTrue(manager.unzipPatchs());
        // One patch is listed for CP0001 and none for CP0002 itself, so a patch whose version
        // equals the given one is left out of the list.
        assertEquals(1, manager.getPatchList("V100R002C30CP0001").size());
        assertEquals(0, manager.getPatchList("V100R002C30CP0002").size());
        assertTrue(manager.moudleExist(Collections.singletonList("V100R002C30CP0002"), MoudleType.MOUDLE_OMS));
        assertFalse(manager.moudleExist(Collections.singletonList("V100R002C30CP0002"), MoudleType.MOUDLE_AGENT));
        // -1 means the first version ranks before the second.
        assertEquals(-1, PatchPackageUtil.comparePatchVersion("V100R002C30CP0002", "V191S022P02GH2730"));
        Files.write(new File(dir, "p.sha256").toPath(), "0000".getBytes());
        assertFalse(manager.validatePackageIntegrity());
    }

    @Test
    public void certConfigurers() throws IOException {
        File certs = tmp.newFolder("certs");
        // Each call names a configurer followed by alternating key and value strings; the loop at
        // the end checks every output path given here.
        cert("aesCertFileConfigurer", "aes.alias", "a", "aes.keystore", certs + "/aes.jceks", "aes.storetype", "JCEKS",
            "aes.storepass", "secret1", "aes.keyalg", "AES", "aes.keysize", "128", "aes.keypass", "secret1",
            "aes.validity", "30");
        cert("rsaCertFileConfigurer", "rsa.alias", "r", "rsa.keyalg", "RSA", "rsa.keysize", "2048", "rsa.validity",
            "30", "rsa.keypass", "secret1", "rsa.storepass", "secret1", "rsa.startdate", "0", "rsa.keystore",
            certs + "/rsa.jks", "rsa.dname", "CN=node1");
        cert("opensslSignedServiceCertFileConfigurer", "Openssl.Service.keyout", certs + "/svc.key",
            "Openssl.Service.password", "secret1", "Openssl.Service.days", "30", "Openssl.Service.cert",
            certs + "/svc.crt");
        cert("dbserviceCertFileConfiugurer", "dbs.cert.out.key", certs + "/db.key", "dbs.cert.out.cert",
            certs + "/db.crt", "dbs.cert.passin", "secret1", "dbs.cert.days", "30");
        cert("dbserviceClientCertFileConfigurer", "dbs.client.truststore", certs + "/trust.jks",
            "dbs.client.password", "secret1", "dbs.client.days", "30", "dbs.client.jks", certs + "/client.jks");
        for (String name : new String[] {"aes.jceks", "rsa.jks", "svc.key", "svc.crt", "db.key", "db.crt", "trust.jks",
            "client.jks"}) {
            // length() is 0 for a missing file as well as an empty one, so this one check catches
            // both.
            assertTrue(name, new File(certs, name).length() > 0);
        }
    }

    /**
     * Puts each value into its own map under the key "value" and adds that map to the group under
     * its key, then runs the named configurer's create with the class folder root. kv must have an
     * even length; an odd count throws ArrayIndexOutOfBoundsException at kv[i + 1].
     */
    private static void cert(String configurer, String... kv) throws IOException {
        ConfigGroup group = new ConfigGroup("stack", configurer, "", "", false, 1L);
        for (int i = 0; i < kv.length; i += 2) {
            Map<String, String> entry = new HashMap<String, String>();
            entry.put("value", kv[i + 1]);
            group.addConfig(kv[i], entry);
        }
        // The configurer name is the assertion message, so a name the factory does not know is
        // reported by name before create would fail on null.
        assertNotNull(configurer, ConfigurerFactory.getConfigurer(configurer));
        ConfigurerFactory.getConfigurer(configurer).create(group, tmp.getRoot());
    }
}
