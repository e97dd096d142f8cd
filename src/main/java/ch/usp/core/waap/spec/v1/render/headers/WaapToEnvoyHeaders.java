/*
 * Wires a Lua header-filter script into the Envoy configuration from the spec's header filtering
 * settings. It adds a per-virtual-host entry pointing at the script file, an HTTP filter with an
 * empty Lua config, and a generated config file stored in a name-to-content map. Each of the three
 * entry points does nothing when both request and response filtering are disabled. A spec without
 * header filtering settings is treated as a default WaapHeaderFiltering.
 */
package ch.usp.core.waap.spec.v1.render.headers;

import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.headers.WaapHeaderFiltering;

import com.google.protobuf.Any;

import io.envoyproxy.envoy.config.core.v3.DataSource;
import io.envoyproxy.envoy.config.route.v3.VirtualHost;
import io.envoyproxy.envoy.extensions.filters.http.lua.v3.Lua;
import io.envoyproxy.envoy.extensions.filters.http.lua.v3.LuaPerRoute;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpFilter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class WaapToEnvoyHeaders {

    private static final String HEADER_FILTER_SCRIPT_PATH = "/opt/lua/header-filter";
    private static final String HEADER_FILTER_SCRIPT_FILENAME = "header_filter.lua";
    private static final String DEFAULT_CONFIG_FILENAME = "header_filter_config.lua";

    private WaapToEnvoyHeaders() {
        // utility
    }

    public static void addHeadersScriptDefinition(WaapSpec waapSpec, VirtualHost.Builder virtualHostBuilder) {
        if (isHeaderFilteringDisabled(waapSpec)) {
            return;
        }

        LuaPerRoute scriptDef = LuaPerRoute.newBuilder()
            .setSourceCode(DataSource.newBuilder()
                .setFilename(HEADER_FILTER_SCRIPT_PATH + "/" + HEADER_FILTER_SCRIPT_FILENAME)
                .build())
            .build();

        // The per-filter config key equals the HTTP filter name set in addHeadersRelatedFilters;
        // Envoy matches them by that name, so renaming one without the other separates the script
        // source from the filter.
        virtualHostBuilder.putTypedPerFilterConfig(HEADER_FILTER_SCRIPT_FILENAME, Any.pack(scriptDef));
    }

    public static void addHeadersRelatedFilters(WaapSpec waapSpec, List<HttpFilter> httpFilters) {
        if (isHeaderFilteringDisabled(waapSpec)) {
            return;
        }

        // The filter carries no inline source code; the script comes from the per-virtual-host
        // entry keyed by this same name.
        httpFilters.add(HttpFilter.newBuilder()
            .setName(HEADER_FILTER_SCRIPT_FILENAME)
            .setTypedConfig(Any.pack(Lua.newBuilder()
                .build()))
            .build()
        );
    }

    public static void appendConfigs(WaapSpec waapSpec, Map<String, String> configMap) {
        WaapHeaderFiltering headers = getHeaderFilteringOrDefault(waapSpec);
        if (isHeaderFilteringDisabled(headers)) {
            return;
        }

        String defaultConfigContent = FilterConfigGenerator.generate(headers);
        // An existing entry under the same filename is overwritten.
        configMap.put(DEFAULT_CONFIG_FILENAME, defaultConfigContent);
    }

    private static boolean isHeaderFilteringDisabled(WaapSpec waapSpec) {
        return isHeaderFilteringDisabled(getHeaderFilteringOrDefault(waapSpec));
    }

    private static boolean isHeaderFilteringDisabled(WaapHeaderFiltering headerFiltering) {
        // Filtering counts as disabled only when both directions are off; one enabled direction
        // keeps the filter, script and config.
        return !headerFiltering.getRequest().isEnabled()
            && !headerFiltering.getResponse().isEnabled();
    }

    private static WaapHeaderFiltering getHeaderFilteringOrDefault(WaapSpec waapSpec) {
        return getHeaderFilteringOrDefault(waapSpec.getHeaderFiltering());
    }

    private static WaapHeaderFiltering getHeaderFilteringOrDefault(WaapHeaderFiltering headerFiltering) {
        // The default object is created fresh on each call and is never stored back into the spec.
        return Optional.ofNullable(headerFiltering)
            .orElseGet(WaapHeaderFiltering::new);
    }
}
