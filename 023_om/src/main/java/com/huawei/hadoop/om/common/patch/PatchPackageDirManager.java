/*
 * Manages a directory holding patch archives and unpacked patch directories. The constructor wraps
 * each existing subdirectory in a PatchDirManager, and unzipPatchs extracts every .gz archive and
 * adds the resulting directories to the same list. validatePackageIntegrity checks the archives
 * against a single .sha256 file. Lookups such as findPatch, getPatchList and getMoudlePatchList
 * work only on that in-memory list, so directories that appear later by other means are not seen.
 * The delete methods remove archives, checksum files and VERSION files, and they log failures
 * instead of throwing.
 */
package com.huawei.hadoop.om.common.patch;

import com.huawei.hadoop.om.common.compression.TarHandler;
import com.huawei.hadoop.om.common.exceptions.OperationFailedException;
import com.huawei.hadoop.om.common.utils.Sha256Util;
import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchPackageDirManager {
    /**
     * Accepts names ending with the given suffix after lower-casing them with Locale.US, so
     * "P.TAR.GZ" matches ".gz"; the suffix itself must therefore be lower case.
     */
    private static class MyFileFilter implements FileFilter {
        private String type;

        MyFileFilter(String type) {
            this.type = type;
        }

        @Override
        public boolean accept(File pathname) {
            String filename = pathname.getName().toLowerCase(Locale.US);
            if (filename.endsWith(type)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static final String COMPRESSED_FILE_POSTFIX = ".gz";
    private static final String SHA256_FILE_POSTFIX = ".sha256";
    private static final String VERSION_FILE = "VERSION";
    private static final int SHA256_FILE_NUM = 1;
    private static final Logger LOG = LoggerFactory.getLogger(PatchPackageDirManager.class);

    /**
     * Root that holds the archives, the checksum file and the unpacked patch directories.
     */
    private File dirPath;
    /**
     * Shared by every lookup; holds both the directories found at construction and those added by
     * unzipPatchs.
     */
    private List<PatchDirManager> patchDirManagerList = new ArrayList<PatchDirManager>();

    public PatchPackageDirManager(String path) throws FileNotFoundException {
        ValidateUtil.checkNull(new String[]{path});
        this.dirPath = new File(path);

        if (!dirPath.exists()) {
            throw new FileNotFoundException("Patch package directory does not exist");
        }

        File[] files = dirPath.listFiles();
        for (File file : files) {
            // Only directories are considered. A subdirectory that PatchDirManager rejects is
            // logged and skipped, so one bad entry does not stop the scan.
            if (!file.isFile()) {
                try {
                    PatchDirManager patch = new PatchDirManager(file);
                    patchDirManagerList.add(patch);
                } catch (Exception e) {
                    LOG.warn("", e);
                }
            }
        }
    }

    /**
     * Returns false when there is no archive, and true otherwise, even if some extracted directory
     * could not be opened.
     */
    public boolean unzipPatchs() throws OperationFailedException {
        File[] zipFiles = dirPath.listFiles(new MyFileFilter(COMPRESSED_FILE_POSTFIX));
        if (ArrayUtils.isEmpty(zipFiles)) {
            return false;
        }
        TarHandler tarHandler = new TarHandler();

        for (File zipFile : zipFiles) {
            // Extraction must finish before the directory is opened, because PatchDirManager reads
            // it at once.
            tarHandler.extractFile(zipFile, dirPath);

            String patchName = zipFile.getName();
            // The name up to the first dot is taken as the expected directory: "patchA.tar.gz"
            // gives "patchA", while "1.2.tar.gz" gives "1".
            patchName = patchName.substring(0, patchName.indexOf("."));
            try {
                PatchDirManager patch = new PatchDirManager(dirPath + File.separator + patchName);
                patchDirManagerList.add(patch);
            } catch (FileNotFoundException e) {
                LOG.warn("There is a FileNotFoundException has occurred.");
            }
        }
        return true;
    }

    /**
     * Always returns true; an archive that cannot be deleted is only logged.
     */
    public boolean deleteAllCompressedPatchs() {
        File[] zipFiles = dirPath.listFiles(new MyFileFilter(COMPRESSED_FILE_POSTFIX));
        if (ArrayUtils.isEmpty(zipFiles)) {
            return true;
        }

        for (File zipFile : zipFiles) {
            if (!zipFile.delete()) {
                LOG.error("Delete {} error.", zipFile.getPath());
            }
        }
        return true;
    }

    /**
     * Returns false only for a null or missing home; otherwise it returns true whether or not each
     * deletion worked.
     */
    public boolean deleteChecksumAndVersionFile(File patchInstallHome) {
        if (patchInstallHome == null || !patchInstallHome.exists()) {
            LOG.error("Patch install home not exists.");
            return false;
        }

        // Removes only the .sha256 files directly inside the home, not those in its
        // subdirectories.
        File[] shaFiles = patchInstallHome.listFiles(new MyFileFilter(SHA256_FILE_POSTFIX));
        for (File shaFile : shaFiles) {
            LOG.info("Delete checksum file {}", shaFile.getName());
            if (!shaFile.delete()) {
                LOG.error("Delete {} error.", shaFile.getName());
            }
        }

        try {
            File versionFile =
                new File(patchInstallHome.getCanonicalPath() + File.separator + VERSION_FILE);
            if (versionFile.exists()) {
                LOG.info("Delete version file {}", versionFile.getName());
                if (!versionFile.delete()) {
                    LOG.error("Delete {} error.", versionFile.getName());
                }
            }
        } catch (IOException e) {
            LOG.error("", e);
        }

        return true;
    }

    /**
     * Needs exactly one .sha256 file and at least one archive. Every archive must be a regular
     * file that passes Sha256Util.check against that one checksum file.
     */
    public boolean validatePackageIntegrity() throws IOException {
        File[] sha256Files = dirPath.listFiles(new MyFileFilter(SHA256_FILE_POSTFIX));
        if (null != sha256Files && SHA256_FILE_NUM == sha256Files.length) {
            File sha256File = sha256Files[0];

            int lineCount = FileUtils.readLines(sha256File).size();
            File[] zipFiles = dirPath.listFiles(new MyFileFilter(COMPRESSED_FILE_POSTFIX));
            if (ArrayUtils.isEmpty(zipFiles)) {
                return false;
            }
            for (File zipFile : zipFiles) {
                if (zipFile.isDirectory()) {
                    return false;
                }
                if (!Sha256Util.check(sha256File, zipFile)) {
                    return false;
                }
                // Each verified archive uses up one checksum line. With 3 lines and 2 archives the
                // count ends at 1 and the check fails; with 2 lines and 2 archives it ends at 0
                // and passes.
                lineCount--;
            }
            if (lineCount > 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True when at least one listed version has a patch directory that contains the module.
     */
    public boolean moudleExist(List<String> patchList, MoudleType module) {
        List<String> modulePatchList = getMoudlePatchList(patchList, module);
        if (0 != modulePatchList.size()) {
            return true;
        }
        return false;
    }

    /**
     * Keeps input order and duplicates, and drops versions with no matching directory. A null or
     * empty list, or a null module, yields an empty list.
     */
    public List<String> getMoudlePatchList(List<String> patchList, MoudleType module) {
        List<String> modulePatchList = new ArrayList<String>();
        if ((CollectionUtils.isEmpty(patchList)) || (null == module)) {
            return modulePatchList;
        }
        for (String patch : patchList) {
            PatchDirManager patchDirManager = findPatch(patch);
            if ((null != patchDirManager) && (patchDirManager.moudleExist(module))) {
                modulePatchList.add(patch);
            }
        }
        return modulePatchList;
    }

    /**
     * Prefixes each entry with ROOT_PATH and the separator; for example, "P1" becomes ROOT_PATH +
     * "/P1" on Unix-like systems.
     */
    public static List<String> toPathList(List<String> patchList) {
        List<String> pathList = new ArrayList<String>();
        for (String patch : patchList) {
            pathList.add(PatchPackageUtil.ROOT_PATH + File.separator + patch);
        }
        return pathList;
    }

    /**
     * A null argument returns the internal list itself, so a caller that changes it changes this
     * manager. Otherwise it returns a new list of the patches whose version compareTo gives
     * exactly 1 against the given version.
     */
    public List<PatchDirManager> getPatchList(String fromVersionStr) {
        if (null == fromVersionStr) {
            return patchDirManagerList;
        }
        Version fromVersion = new PatchVersoin(fromVersionStr);

        List<PatchDirManager> retList = new ArrayList<PatchDirManager>();
        for (PatchDirManager patch : patchDirManagerList) {
            if (1 == patch.getVersion().compareTo(fromVersion)) {
                retList.add(patch);
            }
        }
        return retList;
    }

    /**
     * Returns the first patch whose version compares equal, or null if none does.
     */
    public PatchDirManager findPatch(String version) {
        Version needVersion = new PatchVersoin(version);
        for (PatchDirManager patch : patchDirManagerList) {
            if (0 == patch.getVersion().compareTo(needVersion)) {
                return patch;
            }
        }
        return null;
    }

}
