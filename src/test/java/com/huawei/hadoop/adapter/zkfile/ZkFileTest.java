/*
 * Starts a Curator TestingServer for the class and checks the upload and download command-line
 * tools against it: a file uploaded to a znode downloads byte for byte the same, and wrong
 * argument counts or a missing local file end in exit code 1.
 */
package com.huawei.hadoop.adapter.zkfile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.MainRunner;

public class ZkFileTest {
    private static TestingServer zk;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startZk() throws Exception {
        // true starts the server at once, so its connect string is ready for every test.
        zk = new TestingServer(true);
    }

    @AfterClass
    public static void stopZk() throws Exception {
        zk.close();
    }

    @Test
    public void uploadedFileDownloadsTheSame() throws Exception {
        File in = tmp.newFile("in.txt");
        File out = new File(tmp.getRoot(), "out.txt");
        Files.write(in.toPath(), "first line\nsecond line".getBytes(StandardCharsets.UTF_8));
        // Arguments are the connect string, the znode path, the local file and the flag "false".
        UploadFileToZookeeper.main(new String[] {zk.getConnectString(), "/adapter/file", in.getPath(), "false"});
        DownloadFileFromZookeeper.main(new String[] {zk.getConnectString(), "/adapter/file", out.getPath()});
        // The text has no trailing newline, so any byte added or lost on the way would fail the
        // comparison.
        assertEquals("first line\nsecond line", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongArgumentCountOrMissingFileExitsOne() throws Exception {
        // MainRunner runs each main and reports its exit code: upload with two arguments, and
        // download with one, both give 1.
        assertEquals(1, MainRunner.run(UploadFileToZookeeper.class.getName(), zk.getConnectString(), "/a").exitCode);
        assertEquals(1, MainRunner.run(DownloadFileFromZookeeper.class.getName(), zk.getConnectString()).exitCode);
        // A correct argument count with a file that does not exist also gives 1.
        assertEquals(1, MainRunner.run(UploadFileToZookeeper.class.getName(), zk.getConnectString(), "/a",
            new File(tmp.getRoot(), "missing").getPath(), "false").exitCode);
    }
}
