package examples;

import com.huawei.hadoop.hbase.metric.model.ResponseModel;
import com.huawei.hadoop.hbase.metric.util.MetricClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Example of the 004 MetricClient library: GET a controller path, or POST a JSON file to it, and
 * print the answer. Usage: MetricClientExample host path [json-file]
 * (the port is hbase.metric.controller.port of the configuration).
 */
public class MetricClientExample {
  public static void main(String[] args) throws Exception {
    MetricClient client = MetricClient.getInstance(HBaseConfiguration.create(), args[0]);
    Header[] headers = {new BasicHeader("Content-Type", "application/json")};
    ResponseModel response = MetricClient.parseHttpEntity(args.length > 2
        ? client.post(args[1], headers, Files.readAllBytes(Paths.get(args[2])))
        : client.get(args[1], headers));
    System.out.println(response.getStatusCode() + " " + response.getContent());
    client.close();
  }
}
