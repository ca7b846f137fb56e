/*
 * Deletes a tree when passed to Files.walkFileTree on its root: each file is removed as it is
 * visited, and each directory only after all its entries, so the root goes last.
 */
package com.huawei.hadoop.om.common.utils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Deletes a directory tree: files first, then each directory once it is empty.
 */
public class DeleteDirVisitor extends SimpleFileVisitor<Path> {
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.deleteIfExists(file);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // An error raised while iterating this directory is rethrown, ending the walk instead of
        // deleting a directory whose entries were not all visited.
        if (exc != null) {
            throw exc;
        }
        Files.deleteIfExists(dir);
        return FileVisitResult.CONTINUE;
    }
}
