/*
 * Leading option pairs are consumed first: -count sets the number of rounds, and any other dash
 * option sets the period. When only the DiskSpaceCollector class name remains, its singleton's
 * disk data is printed once. Otherwise the plug-in is built by reflection with key=value arguments
 * as Properties, given those if it accepts configurations, and collected count times with period
 * seconds of sleep between rounds. collect prefers the report interface and otherwise casts to the
 * configuration adapter.
 */
package stubs.om;

import com.huawei.hadoop.fm.monitor.disk.DiskSpaceCollector;
import com.huawei.hadoop.fm.monitor.disk.DiskSpaceCollectorData;
import com.huawei.hadoop.om.extern.monitor.bean.CollectContext;
import com.huawei.hadoop.om.extern.monitor.interfaces.IMonitorCollectNeedConfigurationsAdapter;
import com.huawei.hadoop.om.extern.monitor.interfaces.IMonitorCollectReportAdapter;
import com.huawei.hadoop.om.extern.monitor.model.PMData;
import com.huawei.hadoop.om.extern.monitor.table.DataColumn;
import com.huawei.hadoop.om.extern.monitor.table.DataRow;
import com.huawei.hadoop.om.extern.monitor.table.DataTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the monitor agent's part (the agent is not part of this project): loads a
 * collector or report plug-in by class name, hands it its properties (key=value arguments), asks
 * for the metrics named on the command line and prints the result; with -count it collects that
 * many times in the one process, -period seconds apart (default 15, longer than the beans' 10 s cache).
 *
 * Usage: MonitorAgentHost [-count n] [-period seconds] pluginClass metric[,metric...] [key=value ...]
 *        MonitorAgentHost com.huawei.hadoop.fm.monitor.disk.DiskSpaceCollector
 * (the disk-space collector is a singleton configured from $BIGDATA_HOME/etc/*HMaster)
 */
public class MonitorAgentHost {
    public static void main(String[] args) throws Exception {
        int count = 1;
        long period = 15;
        while (args.length > 1 && args[0].startsWith("-")) {
            if ("-count".equals(args[0])) {
                count = Integer.parseInt(args[1]);
            } else {
                period = Long.parseLong(args[1]);
            }
            args = Arrays.copyOfRange(args, 2, args.length);
        }
        if (args.length == 1 && DiskSpaceCollector.class.getName().equals(args[0])) {
            DiskSpaceCollectorData disk = DiskSpaceCollector.getInstance().getHbaseDiskData();
            System.out.println("diskspaceM=" + disk.getDiskspaceM() + " diskspaceUsedM=" + disk.getDiskspaceUsedM()
                + " diskspaceNonUsedM=" + disk.getDiskspaceNonUsedM() + " diskspaceUsedRate=" + disk.getDiskspaceUsedRate());
            return;
        }
        if (args.length < 2) {
            System.err.println("Usage: MonitorAgentHost [-count n] [-period seconds] pluginClass metric[,metric...]"
                + " [key=value ...]");
            System.exit(1);
        }
        Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        List<String> metrics = Arrays.asList(args[1].split(","));
        Properties props = new Properties();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            props.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        if (plugin instanceof IMonitorCollectNeedConfigurationsAdapter) {
            ((IMonitorCollectNeedConfigurationsAdapter) plugin).setConfigurations(props);
        }
        for (int round = 1; round <= count; round++) {
            if (round > 1) {
                Thread.sleep(period * 1000);
                System.out.println("-- collection " + round);
            }
            collect(plugin, metrics, props);
        }
    }

    private static void collect(Object plugin, List<String> metrics, Properties props) throws Exception {
        if (plugin instanceof IMonitorCollectReportAdapter) {
            for (String metric : metrics) {
                DataTable table = ((IMonitorCollectReportAdapter) plugin).collect(metric, new CollectContext(props));
                System.out.println("== " + metric);
                if (table == null) {
                    System.out.println("(no table)");
                    continue;
                }
                List<String> columns = new ArrayList<String>();
                for (DataColumn column : table.getMetaData().getColumns()) {
                    columns.add(column.getName());
                }
                System.out.println(columns);
                for (DataRow row : table.getRows() == null ? new ArrayList<DataRow>() : table.getRows()) {
                    System.out.println(row);
                }
            }
            return;
        }
        List<PMData> data = ((IMonitorCollectNeedConfigurationsAdapter) plugin).collectMonitorDatas(metrics);
        if (data == null) {
            System.out.println("(no data)");
            return;
        }
        for (PMData item : data) {
            System.out.println(item);
        }
    }
}
