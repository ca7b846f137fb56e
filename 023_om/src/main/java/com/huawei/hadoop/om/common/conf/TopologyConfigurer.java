/*
 * Generates a Python rack-lookup script from the RACK_MAP entry of a config group. create reduces
 * the group's name to a bare file name under confDir. It writes the text from prepareFileContent
 * as UTF-8 and gives the file owner-only read, write and execute. prepareFileContent normalises
 * the map text with formatWithSingleQuotes, which strips braces and splits on colons. Through
 * quotifySubEntites and quotifyString it then re-wraps each trimmed token in single quotes. The
 * resulting script prints the mapped rack for each argument, or a default rack for unknown names
 * or no arguments. update throws and setArgs ignores its input.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopologyConfigurer implements Configurer {

    private static final Logger LOG = LoggerFactory.getLogger(TopologyConfigurer.class);

    private static final String FIELD_VALUE = "value";
    private static final String COMMA = ",";
    private static final String COLON = ":";
    private static final String BRACET_CLOSE = "}";
    private static final String BRACET_OPEN = "{";
    private static final String RACK_MAP = "RACK_MAP";

    private static final String NEW_LINE = "\n";
    private static final String SINGLE_QOUTES = "'";

    @Override
    public void update(ConfigGroup config) throws IOException {
        throw new UnsupportedOperationException("Update operation not suppoerted yet.");
    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        // A null group is logged and ignored, so no file is written and no exception reaches the
        // caller.
        if (null == config) {
            LOG.error("config is null.");
            return;
        }
        FileOutputStream fos = null;
        try {
            // Extract the File name from file being processed
            String fileName = config.getName();
            fileName = fileName.trim();
            fileName = new File(fileName).getName();

            File file = new File(confDir + File.separator + fileName);

            // Fetch the config map
            Map<String, Map<String, String>> configMap = config.getConfig();
            Preconditions.checkArgument(configMap != null, "Config Map is null for ConfigGroup" + fileName);

            // Write to file
            String fileContent = prepareFileContent(configMap);
            // Opening the stream creates the file, or truncates it if it already exists.
            fos = new FileOutputStream(file);
            fos.write(fileContent.getBytes("UTF-8"));

            // Set 700 permission
            Set<PosixFilePermission> fileChmodSet = new HashSet<PosixFilePermission>();
            fileChmodSet.add(PosixFilePermission.OWNER_READ);
            fileChmodSet.add(PosixFilePermission.OWNER_WRITE);
            fileChmodSet.add(PosixFilePermission.OWNER_EXECUTE);
            try {
                // Mode 700 lets the owner execute the script directly. A failure to set it is
                // rethrown as an IOException that carries the cause's text.
                Files.setPosixFilePermissions(Paths.get(file.getCanonicalPath()), fileChmodSet);
            } catch (IOException e) {
                throw new IOException("Failed to change the file permission," + file + "because " + e);
            }
        } finally {
            SyncIOUtil.sync(fos);
            IOUtils.closeStream(fos);
        }
    }

    private String prepareFileContent(Map<String, Map<String, String>> configMap) {
        Preconditions.checkArgument((configMap != null), "Input config is null.");

        // The map must hold RACK_MAP with a value field, because both lookups are dereferenced
        // without a check.
        String rackMap = configMap.get(RACK_MAP).get(FIELD_VALUE);
        rackMap = formatWithSingleQuotes(rackMap);

        StringBuilder builder = new StringBuilder();
        builder.append("import sys");
        builder.append(NEW_LINE);

        // This rack is returned for hosts missing from RACK_MAP and for a call with no arguments.
        builder.append("DEFAULT_RACK = \'/default/rack0\';");
        builder.append(NEW_LINE);

        builder.append("RACK_MAP =");
        builder.append(rackMap);
        builder.append(NEW_LINE);

        // With no arguments sys.argv holds only the script name, so a single default rack is
        // printed. Otherwise each argument is looked up, and the racks are printed space-separated
        // in argument order.
        builder.append("if len(sys.argv)==1:");
        builder.append(NEW_LINE);
        builder.append("    print(DEFAULT_RACK)");

        builder.append(NEW_LINE);
        builder.append("else:");
        builder.append(NEW_LINE);
        builder.append("    print(\" \".join([RACK_MAP.get(i, DEFAULT_RACK) for i in sys.argv[1:]]))");

        return builder.toString();
    }

    /**
     * Rebuilds the map text as a Python dict literal with quoted tokens. Braces are dropped, then
     * the text is split on colons, so each inner piece holds one value and the next key joined by
     * a comma. Those two are quoted separately. Example: {h1:/r1, h2:/r2} splits into h1, "/r1,
     * h2" and /r2, which gives {'h1':'/r1','h2':'/r2'}.
     */
    private String formatWithSingleQuotes(String rackMap) {
        rackMap = rackMap.replace(BRACET_OPEN, "");
        rackMap = rackMap.replace(BRACET_CLOSE, "");
        String[] rackEntities = rackMap.split(COLON);

        StringBuilder builder = new StringBuilder();
        builder.append(BRACET_OPEN);

        for (int i = 0; i < rackEntities.length; i++) {
            String entity = rackEntities[i];
            if (entity.contains(COMMA)) {
                quotifySubEntites(entity, builder);
            } else {
                quotifyString(entity, builder);
            }
            // A colon goes back only between pieces, so the output has as many separators as the
            // split consumed.
            if (i != rackEntities.length - 1) {
                builder.append(COLON);
            }
        }
        builder.append(BRACET_CLOSE);

        return builder.toString();
    }

    private void quotifySubEntites(String entity, StringBuilder builder) {
        // String.split drops trailing empty strings, so a piece ending in a comma yields no empty
        // quoted token.
        String[] split = entity.split(COMMA);
        for (int i = 0; i < split.length; i++) {
            quotifyString(split[i], builder);
            if (i != split.length - 1) {
                builder.append(COMMA);
            }
        }
    }

    private void quotifyString(String text, StringBuilder builder) {
        builder.append(SINGLE_QOUTES);
        // Trimming removes the space that usually follows a comma in the source map, as in the h2
        // token of the example above.
        builder.append(text.trim());
        builder.append(SINGLE_QOUTES);
    }

    @Override
    public void setArgs(Map<String, Writable> args) {

    }

}
