/*
 * Renders WaapSpec objects through WaapToEnvoy and checks the resulting Envoy listener, cluster,
 * secret and config-file output by parsing the YAML back into Envoy protobuf messages. The first
 * test uses the validated example spec and pins the HTTP filter order, route prefixes and embedded
 * Coraza settings. The second turns off CRS and header filtering to show which filters and files
 * then disappear. The third runs JavaScript post-processing scripts over the rendered config. All
 * three go through parseResources, which relies on the renderer's own type registry.
 */
package ch.usp.core.waap.spec.v1.render;

import static ch.usp.core.waap.spec.TestSpecs.exampleSpec;
import static ch.usp.core.waap.spec.TestSpecs.spec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.usp.core.waap.spec.v1.spec.WaapSpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.protobuf.Any;
import com.google.protobuf.util.JsonFormat;

import io.envoyproxy.envoy.config.cluster.v3.Cluster;
import io.envoyproxy.envoy.config.listener.v3.Listener;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpConnectionManager;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WaapToEnvoyTest {

    /**
     * Reads the rendered YAML into a Jackson tree so that parseResources can turn each resource
     * back into JSON for the protobuf parser.
     */
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    @Test
    void rendersExampleSpecIntoLoadableEnvoyConfig() throws Exception {
        WaapSpec spec = exampleSpec();
        // The spec is validated before rendering, so a broken example fails here rather than as a
        // confusing render error.
        spec.validate();
        EnvoyConfigData config = WaapToEnvoy.waapToEnvoy(spec);

        Listener listener = parseResources(config.getListenersYaml(), Listener.class).get(0);
        assertEquals(8080, listener.getAddress().getSocketAddress().getPortValue());
        // The HttpConnectionManager is expected as the first network filter of the first filter
        // chain, and unpack throws if the typed config holds another message type.
        HttpConnectionManager hcm = listener.getFilterChains(0).getFilters(0).getTypedConfig().unpack(HttpConnectionManager.class);
        String prefix = "core.waap.listener.filters.http.httpFilter.";
        // The expected order is origin blocking, CSRF, Lua header filter, OAuth2 and then JWT for
        // the referenced auth, error pages, the Coraza WASM filter and finally the router, which
        // must stay last.
        assertEquals(List.of(prefix + "rbac.originBlocking", "envoy.filters.http.csrf", "header_filter.lua",
                        prefix + "oauth2.auth-shop-login", prefix + "jwt.auth-shop-login", "envoy.filters.http.errorPages",
                        prefix + "wasm.coraza", "envoy.filters.http.router"),
                hcm.getHttpFiltersList().stream().map(HttpFilter::getName).toList());
        var virtualHost = hcm.getRouteConfig().getVirtualHosts(0);
        assertEquals(List.of("shop.example.com"), virtualHost.getDomainsList());
        // The OAuth callback prefix of the auth comes first, then the static resource, then the
        // spec routes, where "/api/" appears twice.
        assertEquals(List.of("/core-waap/oauth/shop-login/", "/res/logo.png", "/api/", "/api/", "/admin/"),
                virtualHost.getRoutesList().stream().map(r -> r.getMatch().getPrefix()).toList());
        assertTrue(virtualHost.containsTypedPerFilterConfig("header_filter.lua"));
        // The Coraza settings travel as a JSON text inside a StringValue, so they are checked as
        // raw YAML text rather than through a parsed proto field.
        assertTrue(config.getListenersYaml().contains("""
                                '@type': type.googleapis.com/google.protobuf.StringValue
                                value: |
                                  {
                                    "directives_map" : {
                """));
        assertTrue(config.getListenersYaml().contains("\"default_directives\" : \"default\""));

        assertEquals(List.of("core.waap.cluster.backend-api_shop_svc-8443-auto", "core.waap.cluster.backend-admin_shop_svc-8080-h1",
                        "core.waap.cluster.auth-shop-login"),
                parseResources(config.getClustersYaml(), Cluster.class).stream().map(Cluster::getName).toList());
        // Only the HMAC secret is inline in the example, so it is the only static secret, and the
        // client secret is mounted from a file instead.
        assertEquals(List.of("oauth-shop-login-hmacSecret"), List.copyOf(config.getStaticSecrets().keySet()));
        assertEquals("shop-login-client-secret",
                config.getSecretFileMounts().get("/etc/envoy/secrets/oauth/shop-login/clientSecret").getName());
        assertTrue(config.getConfigFiles().get("header_filter_config.lua").contains("\"x-request-id\""));
    }

    @Test
    void crsDisabledAndWebsocketAndNoHeaderFiltering() throws Exception {
        EnvoyConfigData config = WaapToEnvoy.waapToEnvoy(spec("""
                websocket: true
                crs: {mode: DISABLED}
                headerFiltering: {request: {enabled: false}, response: {enabled: false}}
                """));

        HttpConnectionManager hcm = parseResources(config.getListenersYaml(), Listener.class).get(0)
                .getFilterChains(0).getFilters(0).getTypedConfig().unpack(HttpConnectionManager.class);
        // With no auth, origin blocking, header filtering or CRS left, only the CSRF filter and
        // the router remain.
        assertEquals(List.of("envoy.filters.http.csrf", "envoy.filters.http.router"),
                hcm.getHttpFiltersList().stream().map(HttpFilter::getName).toList());
        assertEquals("websocket", hcm.getUpgradeConfigs(0).getUpgradeType());
        assertFalse(config.getListenersYaml().contains("directives_map"));
        // No config files are produced once header filtering is off, which matches the Lua config
        // file seen in the first test.
        assertTrue(config.getConfigFiles().isEmpty());
    }

    @Test
    void postProcessingScriptsChangeTheOutput() throws Exception {
        WaapSpec spec = spec("");
        // Scripts run in list order on one shared config object, so the second script sees the
        // timeout set by the first.
        spec.setNativeConfigPostProcessing(List.of(
                "config.clusters[0].connect_timeout = '9s';",
                "config.clusters.push(JSON.parse(JSON.stringify(config.clusters[0])));"
                        + "config.clusters[1].name = config.clusters[0].connect_timeout;"));

        List<Cluster> clusters = parseResources(WaapToEnvoy.waapToEnvoy(spec).getClustersYaml(), Cluster.class);
        // The string '9s' written by the script is parsed into a Duration of 9 seconds.
        assertEquals(9, clusters.get(0).getConnectTimeout().getSeconds());
        assertEquals("9s", clusters.get(1).getName());

        // The first script succeeds and the second is a syntax error, so the message is expected
        // to name the failing script as #2, which means numbering starts at 1.
        spec.setNativeConfigPostProcessing(List.of("config.clusters = [];", "config.clusters.push("));
        RuntimeException e = assertThrows(RuntimeException.class, () -> WaapToEnvoy.waapToEnvoy(spec));
        assertTrue(e.getMessage().startsWith("Failed to run nativeConfigPostProcessing script #2"), e.getMessage());
    }

    /**
     * YAML to JSON to protos, through the renderer's type registry.
     */
    private static <T extends com.google.protobuf.Message> List<T> parseResources(String yaml, Class<T> type) throws Exception {
        // The registry lets the parser resolve each "@type", including the nested ones such as the
        // HTTP connection manager's typed config.
        JsonFormat.Parser parser = JsonFormat.parser().usingTypeRegistry(WaapToEnvoy.TYPE_REGISTRY);
        List<T> resources = new ArrayList<>();
        for (JsonNode resource : YAML_MAPPER.readTree(yaml).get("resources")) {
            Any.Builder any = Any.newBuilder();
            // Merging into an Any keeps the resource's "@type", so unpack can later check it
            // against the requested class.
            parser.merge(resource.toString(), any);
            resources.add(any.build().unpack(type));
        }
        return resources;
    }
}
