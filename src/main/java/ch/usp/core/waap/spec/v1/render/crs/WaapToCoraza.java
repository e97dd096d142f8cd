/*
 * Adds a Coraza WASM web application firewall to an Envoy HTTP connection manager when the spec's
 * CRS mode is not DISABLED, then fills in its rule configuration in the rendered listeners YAML.
 * addCrsIfEnabled adds a filter whose plugin configuration is only a placeholder string.
 * setCrsInListenersYamlIfEnabled later replaces the YAML line holding that placeholder with CRS
 * JSON built from the spec's directives. Both calls use the same enabled check, so they must be
 * made in that order with the same spec.
 */
package ch.usp.core.waap.spec.v1.render.crs;

import ch.usp.core.waap.spec.WaapMapper;
import ch.usp.core.waap.spec.v1.render.WaapRenderUtil;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.crs.WaapCrs;
import ch.usp.core.waap.spec.v1.spec.crs.WaapCrsCorazaConfig;

import com.google.protobuf.Any;
import com.google.protobuf.StringValue;

import io.envoyproxy.envoy.config.core.v3.AsyncDataSource;
import io.envoyproxy.envoy.config.core.v3.DataSource;
import io.envoyproxy.envoy.config.route.v3.Route;
import io.envoyproxy.envoy.extensions.filters.http.wasm.v3.Wasm;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpConnectionManager;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpFilter;
import io.envoyproxy.envoy.extensions.wasm.v3.PluginConfig;
import io.envoyproxy.envoy.extensions.wasm.v3.VmConfig;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WaapToCoraza {

  private static final String CORAZA_WASM_VM_ID = "coraza-vm";
  /**
   * Packed as the plugin configuration string and later found in the YAML by substring match, so
   * this text must not appear anywhere else in the rendered output.
   */
  private static final String CRS_JSON_CONFIG_PLACEHOLDER = "crs-json-config-placeholder-104719361839476172";
  /**
   * Used as the filter name, as the base of the plugin config name and for per-route disabling, so
   * changing it keeps all three in step.
   */
  private static final String CORAZA_FILTER_NAME =
      "core.waap.listener.filters.http.httpFilter.wasm.coraza";

  public static void addCrsIfEnabled(
      WaapSpec waapSpec, HttpConnectionManager.Builder builder
  ) {
    if (isCrsEnabled(waapSpec.getCrs())) {
      // The filter wraps Wasm and PluginConfig with an empty root id and the placeholder
      // configuration, running under the V8 runtime with a fixed VM id and code loaded from a
      // local file.
      builder.addHttpFilters(
          HttpFilter.newBuilder().setName(CORAZA_FILTER_NAME).setTypedConfig(Any.pack(
              Wasm.newBuilder().setConfig(
                  PluginConfig.newBuilder().setName(CORAZA_FILTER_NAME + ".config").setRootId("")
                      .setConfiguration(Any.pack(StringValue.of(CRS_JSON_CONFIG_PLACEHOLDER)))
                      .setVmConfig(
                          VmConfig.newBuilder().setRuntime("envoy.wasm.runtime.v8")
                              .setVmId(CORAZA_WASM_VM_ID).setCode(
                                  AsyncDataSource.newBuilder().setLocal(
                                          DataSource.newBuilder()
                                              .setFilename("/opt/wasm/coraza/main.wasm")
                                              .build())
                                      .build())
                              .build())
                      .build()
              ).build())
          ).build()
      );
    }
  }


  /**
   * Replaces the line containing the CRS config placeholder in the listeners YAML with the
   * CRS JSON config as an indented block value.
   */
  public static String setCrsInListenersYamlIfEnabled(
      WaapSpec waapSpec, String listenersYaml
  ) {
    if (!isCrsEnabled(waapSpec.getCrs())) {
      return listenersYaml;
    }
    String crsJson = WaapMapper.crsToJson(getCorazaConfig(waapSpec));
    // Output lines are joined with \n plus one trailing newline, so line breaks in the input come
    // out as \n.
    return listenersYaml.lines().map(line -> {
          if (line.contains(CRS_JSON_CONFIG_PLACEHOLDER)) {
            int i;
            // Only spaces are counted, not tabs; the loop stays in bounds because a line that
            // contains the placeholder cannot be all spaces.
            for (i = 0; line.charAt(i) == ' '; i++) {
            }
            String prefixSpaces = line.substring(0, i);
            String indentedCrsJson = crsJson.lines()
                .map(jsonLine -> prefixSpaces + "  " + jsonLine)
                .collect(Collectors.joining("\n"));
            // The whole placeholder line becomes a YAML literal block at the same indent, with the
            // JSON indented two more spaces; e.g. a placeholder at 8 spaces gives "value: |" at 8
            // and JSON lines at 10.
            return prefixSpaces + "value: |\n" + indentedCrsJson;
          } else {
            return line;
          }
        })
        .collect(Collectors.joining("\n")) + "\n";
  }


  /**
   * Disable the Coraza WASM CRS WAF in the given route.
   */
  public static void disableCorazaFilterInRoute(Route.Builder routeBuilder) {
    WaapRenderUtil.disableFilterInRoute(CORAZA_FILTER_NAME, routeBuilder);
  }

  /**
   * The generated directives go into a one-entry map under the key "default", and that same key is
   * named as the default directive set.
   */
  private static WaapCrsCorazaConfig getCorazaConfig(WaapSpec waapSpec) {
    WaapCrsCorazaConfig config = new WaapCrsCorazaConfig();
    String defaultDirectivesName = "default";
    Map<String, List<String>> directivesMap = Map.of(
        defaultDirectivesName, WaapToCorazaDirectives.waapToCoraza(waapSpec)
    );
    config.setDirectives_map(directivesMap);
    config.setDefault_directives(defaultDirectivesName);
    return config;
  }

  private static boolean isCrsEnabled(WaapCrs waapCrs) {
    // A missing crs section counts as disabled, so both the filter and the YAML replacement are
    // skipped.
    return waapCrs != null && waapCrs.getMode() != WaapCrs.Mode.DISABLED;
  }

}
