package cyvavio.format.protobuf.web;

import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a web-source list and a monitor-report list in protobuf text format, writes each to bytes,
 * reads the bytes back and prints what it read.
 */
public final class Example {

  private Example() {
  }

  public static void main(String[] args) throws IOException {
    WebSources.Builder sources = WebSources.newBuilder();
    TextFormat.merge(read(args[0]), sources);
    System.out.println(WebSources.parseFrom(sources.build().toByteArray()));

    MonitorReports.Builder reports = MonitorReports.newBuilder();
    TextFormat.merge(read(args[1]), reports);
    System.out.println(MonitorReports.parseFrom(reports.build().toByteArray()));
  }

  private static String read(String file) throws IOException {
    return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
  }
}
