/*
 * Checks that the generated web-source and monitor-report message classes survive binary and
 * text-format round trips, expose descriptors that reflective tools can use, and reject malformed
 * input. Two builder helpers, sources() and reports(), supply fixed sample data. Each test
 * rebuilds that data instead of sharing state, so equality checks compare separately built
 * messages by value.
 */
package cyvavio.format.protobuf.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class CyvavioFormatTest {

  private static final String PACKAGE = "cyvavio.format.protobuf.web";

  /**
   * The first source sets every field, including two map entries and two aliases. The second sets
   * only id, driver and endpoint, so tests can check that unset optional fields report no
   * presence.
   */
  private static WebSources sources() {
    return WebSources.newBuilder()
        .addWebSources(SdmxWebSource.newBuilder()
            .setId("CENTRAL")
            .putNames("en", "Central statistics").putNames("fr", "Statistiques centrales")
            .setDriver("rest").setEndpoint("https://central.example.org/service")
            .putProperties("timeout", "30").putProperties("retries", "2")
            .addAliases("CENTRAL_OLD").addAliases("CENTRAL_V1")
            .setWebsite("https://central.example.org")
            .setMonitor("status:central")
            .setMonitorWebsite("https://status.example.org/central"))
        .addWebSources(SdmxWebSource.newBuilder()
            .setId("LABOUR").setDriver("rest").setEndpoint("https://labour.example.org/rest"))
        .build();
  }

  /**
   * The second report leaves uptime ratio and average response time unset, which
   * monitorReportsRoundTrip uses to confirm that presence survives parsing.
   */
  private static MonitorReports reports() {
    return MonitorReports.newBuilder()
        .setUriScheme("status")
        .addReports(MonitorReport.newBuilder()
            .setSource("CENTRAL").setStatus(MonitorStatus.UP)
            .setUptimeRatio(0.9987).setAverageResponseTime(412))
        .addReports(MonitorReport.newBuilder().setSource("LABOUR").setStatus(MonitorStatus.DOWN))
        .setCreationTime("2026-12-01T00:00:00Z")
        .setExpirationTime("2026-12-02T00:00:00Z")
        .build();
  }

  @Test
  public void webSourcesRoundTrip() throws Exception {
    WebSources read = WebSources.parseFrom(sources().toByteArray());
    // sources() builds a fresh instance here, so this compares field values, map entries included,
    // rather than object identity.
    assertEquals(sources(), read);
    // Index 1 is the LABOUR entry, which never had website or monitor fields set.
    SdmxWebSource bare = read.getWebSources(1);
    assertFalse(bare.hasWebsite());
    assertFalse(bare.hasMonitor());
    assertFalse(bare.hasMonitorWebsite());
  }

  @Test
  public void monitorReportsRoundTrip() throws Exception {
    MonitorReports read = MonitorReports.parseFrom(reports().toByteArray());
    assertEquals(reports(), read);
    MonitorReport down = read.getReports(1);
    assertFalse(down.hasUptimeRatio());
    assertFalse(down.hasAverageResponseTime());

    // Raw status number 7 matches no declared constant. Parsing it back shows that the getter
    // reports UNRECOGNIZED while the numeric value is kept.
    MonitorReport unknown = MonitorReport.parseFrom(
        MonitorReport.newBuilder().setStatusValue(7).build().toByteArray());
    assertEquals(MonitorStatus.UNRECOGNIZED, unknown.getStatus());
    assertEquals(7, unknown.getStatusValue());
  }

  @Test
  public void descriptorsServeGenericTools() throws Exception {
    FileDescriptor source = CyvavioSource.getDescriptor();
    assertEquals("cyvavio_source.proto", source.getName());
    assertEquals(PACKAGE, source.getPackage());
    // names keeps declaration order, so the order in this list matters.
    assertEquals(Arrays.asList("SdmxWebSource", "WebSources"), names(source));
    FileDescriptor monitor = CyvavioMonitor.getDescriptor();
    assertEquals("cyvavio_monitor.proto", monitor.getName());
    assertEquals(PACKAGE, monitor.getPackage());
    assertEquals(Arrays.asList("MonitorReport", "MonitorReports"), names(monitor));
    assertEquals("MonitorStatus", monitor.getEnumTypes().get(0).getName());

    WebSources.Builder sources = WebSources.newBuilder();
    // Printing to text and merging into an empty builder must reproduce the message exactly, so
    // any field the text parser cannot map back breaks the equality.
    TextFormat.merge(TextFormat.printer().printToString(sources()), sources);
    assertEquals(sources(), sources.build());
    MonitorReports.Builder reports = MonitorReports.newBuilder();
    TextFormat.merge(TextFormat.printer().printToString(reports()), reports);
    assertEquals(reports(), reports.build());

    Descriptor type = monitor.findMessageTypeByName("MonitorReports");
    // Parsing with only the descriptor shows that the schema alone can read the bytes. uri_scheme
    // is the proto field name, not the Java accessor.
    DynamicMessage dynamic = DynamicMessage.parseFrom(type, reports().toByteArray());
    assertEquals("status", dynamic.getField(type.findFieldByName("uri_scheme")));
    assertEquals(2, dynamic.getRepeatedFieldCount(type.findFieldByName("reports")));
  }

  @Test
  public void registerAllExtensionsAddsNothing() {
    ExtensionRegistry registry = ExtensionRegistry.newInstance();
    CyvavioSource.registerAllExtensions(registry);
    CyvavioMonitor.registerAllExtensions(registry);
    // The casts select the ExtensionRegistryLite overloads, so both registration paths run on the
    // same registry.
    CyvavioSource.registerAllExtensions((ExtensionRegistryLite) registry);
    CyvavioMonitor.registerAllExtensions((ExtensionRegistryLite) registry);
    for (FileDescriptor file : Arrays.asList(CyvavioSource.getDescriptor(), CyvavioMonitor.getDescriptor())) {
      for (Descriptor type : file.getMessageTypes()) {
        // An empty result for every top-level message type means no extensions of these types were
        // registered.
        assertTrue(registry.getAllImmutableExtensionsByExtendedType(type.getFullName()).isEmpty());
      }
    }
  }

  @Test
  public void malformedInputIsRejected() {
    byte[] bytes = sources().toByteArray();
    // Dropping the last 3 bytes cuts into the final length-delimited web source entry, whose
    // declared length then exceeds the remaining bytes.
    assertThrows(InvalidProtocolBufferException.class,
        () -> WebSources.parseFrom(Arrays.copyOf(bytes, bytes.length - 3)));
    // owner is not a field of MonitorReports, so the text parser throws instead of skipping it.
    assertThrows(TextFormat.ParseException.class,
        () -> TextFormat.merge("uri_scheme: \"status\" owner: \"me\"", MonitorReports.newBuilder()));
    assertThrows(IllegalArgumentException.class,
        () -> sources().getWebSources(0).getNamesOrThrow("de"));
  }

  /**
   * Collects only top-level message types, leaving out enums and nested types.
   */
  private static List<String> names(FileDescriptor file) {
    List<String> names = new ArrayList<>();
    for (Descriptor type : file.getMessageTypes()) {
      names.add(type.getName());
    }
    return names;
  }
}
