/*
 * Supplies a log4j2 rollover strategy plugin that extends the default one with purging of old
 * archives, renumbering, compression through reflection and configurable permissions on compressed
 * output. On each rollover, rollover asks countFileIndex for the next archive index.
 * countFileIndex either takes one past the highest key of the matching files, or calls
 * purgeAscending, which deletes the oldest archives once the window is full and renames the rest
 * down by one. The index is formatted into the archive name, and the active file is renamed to
 * that name minus its compression extension. Compression, permission setting and custom actions
 * then run as the asynchronous part. Matching archives are found by scanning the archive directory
 * with a regular expression built from the file pattern, and are keyed 1..n by their sorted path
 * strings.
 */
package com.huawei.hadoop.hbase.log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LoggingException;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.FileExtension;
import org.apache.logging.log4j.core.appender.rolling.PatternProcessor;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescription;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescriptionImpl;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.CompositeAction;
import org.apache.logging.log4j.core.appender.rolling.action.FileRenameAction;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.appender.rolling.action.PosixViewAttributeAction;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.lookup.StrSubstitutor;
import org.apache.logging.log4j.core.pattern.NotANumber;

/**
 * HBaseRolloverStrategy.
 *
 */
@Plugin(name = "HBaseRolloverStrategy", category = "Core", printObject = true)
public class HBaseRolloverStrategy extends DefaultRolloverStrategy {

    /**
     * 无效的文件索引.
     */
    private static final int DEFAULT_FILE_INDEX = -1;

    /**
     * compressPermission.
     */
    private final String compressPermission;

    /**
     * HBaseRolloverStrategy.
     *
     * @param minIndex 最小索引
     * @param maxIndex 最大索引
     * @param useMax  max
     * @param compressionLevel 压缩级别
     * @param strSubstitutor 字符串替换
     * @param customActions customActions
     * @param stopCustomActionsOnError stopCustomActionsOnError
     * @param tempCompressedFilePatternString 临时压缩文件
     * @param compressPermissions compressPermissions
     */
    protected HBaseRolloverStrategy(final int minIndex, final int maxIndex, final boolean useMax,
        final int compressionLevel, final StrSubstitutor strSubstitutor, final Action[] customActions,
        final boolean stopCustomActionsOnError, final String tempCompressedFilePatternString,
        final String compressPermissions) {
        // The parent keeps the index window, compression level, substitutor, custom actions and
        // temporary compression pattern; only the permission string is held in this class.
        super(minIndex, maxIndex, useMax, compressionLevel, strSubstitutor, customActions, stopCustomActionsOnError,
            tempCompressedFilePatternString);
        // May be null or empty; rollover then falls back to the manager's file permissions, as it
        // also does when the string is not nine characters long.
        this.compressPermission = compressPermissions;
    }

    /**
     * HBaseRolloverStrategy.
     *
     * @param builder builder
     */
    protected HBaseRolloverStrategy(final Builder builder) {
        // Reads the values that Builder.build copied from the parent-built strategy, so this
        // constructor expects build to have run first.
        this(builder.minIndex, builder.maxIndex, builder.useMax, builder.compressionLevel, builder.strSubstitutor,
            builder.getCustomActions(), builder.isStopCustomActionsOnError(), builder.getTempCompressedFilePattern(),
            builder.compressPermissions);
    }

    /**
     * 获取Builder
     *
     * @return Builder
     */
    @PluginBuilderFactory
    public static Builder newBuilder() {
        // Referenced by the configuration through the plugin builder factory annotation;
        // compressPermissions is filled from the attribute of the same name.
        return new Builder();
    }

    /**
     * Builder.
     *
     */
    public static class Builder extends DefaultRolloverStrategy.Builder {

        /**
         * compressPermissions.
         */
        @PluginBuilderAttribute("compressPermissions")
        private String compressPermissions;

        /**
         * maxIndex.
         */
        private int maxIndex;

        /**
         * minIndex.
         */
        private int minIndex;

        /**
         * useMax.
         */
        private boolean useMax;

        /**
         * compressionLevel.
         */
        private int compressionLevel;

        /**
         * strSubstitutor.
         */
        private StrSubstitutor strSubstitutor;

        /**
         * HBaseRolloverStrategy.
         *
         * @return HBaseRolloverStrategy
         */
        @Override
        public HBaseRolloverStrategy build() {
            // The parent build resolves the index window and the other settings; its result serves
            // only as a source for the values copied below.
            final DefaultRolloverStrategy tmpRolloverStrategy = super.build();

            // This Builder's own private fields receive the resolved values because the strategy's
            // constructor reads them from here; without build they keep their Java defaults.
            maxIndex = tmpRolloverStrategy.getMaxIndex();
            minIndex = tmpRolloverStrategy.getMinIndex();
            useMax = tmpRolloverStrategy.isUseMax();
            compressionLevel = tmpRolloverStrategy.getCompressionLevel();
            strSubstitutor = tmpRolloverStrategy.getStrSubstitutor();

            return new HBaseRolloverStrategy(this);
        }

        /**
         * 获取 compressPermissions
         *
         * @return compressPermissions
         */
        public String getCompressPermissions() {
            return compressPermissions;
        }

        /**
         * 设置 compressPermissions
         *
         * @param compressPermissions compressPermissions
         */
        public void setCompressPermissions(final String compressPermissions) {
            this.compressPermissions = compressPermissions;
        }
    }

    /**
     * purgeAscending.
     *
     * @param lowIndex lowIndex
     * @param highIndex highIndex
     * @param manager manager
     * @return int
     */
    private int purgeAscending(final int lowIndex, final int highIndex, final RollingFileManager manager) {
        // Keys are positions 1..n in ascending path order, not the numbers written in the file
        // names.
        final SortedMap<Integer, Path> eligibleFiles = getEligibleFiles(manager, true);
        LOGGER.debug("Eligible files: {}", eligibleFiles);

        // 文件数达到上限时删除最早的文件，之后将剩余文件依次重命名
        final boolean renameFiles = isRenameFiles(lowIndex, highIndex, eligibleFiles);
        // Renaming happens only after at least one oldest archive was deleted. Each remaining file
        // is renamed to its key minus one, so after key 1 is deleted the files at keys 2 and 3
        // become [1] and [2]. Walking in ascending order frees each target name before the next
        // file needs it, when names already follow the keys.
        if (renameFiles) {
            for (final Map.Entry<Integer, Path> entry : eligibleFiles.entrySet()) {
                final File currentFile = entry.getValue().toFile();
                final String currentName = currentFile.getName();
                final File parentFile = currentFile.getParentFile();
                final String newRenameTo = renameToName(entry.getKey(), currentName);
                final Action action = new FileRenameAction(currentFile,
                    new File(parentFile, newRenameTo), true);
                try {
                    LOGGER.debug("HBaseRolloverStrategy.purgeAscending executing {}", action);
                    // A rename that reports failure or throws makes the whole purge return -1,
                    // which makes rollover return null.
                    if (!action.execute()) {
                        return DEFAULT_FILE_INDEX;
                    }
                } catch (final Exception ex) {
                    LOGGER.warn("Exception during purge in RollingFileAppender", ex);
                    return DEFAULT_FILE_INDEX;
                }
            }
        }

        // Still reaching the window size here means the deletions failed, so no free index is
        // left.
        if (eligibleFiles.size() >= highIndex - lowIndex + 1) {
            return DEFAULT_FILE_INDEX;
        }
        // Keys were not renumbered after renaming, so the old keys decide: with low 1, high 3 and
        // three archives, one is deleted, lastKey stays 3 and the index is 3. With two archives
        // and no deletion, lastKey 2 gives 3; with none, low is used.
        return eligibleFiles.size() > 0 ?
            (eligibleFiles.lastKey() < highIndex ? eligibleFiles.lastKey() + 1 : highIndex) : lowIndex;
    }

    /**
     * isRenameFiles.
     *
     * @param lowIndex lowIndex
     * @param highIndex highIndex
     * @param eligibleFiles eligibleFiles，符合条件的文件
     * @return boolean
     */
    private boolean isRenameFiles(final int lowIndex, final int highIndex,
        final SortedMap<Integer, Path> eligibleFiles) {
        // 文件数不小于允许的最大文件数时，删除最早的文件及其未压缩的临时文件
        final int maxFiles = highIndex - lowIndex + 1;
        boolean renameFiles = false;
        // Example: low 1 and high 3 give maxFiles 3, so with three archives the oldest is deleted
        // once and the loop stops at two, leaving room for the new archive.
        while (eligibleFiles.size() >= maxFiles) {
            // The first key is the lexically smallest path, which is treated as the oldest
            // archive.
            final int key = eligibleFiles.firstKey();
            final Path compressedLogFile = eligibleFiles.get(key);
            try {
                // The map entry is removed and the rename flag set only after a successful delete;
                // a failure ends the loop with the map still full, which purgeAscending turns into
                // -1.
                Files.delete(compressedLogFile);
                eligibleFiles.remove(key);
                renameFiles = true;
                LOGGER.debug("Deleting old compressed log file {}", compressedLogFile.toString());
            } catch (final IOException ioe) {
                LOGGER.error("Unable to delete {}, {}", key, compressedLogFile, ioe);
                break;
            }
            // Drops the last four characters, so a name ending in .zip yields the same name
            // without it, which is the name compression reads from.
            final String unCompressedLogFileName = compressedLogFile.toString()
                .substring(0, compressedLogFile.toString().length() - 4);
            try {
                // A missing uncompressed file is normal here; only an I/O error stops the loop,
                // after the archive itself has already been removed.
                Files.deleteIfExists(Paths.get(unCompressedLogFileName));
                LOGGER.debug("Deleting temp unCompressed log file {}", unCompressedLogFileName);
            } catch (final IOException ioe) {
                LOGGER.error("Unable to delete {}", unCompressedLogFileName, ioe);
                break;
            }
        }
        return renameFiles;
    }

    /**
     * renameToName.
     *
     * @param index 索引
     * @param currentName 当前的名字
     * @return String
     */
    private String renameToName(final int index, final String currentName) {
        // get the current filename prefix
        final int i = currentName.lastIndexOf(".[");
        // Keeps everything up to and including the dot before the last '[', so with index 3,
        // 'app.[7].log.zip' becomes 'app.[2].log.zip'; the number already in the name is ignored.
        // Without '.[' the prefix is empty.
        final String prefixName = currentName.substring(0, i + 1);

        return prefixName + "[" + (index - 1) + "]" + ".log.zip";
    }

    /**
     * getEligibleFiles.
     *
     * @param manager 生成器
     * @return SortedMap
     */
    protected SortedMap<Integer, Path> getEligibleFiles(final RollingFileManager manager) {
        // 获取符合条件的文件
        return getEligibleFiles(manager, true);
    }

    /**
     * getEligibleFiles.
     *
     * @param manager 生成器
     * @param isAscending isAscending
     * @return SortedMap
     */
    protected SortedMap<Integer, Path> getEligibleFiles(final RollingFileManager manager,
        final boolean isAscending) {
        final StringBuilder buf = new StringBuilder();
        final String pattern = manager.getPatternProcessor().getPattern();
        // The index slot is formatted with NotANumber.NAN so the name keeps a placeholder where
        // the archive number goes; the resulting string serves as the path whose directory is
        // scanned.
        manager.getPatternProcessor().formatFileName(strSubstitutor, buf, NotANumber.NAN);

        // With direct write there is no fixed active file name, so an empty string is passed.
        final String fileName = manager.isDirectWrite() ? "" : manager.getFileName();

        return getEligibleFiles(fileName, buf.toString(), pattern, isAscending);
    }

    /**
     * 获取符合条件的文件
     *
     * @param path path
     * @param pattern pattern
     * @return SortedMap
     */
    protected SortedMap<Integer, Path> getEligibleFiles(final String path, final String pattern) {
        // Passes an empty current file name and always asks for ascending order.
        return getEligibleFiles("", path, pattern, true);
    }

    /**
     * replaceWithStar.
     *
     * @param fileName  输入文件名
     * @param logfilePattern 输入的logFilePattern值
     * @return 将logfilePattern中的%d{yyyy-MM-dd_HH-mm-ss}根据fileName名修改成文件中时间格式
     */
    private String replaceWithStar(final String fileName, final String logfilePattern) {
        // Both positions come from the pattern's last name component, while the substrings below
        // cut the formatted file name. The text before %d{ must therefore have the same length in
        // both, and the rendered date must be as long as its format.
        final int startIndex = logfilePattern.indexOf("%d{");
        final int endIndex = logfilePattern.indexOf("}");

        final String start = fileName.substring(0, startIndex);
        // Length of the date format inside the braces: for %d{yyyy-MM-dd_HH-mm-ss} starting at 4,
        // the closing brace is at 26 and length is 19.
        final int length = endIndex - (startIndex + 3);
        // In that example the rendered 19-character date fills positions 4 to 22 of the file name,
        // so end starts at 23, just after it.
        final String end = fileName.substring(startIndex + length);

        // RegEx to match the 'yyyy-MM-dd_HH-mm-ss' part of the filenames
        final String datePattern = "\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}";

        // The result puts a regular expression for the fixed yyyy-MM-dd_HH-mm-ss shape where the
        // rendered date was, so archives from any time match, as long as their date has that
        // shape.
        if (start.endsWith(".")) {
            return start + datePattern + end;
        } else {
            return start + datePattern + end;
        }
    }

    /**
     * getEligibleFiles.
     *
     * @param currentFile currentFile
     * @param path path
     * @param logfilePattern logfilePattern
     * @param isAscending isAscending
     * @return SortedMap
     */
    protected SortedMap<Integer, Path> getEligibleFiles(final String currentFile, final String path,
        final String logfilePattern, final boolean isAscending) {
        final TreeMap<Integer, Path> eligibleFiles = new TreeMap<Integer, Path>();
        final File file = new File(path);
        // A bare name with no directory is scanned in the working directory. A missing directory
        // is created so the scan below can open it, and a failed creation is only logged.
        File parent = file.getParentFile();
        if (null == parent) {
            parent = new File(".");
        } else if (!parent.exists()) {
            final boolean res = parent.mkdirs();
            if (!res) {
                LOGGER.info("mkdirs {} is failed. ", parent.toPath());
            }
        }
        // Without %i in the pattern there are no numbered archives, so an empty map is returned
        // and callers fall back to their starting index.
        if (!logfilePattern.contains("%i")) {
            return eligibleFiles;
        }
        final Path dir = parent.toPath();

        String fileName = file.getName();
        // The inherited suffixLength removes a recognized compression extension from the formatted
        // name before it becomes the regular expression.
        final int suffixLength = suffixLength(fileName);
        if (suffixLength > 0) {
            fileName = fileName.substring(0, fileName.length() - suffixLength);
        }
        final File logfile = new File(logfilePattern);
        final String logdir = logfile.getName();
        // Only the last name component of the pattern is used, since matching is done on bare file
        // names within dir.
        final String replaceFileName = replaceWithStar(fileName, logdir);
        // Brackets are escaped so that a literal [n] in the name is not read as a character class.
        String filePattern = replaceFileName.replace("[", "\\[");
        filePattern = filePattern.replace("]", "\\]");
        // 索引位置在格式化时被填为 \0，这里替换为数字匹配
        filePattern = filePattern.replace("\0", "(\\d+)");
        // The trailing .* lets names with any further suffix match, while matches() requires the
        // rest to fit from the name's first character.
        final Pattern pattern = Pattern.compile(filePattern + ".*");
        LOGGER.info("filePattern = {}", pattern);
        final List<Path> pathList = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (final Path entry : stream) {
                final Matcher matcher = pattern.matcher(entry.toFile().getName());
                if (matcher.matches()) {
                    pathList.add(entry);
                }
            }
        } catch (final IOException ioe) {
            // A directory that cannot be read fails with a LoggingException rather than yielding
            // an empty list.
            throw new LoggingException("Error reading folder " + dir + " " + ioe.getMessage(), ioe);
        }

        // sort the files by filename
        pathList.sort(Comparator.comparing(Path::toString));

        final int pathListSize = pathList.size();
        for (int i = 0; i < pathListSize; i++) {
            // Keys start at 1 and follow sorted order with no gaps, independent of the digits
            // captured from each name.
            eligibleFiles.put(i + 1, pathList.get(i));
        }

        // The descending view keeps the same keys, only iterated from largest to smallest.
        return isAscending ? eligibleFiles : eligibleFiles.descendingMap();
    }

    /**
     * rollover.
     *
     * @param manager 生成
     * @return RolloverDescription
     * @throws SecurityException SecurityException
     */
    @Override
    public RolloverDescription rollover(final RollingFileManager manager) throws SecurityException {

        // A negative index means the window is disabled or no slot could be freed; returning null
        // makes the manager skip this rollover.
        final int fileIndex = countFileIndex(manager);
        if (fileIndex < 0) {
            return null;
        }
        final StringBuilder buf = new StringBuilder(255);
        manager.getPatternProcessor().formatFileName(strSubstitutor, buf, fileIndex);

        final String currentFileName = manager.getFileName();

        // The name is copied out of buf before createCompressAction runs, because that method may
        // clear and reuse buf for the temporary compressed name.
        String renameTo = buf.toString();
        // compressedName keeps the extension; it is where the compressed archive ends up and where
        // the permissions are applied.
        final String compressedName = renameTo;
        final FileExtension fileExtension = manager.getFileExtension();

        // 创建压缩动作
        Action compressAction = createCompressAction(manager, renameTo, buf, fileIndex);
        if (fileExtension != null) {
            // The active file is renamed to the archive name minus the extension's string form and
            // its dot. For example, 'app.[2].log.zip' becomes 'app.[2].log' when the extension
            // renders as three characters, and compression then produces the full name from it.
            renameTo = renameTo.substring(0, renameTo.length() - fileExtension.toString().length() - 1);
        }

        final Set<PosixFilePermission> permissionSet;
        // The configured value is used only when it is non-empty and exactly as long as the number
        // of POSIX permissions, nine, as in 'rw-r-----'; any other length falls back to the
        // manager's permissions.
        if (!StringUtils.isEmpty(compressPermission)
            && compressPermission.length() == PosixFilePermission.values().length) {
            // 可以动态配置压缩日志的权限
            permissionSet = PosixFilePermissions.fromString(compressPermission);
        } else {
            permissionSet = manager.getFilePermissions();
        }

        // Permissions are applied only when there is a compression step and the manager enables
        // attribute views. The permission action is chained after compression with stopOnError
        // false, so it still runs on the compressed name, at depth 1 and without following links.
        if ((compressAction != null) && manager.isAttributeViewEnabled()) {
            final Action posixAttributeViewAction;
            posixAttributeViewAction = PosixViewAttributeAction.newBuilder().withBasePath(compressedName)
                .withFollowLinks(false).withMaxDepth(1).withPathConditions(PathCondition.EMPTY_ARRAY)
                .withSubst(getStrSubstitutor()).withFilePermissions(permissionSet)
                .withFileOwner(manager.getFileOwner()).withFileGroup(manager.getFileGroup()).build();

            compressAction = new CompositeAction(Arrays.asList(compressAction, posixAttributeViewAction),
                false);
        }

        // The rename of the active file is the synchronous part and passes along the manager's
        // setting for empty files.
        final FileRenameAction renameAction = new FileRenameAction(
            new File(currentFileName), new File(renameTo), manager.isRenameEmptyFiles());
        // Compression, which may be null, and the configured custom actions are merged by the
        // inherited helper into the asynchronous part.
        final Action asyncAction = merge(compressAction, getCustomActions(), isStopCustomActionsOnError());

        // false marks the new active file as not appended to.
        return new RolloverDescriptionImpl(currentFileName, false, renameAction, asyncAction);
    }

    /**
     * countFileIndex.
     *
     * @param manager 文件生成器
     * @return int
     */
    private int countFileIndex(final RollingFileManager manager) {
        final int fileIndex;
        // 判断配置中最小值是否为Integer类型的最小值
        if (getMinIndex() == Integer.MIN_VALUE) {
            // 获取符合条件的日志文件
            final SortedMap<Integer, Path> eligibleFiles = getEligibleFiles(manager);
            // Example: four matching archives have keys 1..4, so the next index is 5. No files are
            // deleted in this branch, so archives keep accumulating.
            if (eligibleFiles.size() > 0) {
                // 获取最后的一个文件信息中的索引
                fileIndex = eligibleFiles.lastKey() + 1;
            } else {
                // 若不存在符合条件的文件，文件索引从1开始
                fileIndex = 1;
            }
        } else {
            // 判断配置中最大值是否小于0，或者无法生成压缩包
            if (getMaxIndex() < 0) {
                return -1;
            }
            final long startNanos = System.nanoTime();
            // Purging may delete and rename archives before the index is known; a negative result
            // is passed on so the rollover is skipped.
            fileIndex = purgeAscending(getMinIndex(), getMaxIndex(), manager);
            if (fileIndex < 0) {
                return -1;
            }
            if (LOGGER.isDebugEnabled()) {
                // toMillis truncates to whole milliseconds before the value is widened to double.
                final double durationMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()
                    - startNanos);
                LOGGER.debug("HBaseRolloverStrategy.purge() took {} milliseconds", durationMillis);
            }
        }
        return fileIndex;
    }

    /**
     * createCompressAction.
     *
     * @param manager 文件生成器
     * @param renameTo 重命名后的文件路径
     * @param buf StringBuilder
     * @param fileIndex fileIndex
     * @return Action
     * @throws SecurityException 内部异常的封装
     */
    private Action createCompressAction(final RollingFileManager manager, final String renameTo,
        final StringBuilder buf, final int fileIndex) throws SecurityException {
        final FileExtension fileExtension = manager.getFileExtension();
        final String compressedName = renameTo;
        Action compressAction = null;
        if (fileExtension != null) {
            final File renameToFile = new File(renameTo);
            // 从重命名后的名字中将.xxx后缀去掉
            final String nameWithoutExtension = renameTo.substring(0, renameTo.length() - manager.getFileExtension().toString().length() - 1);
            final Method createCompressActionMethod;

            try {
                // 通过反射的方式调用私有方法
                createCompressActionMethod = fileExtension.getClass()
                    .getDeclaredMethod("createCompressAction", String.class, String.class, boolean.class, int.class);
            } catch (NoSuchMethodException e) {
                // 不存在的方法将被捕获
                LOGGER.error("no such method error.", e);
                // A missing method aborts with SecurityException, which propagates out of
                // rollover, the one exception type rollover declares.
                throw new SecurityException(e.getMessage());
            }
            // setAccessible lets invoke reach the method even if it is not public. Both calls pass
            // the uncompressed name, a target name, true and the compression level.
            createCompressActionMethod.setAccessible(true);
            final PatternProcessor tmpCompressedFilePattern = getTempCompressedFilePattern();
            if (tmpCompressedFilePattern != null) {
                // buf is cleared and reused for the temporary name; the caller has already copied
                // its earlier contents.
                buf.delete(0, buf.length());
                tmpCompressedFilePattern.formatFileName(strSubstitutor, buf, fileIndex);
                final String tmpCompressedName = buf.toString();
                final File tmpCompressedNameFile = new File(tmpCompressedName);
                final File parentFile = tmpCompressedNameFile.getParentFile();
                // The temporary directory is created ahead of compression, and a failed mkdirs is
                // only logged.
                if (parentFile != null && !parentFile.exists()) {
                    final boolean res = parentFile.mkdirs();
                    if (!res) {
                        LOGGER.warn("mkdirs {} is failed. ", parentFile.toPath());
                    }
                }

                try {
                    // Compression writes to the temporary name, then a rename moves it to the
                    // final name; stopOnError true skips the rename if compression fails.
                    compressAction = new CompositeAction(
                        Arrays.asList(
                            (Action) createCompressActionMethod.invoke(fileExtension, nameWithoutExtension,
                                tmpCompressedName, true, getCompressionLevel()),
                            new FileRenameAction(tmpCompressedNameFile, renameToFile, true)),
                        true);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // 文件压缩报错提示，压缩操作被跳过
                    LOGGER.error("compression error.", e);
                }
            } else {
                try {
                    // Without a temporary pattern, the uncompressed file is compressed straight to
                    // the final archive name.
                    compressAction = (Action) createCompressActionMethod.invoke(fileExtension, nameWithoutExtension,
                        compressedName, true, getCompressionLevel());
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // A failure here is only logged, so compressAction stays null and rollover
                    // renames the active file without compressing it or setting permissions.
                    LOGGER.error("compression error.", e);
                }
            }
        }
        return compressAction;
    }

    /**
     * toString.
     *
     * @return String
     */
    @Override
    public String toString() {
        // Reports only the index window and useMax, not the permission string.
        return "HBaseRolloverStrategy (min=" + getMinIndex() + ", max=" + getMaxIndex() + ", useMax=" + isUseMax()
            + ")";
    }
}
