/*
 * Mirrors the tree under src into dst when passed to Files.walkFileTree on src, rebuilding each
 * visited path relative to src under dst. Each directory is created before its contents are
 * visited, so every file copy finds its parent directory already in place.
 */
package com.huawei.hadoop.om.common.utils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies a directory tree from src to dst, creating dst and its sub directories as needed.
 */
public class CopyDirVisitor extends SimpleFileVisitor<Path> {
    private final Path src;

    private final Path dst;

    public CopyDirVisitor(Path src, Path dst) {
        this.src = src;
        this.dst = dst;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // Relativizing and then converting to a string lets the path resolve against dst even when
        // dst is on another file system; src itself maps to dst, and /a/b under src /a maps to
        // dst/b.
        Path target = dst.resolve(src.relativize(dir).toString());
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(target);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // NOFOLLOW_LINKS copies a symbolic link as a link, not its target; REPLACE_EXISTING makes
        // a rerun overwrite earlier copies.
        Files.copy(file, dst.resolve(src.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
        return FileVisitResult.CONTINUE;
    }
}
