/*
 * Reads one unpacked patch directory. Each constructor checks its argument, then parse validates
 * the path, builds a PatchVersoin from the directory name and records which recognized module
 * subdirectories it contains. Later calls only query that snapshot, except delete, which removes
 * the whole directory tree from disk.
 */
package com.huawei.hadoop.om.common.patch;

import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PatchDirManager {
    private File patchFile;
    /**
     * Filled once by parse, in listing order; child names that are not module names are skipped.
     */
    private List<MoudleType> moudleList = new ArrayList<MoudleType>();
    private Version version;

    public PatchDirManager(String dirPath) throws FileNotFoundException {
        ValidateUtil.checkNull(new String[]{dirPath});
        this.patchFile = new File(dirPath);
        parse();
    }

    public PatchDirManager(File file) throws FileNotFoundException {
        ValidateUtil.checkNull(file);
        this.patchFile = file;
        parse();
    }

    /**
     * Answers from the list built at construction, not from the disk.
     */
    public boolean moudleExist(MoudleType module) {
        ValidateUtil.checkNull(module);
        return (moudleList.contains(module));
    }

    public Version getVersion() {
        return version;
    }

    public List<MoudleType> getMoudleList() {
        return moudleList;
    }

    public void delete() throws IOException {
        FileUtils.deleteDirectory(patchFile);
    }

    public String getPatchName() {
        return patchFile.getName();
    }

    private void parse() throws FileNotFoundException {
        // A missing path fails with FileNotFoundException and a plain file with
        // IllegalArgumentException; only directories go on.
        if (!patchFile.exists()) {
            throw new FileNotFoundException();
        }
        if (patchFile.isFile()) {
            throw new IllegalArgumentException();
        }

        // The directory's own name is taken as its version string.
        version = new PatchVersoin(patchFile.getName());

        File[] files = patchFile.listFiles();
        for (File file : files) {
            MoudleType type = MoudleType.valueOfFileName(file.getName());
            if (null != type) {
                moudleList.add(type);
            }
        }
    }
}
