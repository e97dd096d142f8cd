/*
 * Renders small specs with single renderer classes and checks the resulting Envoy protobuf
 * messages field by field. Each test builds a spec from the one-route base in TestSpecs.spec plus
 * extra YAML. It then feeds the spec to one renderer (routes and clusters, CSRF, Lua header filter
 * config, static resources and error pages, origin blocking) and unpacks typed configs from Any to
 * compare values. Route index 0 is always the base route to backend:80, so routes added in a test
 * start at index 1.
 */
package ch.usp.core.waap.spec.v1.render;

import static ch.usp.core.waap.spec.TestSpecs.spec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.usp.core.waap.spec.v1.render.csrf.WaapToCsrf;
import ch.usp.core.waap.spec.v1.render.headers.FilterConfigGenerator;
import ch.usp.core.waap.spec.v1.render.origin.WaapToEnvoyOriginBlocking;
import ch.usp.core.waap.spec.v1.render.resources.WaapToEnvoyResources;
import ch.usp.core.waap.spec.v1.render.route.WaapToEnvoyRoute;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;

import com.github.xds.type.matcher.v3.Matcher;

import io.envoyproxy.envoy.config.cluster.v3.Cluster;
import io.envoyproxy.envoy.config.core.v3.CidrRange;
import io.envoyproxy.envoy.config.rbac.v3.Principal;
import io.envoyproxy.envoy.config.route.v3.Route;
import io.envoyproxy.envoy.config.route.v3.VirtualHost;
import io.envoyproxy.envoy.extensions.filters.http.csrf.v3.CsrfPolicy;
import io.envoyproxy.envoy.extensions.filters.http.custom_response.v3.CustomResponse;
import io.envoyproxy.envoy.extensions.filters.http.rbac.v3.RBAC;
import io.envoyproxy.envoy.extensions.filters.http.rbac.v3.RBACPerRoute;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpConnectionManager;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpFilter;
import io.envoyproxy.envoy.extensions.http.custom_response.local_response_policy.v3.LocalResponsePolicy;
import io.envoyproxy.envoy.extensions.transport_sockets.tls.v3.UpstreamTlsContext;
import io.envoyproxy.envoy.extensions.upstreams.http.v3.HttpProtocolOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WaapRenderPartsTest {

    /**
     * Shared authentication definition that the web resources test adds to its specs.
     */
    private static final String AUTH = """
            authentications:
            - {name: sso, opEndpoint: "http://op", jwksEndpoint: "http://op/jwks"}
            """;

    /**
     * Covers cluster deduplication and TLS, prefix and regex routes with rewrite, and method
     * filtering with header matching.
     */
    @Test
    void routesAndBackendClusters() throws Exception {
        // These routes are appended as routes 1 and 2. The doubled backslashes pass through both
        // Java text block and YAML escaping, so the spec holds /api/\1/\2.
        WaapSpec spec = spec("""
                - match:
                    path: "^/v([0-9])/(.*)$"
                    pathType: REGEX
                    filters: {rewrite: {url: {path: "/api/\\\\1/\\\\2"}}}
                  backend: {address: backend, port: 80}
                  autoHostRewrite: false
                - match:
                    path: /secure/
                    headers: [{name: x-tenant, value: a}]
                    filters: {allowedMethods: [GET, HEAD]}
                  backend: {address: secure.example.com, port: 443, protocol: {selection: auto}, tls: {enabled: true, checkCertificates: false}}
                """);
        // Fails the test early if the spec is rejected, before any rendering.
        spec.validate();

        // Three routes give only two clusters, because the base route and route 1 share
        // backend:80.
        List<Cluster> clusters = WaapToEnvoyRoute.getClustersForRoutes(new WaapToEnvoyContext(spec));
        // Cluster names encode address, port, protocol and TLS mode, with dots in the address
        // turned into underscores. backend:80 without a protocol gets the h2 suffix.
        assertEquals(List.of("core.waap.cluster.backend-backend-80-h2", "core.waap.cluster.backend-secure_example_com-443-auto-lax_tls"),
                clusters.stream().map(Cluster::getName).toList());
        // A backend without tls gets no transport socket but is still set up explicitly for
        // HTTP/2.
        assertFalse(clusters.get(0).hasTransportSocket());
        assertTrue(clusters.get(0).getTypedExtensionProtocolOptionsOrThrow("envoy.extensions.upstreams.http.v3.HttpProtocolOptions")
                .unpack(HttpProtocolOptions.class).getExplicitHttpConfig().hasHttp2ProtocolOptions());
        // The SNI comes from the backend address.
        UpstreamTlsContext tls = clusters.get(1).getTransportSocket().getTypedConfig().unpack(UpstreamTlsContext.class);
        assertEquals("secure.example.com", tls.getSni());
        // With protocol selection auto, ALPN offers h2 first, then http/1.1, and the cluster uses
        // auto_config instead of an explicit HTTP version.
        assertEquals(List.of("h2", "http/1.1"), tls.getCommonTlsContext().getAlpnProtocolsList());
        // checkCertificates false renders no validation context, so Envoy does not verify the
        // upstream certificate.
        assertFalse(tls.getCommonTlsContext().hasValidationContext());
        assertTrue(clusters.get(1).getTypedExtensionProtocolOptionsOrThrow("envoy.extensions.upstreams.http.v3.HttpProtocolOptions")
                .unpack(HttpProtocolOptions.class).hasAutoConfig());

        Route prefixRoute = WaapToEnvoyRoute.getRoutes(spec, spec.getRoutes().get(0)).get(0);
        // The base route leaves autoHostRewrite at its default, which renders as true.
        assertTrue(prefixRoute.getRoute().getAutoHostRewrite().getValue());
        Route regexRoute = WaapToEnvoyRoute.getRoutes(spec, spec.getRoutes().get(1)).get(0);
        assertEquals("^/v([0-9])/(.*)$", regexRoute.getMatch().getSafeRegex().getRegex());
        // The URL rewrite becomes a regex rewrite whose pattern is the match regex itself.
        assertEquals("/api/\\1/\\2", regexRoute.getRoute().getRegexRewrite().getSubstitution());
        assertEquals("^/v([0-9])/(.*)$", regexRoute.getRoute().getRegexRewrite().getPattern().getRegex());
        // autoHostRewrite false leaves the field unset rather than writing false.
        assertFalse(regexRoute.getRoute().hasAutoHostRewrite());

        // allowedMethods turns one spec route into two Envoy routes: first a 405 direct response,
        // then the forwarding route.
        List<Route> methodRoutes = WaapToEnvoyRoute.getRoutes(spec, spec.getRoutes().get(2));
        assertEquals(2, methodRoutes.size());
        assertEquals(405, methodRoutes.get(0).getDirectResponse().getStatus());
        // The method matcher sits at index 1, after the route's own header condition.
        var methodMatcher = methodRoutes.get(0).getMatch().getHeaders(1);
        assertEquals(":method", methodMatcher.getName());
        assertEquals("GET|HEAD", methodMatcher.getStringMatch().getSafeRegex().getRegex());
        // Inverting the GET|HEAD regex makes this route catch every method outside the list.
        assertTrue(methodMatcher.getInvertMatch());
        assertEquals("x-tenant", methodRoutes.get(1).getMatch().getHeaders(0).getName());
        assertEquals("a", methodRoutes.get(1).getMatch().getHeaders(0).getStringMatch().getExact());
        // The forwarding route has only x-tenant and no method matcher, because Envoy takes the
        // first matching route and the 405 route above already catches other methods.
        assertEquals(1, methodRoutes.get(1).getMatch().getHeadersCount());
        assertEquals("core.waap.cluster.backend-secure_example_com-443-auto-lax_tls", methodRoutes.get(1).getRoute().getCluster());
    }

    /**
     * Covers CSRF enabled with extra origins, explicitly disabled, and left at its default.
     */
    @Test
    void csrfFilterOnWithExactOriginsOrOff() throws Exception {
        // Each additionalOrigins entry becomes an exact string matcher, port included.
        CsrfPolicy on = csrfPolicy(spec("csrfPolicy: {additionalOrigins: [\"app.example.com:8443\"]}\n"));
        assertEquals(100, on.getFilterEnabled().getDefaultValue().getNumerator());
        assertEquals("app.example.com:8443", on.getAdditionalOrigins(0).getExact());

        // enabled false keeps the filter in the chain at 0 percent instead of removing it. With no
        // csrfPolicy at all, the default is 100.
        CsrfPolicy off = csrfPolicy(spec("csrfPolicy: {enabled: false}\n"));
        assertEquals(0, off.getFilterEnabled().getDefaultValue().getNumerator());
        assertEquals(100, csrfPolicy(spec("")).getFilterEnabled().getDefaultValue().getNumerator());
    }

    /**
     * Runs only the CSRF step on an empty connection manager, so the CSRF filter is the filter at
     * index 0.
     */
    private static CsrfPolicy csrfPolicy(WaapSpec spec) throws Exception {
        HttpConnectionManager.Builder hcm = HttpConnectionManager.newBuilder();
        WaapToCsrf.addCsrfFilter(new WaapToEnvoyContext(spec), hcm);
        return hcm.getHttpFilters(0).getTypedConfig().unpack(CsrfPolicy.class);
    }

    @Test
    void headerFilterConfigEscapesValuesForLua() {
        // After Java and YAML unescaping, valuePattern is: say "hi"\d followed by a tab.
        String config = FilterConfigGenerator.generate(spec("""
                headerFiltering:
                  request:
                    allowClass: RESTRICTED
                    allow: [X-Trace]
                    deny:
                    - {name: X-Debug}
                    - {name: User-Agent, valuePattern: "say \\"hi\\"\\\\d\\t"}
                  response:
                    enabled: false
                    deny: [Server]
                """).getHeaderFiltering());

        assertTrue(config.contains("request_allow_class=\"RESTRICTED\""));
        // Header names are lowercased. The deny line below expects two spaces after '='.
        assertTrue(config.contains("allowed_request_headers = {\n  \"x-trace\"\n}"));
        assertTrue(config.contains("denied_request_headers =  {\n  \"x-debug\"\n}"));
        // For Lua, quotes become \", the backslash becomes \\, and the tab becomes the decimal
        // escape \009.
        assertTrue(config.contains("  [\"user-agent\"] = \"say \\\"hi\\\"\\\\d\\009\""), config);
        // A disabled response filter is written as a flag, and its deny list is still rendered.
        assertTrue(config.contains("response_filter_enabled=false"));
        assertTrue(config.contains("denied_response_headers = {\n  \"server\"\n}"));
    }

    @Test
    void staticFileRoutesAndErrorPages() throws Exception {
        // The 404 page is served with status 200, while the 5xx page keeps the status it replaces.
        WaapSpec spec = spec(AUTH + """
                webResources:
                  configMap: pages
                  path: /res/
                  staticFiles: [{key: logo.png}]
                  errorPages:
                  - {key: not-found.html, statusCode: "404", mappedStatusCode: 200}
                  - {key: error.html, statusCode: 5xx}
                """);

        VirtualHost.Builder virtualHost = VirtualHost.newBuilder();
        WaapToEnvoyResources.addStaticFileResourcesRoutes(spec, virtualHost);
        Route route = virtualHost.getRoutes(0);
        // The prefix is the webResources path plus the key, and the body is the file under
        // /etc/envoy/web-resources/ with the key's name.
        assertEquals("/res/logo.png", route.getMatch().getPrefix());
        assertEquals("/etc/envoy/web-resources/logo.png", route.getDirectResponse().getBody().getFilename());
        // image/png is guessed from the key, since the static file sets no contentType.
        assertEquals("image/png", route.getResponseHeadersToAdd(0).getHeader().getValue());
        assertEquals(2, route.getTypedPerFilterConfigCount());

        List<HttpFilter> filters = new ArrayList<>();
        WaapToEnvoyResources.addCustomResponseFilterForErrorPagesIfConfigured(spec, filters);
        List<Matcher.MatcherList.FieldMatcher> matchers = filters.get(0).getTypedConfig().unpack(CustomResponse.class)
                .getCustomResponseMatcher().getMatcherList().getMatchersList();
        // The matchers keep the errorPages order. An exact code like 404 matches the status code,
        // while 5xx uses the status class input.
        var notFound = matchers.get(0).getPredicate().getSinglePredicate();
        var serverError = matchers.get(1).getPredicate().getSinglePredicate();
        assertEquals("404", notFound.getValueMatch().getExact());
        assertTrue(notFound.getInput().getTypedConfig().getTypeUrl().endsWith(".HttpResponseStatusCodeMatchInput"));
        assertEquals("5xx", serverError.getValueMatch().getExact());
        assertTrue(serverError.getInput().getTypedConfig().getTypeUrl().endsWith(".HttpResponseStatusCodeClassMatchInput"));
        LocalResponsePolicy notFoundPolicy = matchers.get(0).getOnMatch().getAction().getTypedConfig().unpack(LocalResponsePolicy.class);
        // mappedStatusCode sets the replacement status; errorPolicy has no status code, so the
        // original status stays.
        assertEquals(200, notFoundPolicy.getStatusCode().getValue());
        // The type is guessed from not-found.html, and utf-8 is added because it is text/html.
        assertEquals("text/html; charset=utf-8", notFoundPolicy.getResponseHeadersToAdd(0).getHeader().getValue());
        LocalResponsePolicy errorPolicy = matchers.get(1).getOnMatch().getAction().getTypedConfig().unpack(LocalResponsePolicy.class);
        assertFalse(errorPolicy.hasStatusCode());

        List<HttpFilter> none = new ArrayList<>();
        // Without webResources, no custom response filter is added.
        WaapToEnvoyResources.addCustomResponseFilterForErrorPagesIfConfigured(spec(AUTH), none);
        assertTrue(none.isEmpty());
    }

    @Test
    void originBlockingBecomesRbac() throws Exception {
        // The route-level ALLOW list belongs to route 1, and the top-level DENY list sets the
        // filter-wide rules.
        WaapSpec spec = spec("""
                - match:
                    path: /admin/
                    filters: {originBlocking: {policy: ALLOW, ips: ["10.1.2.3/8"]}}
                  backend: {address: admin, port: 80}
                originBlocking: {policy: DENY, ips: ["192.0.2.0/24", "198.51.100.7", "2001:db8::1"]}
                """);
        spec.validate();

        HttpFilter filter = rbacFilter(spec);
        RBAC rbac = filter.getTypedConfig().unpack(RBAC.class);
        assertEquals("DENY", rbac.getRules().getAction().name());
        // Bare addresses get full-length prefixes: /32 for IPv4 and /128 for IPv6.
        assertEquals(List.of("192.0.2.0/24", "198.51.100.7/32", "2001:db8::1/128"),
                rbac.getRules().getPoliciesOrThrow("origin-blocking").getPrincipalsList().stream()
                        .map(Principal::getRemoteIp).map(WaapRenderPartsTest::cidr).toList());

        // The base route has no per-route RBAC config, so the filter-wide rules apply to it.
        assertFalse(WaapToEnvoyRoute.getRoutes(spec, spec.getRoutes().get(0)).get(0).getTypedPerFilterConfigMap()
                .containsKey(filter.getName()));
        RBACPerRoute perRoute = WaapToEnvoyRoute.getRoutes(spec, spec.getRoutes().get(1)).get(0)
                .getTypedPerFilterConfigOrThrow(filter.getName()).unpack(RBACPerRoute.class);
        assertEquals("ALLOW", perRoute.getRbac().getRules().getAction().name());
        assertEquals("10.0.0.0/8", cidr(perRoute.getRbac().getRules().getPoliciesOrThrow("origin-blocking").getPrincipals(0).getRemoteIp()));

        // Without top-level rules, the filter stays in the chain with no rules while route 1 still
        // uses it.
        spec.setOriginBlocking(null);
        assertFalse(rbacFilter(spec).getTypedConfig().unpack(RBAC.class).hasRules());
        // Removing the only route with origin blocking leaves neither level configured.
        spec.getRoutes().remove(1);
        HttpConnectionManager.Builder hcm = HttpConnectionManager.newBuilder();
        WaapToEnvoyOriginBlocking.addFilterIfConfigured(spec, hcm);
        // With no origin blocking anywhere, addFilterIfConfigured adds no filter.
        assertEquals(0, hcm.getHttpFiltersCount());
    }

    /**
     * Relies on the RBAC filter being the first filter added to a fresh connection manager.
     */
    private static HttpFilter rbacFilter(WaapSpec spec) {
        HttpConnectionManager.Builder hcm = HttpConnectionManager.newBuilder();
        WaapToEnvoyOriginBlocking.addFilterIfConfigured(spec, hcm);
        return hcm.getHttpFilters(0);
    }

    private static String cidr(CidrRange range) {
        return range.getAddressPrefix() + "/" + range.getPrefixLen().getValue();
    }
}
