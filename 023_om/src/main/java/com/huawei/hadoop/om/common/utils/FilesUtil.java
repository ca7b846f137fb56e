/*
 * Static helpers built on java.nio and commons-io: copying and deleting directory trees with
 * Files.walkFileTree and the CopyDirVisitor and DeleteDirVisitor classes, moving one file into a
 * directory, hashing a file with SHA-256, applying fixed POSIX permission sets, and listing a
 * tree. The copy, move and hash methods report bad input by throwing FileNotFoundException, while
 * the others return false, an empty list or only log.
 */
package com.huawei.hadoop.om.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesUtil {
	private static final Logger LOG = LoggerFactory
			.getLogger(FilesUtil.class);


	public static void copyDirectory(File srcPath, File dstPath , boolean nofollowLinks)
            throws IOException {
		if (srcPath != null && srcPath.isDirectory()) {
			if (dstPath == null) {
				LOG.warn("Warn : Target dir is null, skip copy.");
				return;
			}
			// dst must be a directory
			if (dstPath.exists() && !dstPath.isDirectory()) {
				LOG.error("Error : Dst path {} is not a directory.", dstPath);
				throw new FileNotFoundException("Dst path is not a directory.");
			}
			// Both paths are canonicalized, so symbolic links in either are resolved before the
			// walk, and the isDirectory check above also follows links. A destination that does
			// not exist yet is accepted.
			java.nio.file.Path src =  FileSystems.getDefault().getPath(srcPath.getCanonicalPath());
			java.nio.file.Path dst =  FileSystems.getDefault().getPath(dstPath.getCanonicalPath());
			java.nio.file.Files.walkFileTree(src,
					new CopyDirVisitor(src, dst));
		} else {
			LOG.error("Error : Src dir does not exist, srcPath = {}.", srcPath);
			throw new FileNotFoundException("Src dir does not exist.");
		}
	}

	public static void copyDirectory(String srcPath, String dstPath , boolean nofollowLinks)
            throws IOException {
		if (StringUtils.isBlank(srcPath)) {
			LOG.error("Error : Src path does not exist, srcPath = {}.", srcPath);
			throw new FileNotFoundException("Src path does not exist.");
		}
		if (StringUtils.isBlank(dstPath)) {
			LOG.warn("Warn : Target dir is null, skip copy.");
			return;
		}
		java.nio.file.Path src =  FileSystems.getDefault().getPath(srcPath);
		java.nio.file.Path dst =  FileSystems.getDefault().getPath(dstPath);
		// This overload checks with NOFOLLOW_LINKS and does not canonicalize, so a source that is
		// a symbolic link to a directory is rejected here, though the File overload accepts it.
		if (!Files.isDirectory(src, new LinkOption[]{ LinkOption.NOFOLLOW_LINKS})) {
			LOG.error("Error : Src path {} is not a directory.", src);
			throw new FileNotFoundException("Src path does not exist.");
		}
		// dst must be a directory
		if (Files.exists(dst, new LinkOption[]{ LinkOption.NOFOLLOW_LINKS}) && !Files.isDirectory(dst, new LinkOption[]{ LinkOption.NOFOLLOW_LINKS})) {
			LOG.error("Error : Dst path {} is not a directory.", dst);
			throw new FileNotFoundException("Dst path does not exist.");
		}
		java.nio.file.Files.walkFileTree(src,
				new CopyDirVisitor(src, dst));
	}

	public static void deleteDirectory(File dstPath) throws IOException {
		if (dstPath != null && dstPath.exists()) {
			// The path is canonicalized first, so the directory test and the walk act on the
			// resolved location. Anything that is not a directory is removed with deleteIfExists;
			// a null or missing path only logs a warning.
			java.nio.file.Path dst =  FileSystems.getDefault().getPath(dstPath.getCanonicalPath());
			if (! Files.isDirectory(dst, new LinkOption[]{ LinkOption.NOFOLLOW_LINKS})) {
				java.nio.file.Files.deleteIfExists(dst);
				return;
			}
			java.nio.file.Files.walkFileTree(dst,
					new DeleteDirVisitor());
		} else {
			LOG.warn("Warn : Directory {} does not exist.", dstPath);
		}
	}

	public static void moveFileToDirectory(File srcFile, File destDir, boolean createDestDir) throws IOException {
		if (srcFile != null && destDir != null) {
			if (!srcFile.isFile()) {
				LOG.error("Src file {} does not exist.", srcFile);
				throw new FileNotFoundException("Src file does not exist.");
			}
			// dst must be a directory
			if (destDir.isFile()) {
				LOG.error("Dst dir {} is not a directory.", destDir);
				throw new FileNotFoundException("Dst dir is not a directory.");
			}
			FileUtils.moveFileToDirectory(srcFile, destDir, createDestDir);
		} else {
			LOG.error("Parameter error : srcFile = {}, destDir = {}.", srcFile, destDir);
			throw new FileNotFoundException("");
		}
	}

	/**
	 * 获取文件的sha256值
	 * 
	 * @param file
	 *            源文件类
	 * @return 返回sha256值
	 * @throws IOException
	 *             失败则抛出异常
	 */
	public static String getFileSha256(File file) throws IOException {
		String fileSha256 = "";
		if (null == file || !file.isFile()) {
			LOG.error("Get file sha256 value failed, file doesn't exist.");
			throw new FileNotFoundException("Get file sha256 value failed, file doesn't exist.");
		} else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				// sha256Hex returns the digest as 64 lowercase hex characters; read errors are
				// logged and rethrown, and the stream is closed quietly either way.
				fileSha256 = DigestUtils.sha256Hex(fis);
			} catch (IOException e) {
				LOG.error("Get file sha256 value failed. ", e);
				throw e;
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}
		return fileSha256;
	}
	
	public static boolean setGourpUserPermissions(String filePath) {
		if(StringUtils.isEmpty(filePath)) {
			LOG.error("file path is empty.");
			return false;
		}
		
		File file = new File(filePath);
		final Set<PosixFilePermission> fileChmodSet = new HashSet<>();
        // Owner read, write and execute plus group read and execute, nothing for others: mode
        // 0750.
        fileChmodSet.add(PosixFilePermission.OWNER_EXECUTE);
        fileChmodSet.add(PosixFilePermission.OWNER_READ);
        fileChmodSet.add(PosixFilePermission.OWNER_WRITE);
        fileChmodSet.add(PosixFilePermission.GROUP_EXECUTE);
        fileChmodSet.add(PosixFilePermission.GROUP_READ); 
        return setPermissions(file, fileChmodSet);
	}

	public static boolean setOwnerUserPermissions(String filePath) {
		if(StringUtils.isEmpty(filePath)) {
			LOG.error("file path is empty.");
			return false;
		}
		
		File file = new File(filePath);
		final Set<PosixFilePermission> fileChmodSet = new HashSet<>();
        // Owner read, write and execute only: mode 0700.
        fileChmodSet.add(PosixFilePermission.OWNER_EXECUTE);
        fileChmodSet.add(PosixFilePermission.OWNER_READ);
        fileChmodSet.add(PosixFilePermission.OWNER_WRITE); 
        return setPermissions(file, fileChmodSet);
	}

    private static boolean setPermissions(File file, Set<PosixFilePermission> fileChmodSet) {
        try {
            // The set replaces all existing permission bits instead of adding to them. Only
            // IOException maps to false; other exceptions from setPosixFilePermissions propagate.
            Files.setPosixFilePermissions(Paths.get(file.getCanonicalPath()), fileChmodSet);
            return true;
        } catch (IOException e) {
            LOG.error("Failed to change the file permiss.",e);
            return false;
        }
    }

	/**
	 * 获取指定目录下所有文件和目录
	 * @param path
	 * @return
	 */
	public static List<File> getAllFiles(String path) {
		List<File> allFiles = new ArrayList<>();
		if(StringUtils.isEmpty(path)) return allFiles;
		File f = new File(path);
		if(!f.exists())return allFiles;
		// The starting path is the first element and each directory is added by its own recursive
		// call, so the list holds directories and files in depth-first order: d holding a.txt and
		// sub/b.txt yields d, then a.txt, sub, b.txt in listing order.
		allFiles.add(f);
		if(f.isFile()) return allFiles;
		File[] fs = f.listFiles();
		if(fs == null) return allFiles;
		for(File file:fs)
		{
			if(file.isFile()) allFiles.add(file);
			else allFiles.addAll(getAllFiles(file.getPath()));
		}
		return allFiles;		
	}
}
