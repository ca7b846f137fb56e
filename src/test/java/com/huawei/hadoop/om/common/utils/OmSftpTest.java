/*
 * Runs an SFTP server inside the JVM on a free loopback port, serving a temporary directory, then
 * drives the client helpers against it. Setup generates a user key pair and writes the private key
 * and a known_hosts entry for the server's host key into a temporary .ssh folder. Only then does
 * it point user.home there, so the helpers find both files when they connect. Password login takes
 * om/pw and key login takes only the generated key. Tests check results on disk under serverRoot,
 * which clients see as the root directory.
 */
package com.huawei.hadoop.om.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.om.common.conf.ConfigGroup;
import com.huawei.hadoop.om.common.conf.Configurer;
import com.huawei.hadoop.om.common.conf.ConfigurerFactory;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.ObjectWritable;
import org.apache.hadoop.io.Writable;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SftpUtil, SSHUtils and the upload configurer against an in-process SFTP server; the client's
 * home (id_rsa, known_hosts) is a temporary folder named by user.home.
 */
public class OmSftpTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared server, started once before the tests and stopped after them.
     */
    private static SshServer sshd;

    /**
     * Server-side root on disk; the client path /up is serverRoot/up.
     */
    private static File serverRoot;

    @BeforeClass
    public static void startServer() throws Exception {
        File home = tmp.newFolder("home");
        File ssh = new File(home, ".ssh");
        ssh.mkdirs();
        // A 2048-bit RSA key made with JSch, the library whose Session the helpers return; its
        // private half becomes the id_rsa that the key-based download uses.
        KeyPair userKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        userKey.writePrivateKey(new File(ssh, "id_rsa").getPath());
        // The public key blob in Base64, the form that ends an OpenSSH key line; the authenticator
        // uses it to recognise the key.
        String userBlob = Base64.getEncoder().encodeToString(userKey.getPublicKeyBlob());
        serverRoot = tmp.newFolder("root");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 takes a free port, read back through getPort after start.
        sshd.setPort(0);
        // The host key is generated into a file under the temporary home.
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(new File(home, "host").toPath());
        hostKeys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(hostKeys);
        // Only user om with password pw gets in; the wrong password used later yields a null
        // session.
        sshd.setPasswordAuthenticator((user, password, session) -> "om".equals(user) && "pw".equals(password));
        // Accepts any user whose offered key's OpenSSH text ends with the generated blob.
        sshd.setPublickeyAuthenticator((user, key, session) -> PublicKeyEntry.toString(key).endsWith(userBlob));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Roots every client path at serverRoot.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(serverRoot.toPath()));
        sshd.start();
        // Reads the host key back after start so it can be written to known_hosts.
        String hostKey = PublicKeyEntry.toString(hostKeys.loadKeys(null).iterator().next().getPublic());
        // On a non-default port, the entry needs the [host]:port form to match the address the
        // client connects to.
        Files.write(new File(ssh, "known_hosts").toPath(), ("[127.0.0.1]:" + sshd.getPort() + " " + hostKey + "\n")
            .getBytes());
        // Set last, once the files exist; the helpers look for id_rsa and known_hosts under this
        // home.
        System.setProperty("user.home", home.getPath());
    }

    @AfterClass
    public static void stopServer() throws IOException {
        sshd.stop();
    }

    @Test
    public void sftpUtil() throws IOException {
        Session session = SftpUtil.getSftpSession("127.0.0.1", sshd.getPort(), "om", "pw");
        assertTrue(SftpUtil.createDir(session, "/up"));
        assertTrue(SftpUtil.isDirExist(session, "/up"));
        assertFalse(SftpUtil.isDirExist(session, "/none"));
        // Uploaded under a temporary name and then renamed; the content is then read straight from
        // the server's disk.
        assertTrue(SftpUtil.uploadFile(session, "/up", "a.tmp", new ByteArrayInputStream("data".getBytes())));
        assertTrue(SftpUtil.renameFile(session, "/up/a.tmp", "/up/a.txt"));
        assertEquals("data", new String(Files.readAllBytes(new File(serverRoot, "up/a.txt").toPath())));
        // The glob matches names inside /up, and the result holds full remote paths.
        assertEquals(Arrays.asList("/up/a.txt"), SftpUtil.sftpLsMultiDir("*.txt", session, "/up"));
        session.disconnect();
        // A failed login returns null instead of throwing.
        assertEquals(null, SftpUtil.getSftpSession("127.0.0.1", sshd.getPort(), "om", "wrong"));
    }

    /**
     * Bounds the test in case a connection hangs.
     */
    @Test(timeout = 60000)
    public void downloadByKeyAndUploadConfigurer() throws Exception {
        File configs = new File(serverRoot, "configs/HBase");
        configs.mkdirs();
        // On disk the file sits at configs/HBase, which clients see as /configs/HBase.
        Files.write(new File(configs, "hbase-site.xml").toPath(), "<configuration/>".getBytes());
        File dst = tmp.newFolder("dst");
        List<String> files = Collections.singletonList("HBase/hbase-site.xml");
        // File names are relative to /configs, and the download lands in dst under the bare file
        // name.
        assertTrue(SSHUtils.enhanceDownloadByPubKey("127.0.0.1", sshd.getPort(), "/configs", dst.getPath(), files));
        assertTrue(new File(dst, "hbase-site.xml").isFile());
        // a download refused for its parameters is not retried
        assertFalse(SSHUtils.enhanceDownloadByPubKey("", sshd.getPort(), "/configs", dst.getPath(), files));

        Configurer upload = ConfigurerFactory.getConfigurer("uploadconfigfileconfigurer");
        Map<String, Writable> args = new HashMap<String, Writable>();
        args.put("ControllerIP", new ObjectWritable("127.0.0.1"));
        // Maps the local configs path key to /configs, the server directory that holds the file.
        args.put("/opt/huawei/Bigdata/configs", new ObjectWritable("/configs"));
        // The port is passed as a string, wrapped in ObjectWritable like the other args.
        args.put("SftpServerPort", new ObjectWritable(String.valueOf(sshd.getPort())));
        upload.setArgs(args);
        ConfigGroup group = new ConfigGroup("stack", "files", "", "", false, 1L);
        group.addConfig("f", new HashMap<String, String>(Collections.singletonMap("value",
            "HBase/hbase-site.xml(1)")));
        File confDir = tmp.newFolder("agentconf");
        // create fetches the file named in the group into confDir; the assertion compares its
        // bytes with the server copy.
        upload.create(group, confDir);
        assertEquals("<configuration/>", new String(Files.readAllBytes(new File(confDir, "hbase-site.xml").toPath())));
    }
}
