/*
 * Turns one spec into Envoy file-based xDS YAML: clusters from routes and authentications, one
 * virtual host holding every route, one HTTP connection manager whose filters are added in a fixed
 * order, and one listener wrapping it. Listeners and clusters are printed as protobuf JSON, joined
 * into one Jackson object, optionally rewritten by the spec's JavaScript post-processing scripts,
 * and only then written as YAML. A WaapToEnvoyContext is handed to the renderers that take it, and
 * its static secrets and secret file mounts are read only after all of them have run.
 */
package ch.usp.core.waap.spec.v1.render;

import ch.usp.core.waap.spec.EnvoyPrototypes;
import ch.usp.core.waap.spec.v1.render.auth.WaapToEnvoyAuth;
import ch.usp.core.waap.spec.v1.render.crs.WaapToCoraza;
import ch.usp.core.waap.spec.v1.render.csrf.WaapToCsrf;
import ch.usp.core.waap.spec.v1.render.headers.WaapToEnvoyHeaders;
import ch.usp.core.waap.spec.v1.render.origin.WaapToEnvoyOriginBlocking;
import ch.usp.core.waap.spec.v1.render.resources.WaapToEnvoyResources;
import ch.usp.core.waap.spec.v1.render.route.WaapToEnvoyRoute;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.route.WaapRoute;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.StringValue;
import com.google.protobuf.util.JsonFormat;

import io.envoyproxy.envoy.config.cluster.v3.Cluster;
import io.envoyproxy.envoy.config.listener.v3.Filter;
import io.envoyproxy.envoy.config.listener.v3.FilterChain;
import io.envoyproxy.envoy.config.listener.v3.Listener;
import io.envoyproxy.envoy.config.route.v3.FilterConfig;
import io.envoyproxy.envoy.config.route.v3.RouteConfiguration;
import io.envoyproxy.envoy.config.route.v3.VirtualHost;
import io.envoyproxy.envoy.extensions.filters.http.csrf.v3.CsrfPolicy;
import io.envoyproxy.envoy.extensions.filters.http.custom_response.v3.CustomResponse;
import io.envoyproxy.envoy.extensions.filters.http.jwt_authn.v3.JwtAuthentication;
import io.envoyproxy.envoy.extensions.filters.http.lua.v3.Lua;
import io.envoyproxy.envoy.extensions.filters.http.oauth2.v3.OAuth2;
import io.envoyproxy.envoy.extensions.filters.http.rbac.v3.RBAC;
import io.envoyproxy.envoy.extensions.filters.http.router.v3.Router;
import io.envoyproxy.envoy.extensions.filters.http.wasm.v3.Wasm;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpConnectionManager;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpFilter;
import io.envoyproxy.envoy.extensions.http.custom_response.local_response_policy.v3.LocalResponsePolicy;
import io.envoyproxy.envoy.extensions.transport_sockets.tls.v3.UpstreamTlsContext;
import io.envoyproxy.envoy.extensions.upstreams.http.v3.HttpProtocolOptions;
import io.envoyproxy.envoy.type.matcher.v3.HttpResponseStatusCodeMatchInput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Renders a whole (validated) WaapSpec into Envoy config.
 */
public final class WaapToEnvoy {

    /**
     * Every type that the generated config packs into Any (each with the types of its file and
     * imports), for printing the config as JSON and for parsing it back.
     */
    public static final JsonFormat.TypeRegistry TYPE_REGISTRY = JsonFormat.TypeRegistry.newBuilder()
            .add(List.of(Listener.getDescriptor(), Cluster.getDescriptor(), HttpConnectionManager.getDescriptor(),
                    Router.getDescriptor(), RBAC.getDescriptor(), CsrfPolicy.getDescriptor(), Lua.getDescriptor(),
                    OAuth2.getDescriptor(), JwtAuthentication.getDescriptor(), Wasm.getDescriptor(),
                    StringValue.getDescriptor(), FilterConfig.getDescriptor(), CustomResponse.getDescriptor(),
                    LocalResponsePolicy.getDescriptor(), HttpResponseStatusCodeMatchInput.getDescriptor(),
                    UpstreamTlsContext.getDescriptor(), HttpProtocolOptions.getDescriptor()))
            .build();

    private static final JsonFormat.Printer JSON_PRINTER =
            JsonFormat.printer().usingTypeRegistry(TYPE_REGISTRY).preservingProtoFieldNames();
    /**
     * The single listener of the generated config is always given this name.
     */
    private static final String LISTENER_NAME = "core.waap.listener";
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * YAML is written without a leading "---" and quotes strings only where YAML needs them.
     */
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES));

    private WaapToEnvoy() {
        // utility
    }

    /**
     * The order of steps matters: routes must be in the virtual host before the connection manager
     * is built, filters are appended in the order Envoy runs them, and post-processing runs on the
     * complete listeners and clusters before YAML is written.
     */
    public static EnvoyConfigData waapToEnvoy(WaapSpec waapSpec) {
        // One context per render, so secrets and mounts from different specs never mix.
        WaapToEnvoyContext waapCtx = new WaapToEnvoyContext(waapSpec);

        // Route clusters come first and authentication clusters after them; the copy into an
        // ArrayList lets the second list be appended.
        List<Cluster> clusters = new ArrayList<>(WaapToEnvoyRoute.getClustersForRoutes(waapCtx));
        clusters.addAll(WaapToEnvoyAuth.getClustersForAuthentication(waapCtx));

        VirtualHost.Builder virtualHostBuilder = VirtualHost.newBuilder()
                .setName("core.waap.virtualHost")
                .addAllDomains(waapSpec.getHostnames());
        // Envoy tries routes in order and takes the first match, so technical-location and
        // static-file routes take precedence over the spec's own routes, which follow in spec
        // order.
        WaapToEnvoyAuth.addTechnicalLocationsRoutes(waapSpec, virtualHostBuilder);
        WaapToEnvoyResources.addStaticFileResourcesRoutes(waapSpec, virtualHostBuilder);
        for (WaapRoute waapRoute : waapSpec.getRoutes()) {
            virtualHostBuilder.addAllRoutes(WaapToEnvoyRoute.getRoutes(waapSpec, waapRoute));
        }
        WaapToEnvoyHeaders.addHeadersScriptDefinition(waapSpec, virtualHostBuilder);

        HttpConnectionManager.Builder hcmBuilder = HttpConnectionManager.newBuilder()
                .setStatPrefix("core_waap")
                .setRouteConfig(RouteConfiguration.newBuilder()
                        .setName("core.waap.routeConfig")
                        .addVirtualHosts(virtualHostBuilder.build())
                        .build());
        // Without this upgrade config, WebSocket upgrade requests are not proxied as WebSockets.
        if (waapSpec.isWebsocket()) {
            hcmBuilder.addUpgradeConfigs(HttpConnectionManager.UpgradeConfig.newBuilder().setUpgradeType("websocket").build());
        }
        // Filter order here is execution order: origin-blocking RBAC, then CSRF, then header,
        // authentication and error-page filters, then CRS, and the router last.
        WaapToEnvoyOriginBlocking.addFilterIfConfigured(waapSpec, hcmBuilder);
        WaapToCsrf.addCsrfFilter(waapCtx, hcmBuilder);
        // Header, authentication and error-page filters are collected in their own list and
        // appended together after CSRF.
        List<HttpFilter> httpFilters = new ArrayList<>();
        WaapToEnvoyHeaders.addHeadersRelatedFilters(waapSpec, httpFilters);
        WaapToEnvoyAuth.addAuthRelatedFilters(waapCtx, httpFilters);
        WaapToEnvoyResources.addCustomResponseFilterForErrorPagesIfConfigured(waapSpec, httpFilters);
        hcmBuilder.addAllHttpFilters(httpFilters);
        WaapToCoraza.addCrsIfEnabled(waapSpec, hcmBuilder);
        // The router is the terminal filter and must stay last; any filter added after it would
        // never see a request.
        hcmBuilder.addHttpFilters(HttpFilter.newBuilder()
                .setName("envoy.filters.http.router")
                .setTypedConfig(Any.pack(Router.getDefaultInstance()))
                .build());

        Listener listener = Listener.newBuilder()
                .setName(LISTENER_NAME)
                .setAddress(EnvoyPrototypes.newAddressFromSocketAddressAndPort("0.0.0.0",
                        waapSpec.getOperation().getEffectivePort()))
                .addFilterChains(FilterChain.newBuilder()
                        .addFilters(Filter.newBuilder()
                                .setName("envoy.filters.network.http_connection_manager")
                                .setTypedConfig(Any.pack(hcmBuilder.build()))
                                .build())
                        .build())
                .build();

        // Both arrays sit in one object, so a post-processing script can read and change listeners
        // and clusters together.
        ObjectNode config = JSON_MAPPER.createObjectNode();
        config.set("listeners", toJsonResources(List.of(listener)));
        config.set("clusters", toJsonResources(clusters));
        // Reassigned because postProcess returns a new object whenever scripts ran.
        config = postProcess(config, waapSpec.getNativeConfigPostProcessing());

        // WaapToCoraza works on the YAML text after post-processing, so scripts never see whatever
        // that step changes.
        String listenersYaml = WaapToCoraza.setCrsInListenersYamlIfEnabled(waapSpec, toResourcesYaml(config.get("listeners")));
        // Insertion order is kept, so files appear in the order WaapToEnvoyHeaders appends them.
        Map<String, String> configFiles = new LinkedHashMap<>();
        WaapToEnvoyHeaders.appendConfigs(waapSpec, configFiles);

        return EnvoyConfigData.builder()
                .listenersYaml(listenersYaml)
                .clustersYaml(toResourcesYaml(config.get("clusters")))
                .staticSecrets(waapCtx.getStaticSecrets())
                .secretFileMounts(waapCtx.getSecretFileMounts())
                .configFiles(configFiles)
                .build();
    }

    /**
     * Each resource as JSON of an Any, i.e. with its "@type", field names as in the proto files.
     */
    private static JsonNode toJsonResources(List<? extends Message> resources) {
        // Each resource is packed into Any so its JSON carries "@type", printed as text and read
        // back into a Jackson tree so it can be placed in the shared config object.
        try {
            var array = JSON_MAPPER.createArrayNode();
            for (Message resource : resources) {
                array.add(JSON_MAPPER.readTree(JSON_PRINTER.print(Any.pack(resource))));
            }
            return array;
        } catch (InvalidProtocolBufferException | JsonProcessingException e) {
            throw new RuntimeException("Failed to write Envoy config as JSON: " + e, e);
        }
    }

    /**
     * Wraps the array as {"resources": [...]}, the top-level shape of an Envoy file-based
     * resources file.
     */
    private static String toResourcesYaml(JsonNode resources) {
        try {
            return YAML_MAPPER.writeValueAsString(Map.of("resources", resources));
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to write Envoy config as YAML: " + e, e);
        }
    }

    /**
     * Runs each script, in list order, on the JavaScript object 'config' that holds the arrays
     * 'listeners' and 'clusters'; returns what the scripts leave in it.
     */
    private static ObjectNode postProcess(ObjectNode config, List<String> scripts) {
        // Without scripts the config is returned unchanged and no script engine is created.
        if (scripts == null || scripts.isEmpty()) {
            return config;
        }
        // A fresh engine per render, so variables a script leaves behind never reach the next
        // render.
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        int index = 0;
        try {
            // The config goes in as a JSON string and is parsed inside JavaScript, so scripts work
            // on plain JavaScript objects and arrays.
            engine.put("configJson", JSON_MAPPER.writeValueAsString(config));
            engine.eval("var config = JSON.parse(configJson);");
            // index counts the scripts that finished; if the second script throws, index is 1 and
            // the message names script #2.
            for (String script : scripts) {
                engine.eval(script);
                index++;
            }
            // Scripts must leave 'config' as an object, since the result is read back and cast to
            // ObjectNode.
            return (ObjectNode) JSON_MAPPER.readTree((String) engine.eval("JSON.stringify(config)"));
        } catch (ScriptException e) {
            // Only engine errors name a script; a failure to read the result back is reported
            // separately below.
            throw new RuntimeException("Failed to run nativeConfigPostProcessing script #" + (index + 1) + ": " + e.getMessage(), e);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to read post-processed Envoy config: " + e, e);
        }
    }

}
