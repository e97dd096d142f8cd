/*
 * Checks WaapToEnvoyAuth in isolation on one spec with three authentications: one with inline
 * secrets and basic auth, one that references secrets by name, and one that has only a JWKS
 * endpoint. A WaapToEnvoyContext built from the spec is passed to the cluster and filter builders.
 * The filter builder also records static secrets and secret file mounts in that context, so those
 * are read only after it has run. The last test renders single routes through WaapToEnvoyRoute to
 * show how each route handles the auth filters in its per-filter config.
 */
package ch.usp.core.waap.spec.v1.render.auth;

import static ch.usp.core.waap.spec.TestSpecs.spec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.usp.core.waap.spec.v1.render.EnvoyConfigData;
import ch.usp.core.waap.spec.v1.render.WaapToEnvoyContext;
import ch.usp.core.waap.spec.v1.render.route.WaapToEnvoyRoute;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;

import io.envoyproxy.envoy.config.cluster.v3.Cluster;
import io.envoyproxy.envoy.config.route.v3.VirtualHost;
import io.envoyproxy.envoy.extensions.filters.http.jwt_authn.v3.JwtAuthentication;
import io.envoyproxy.envoy.extensions.filters.http.oauth2.v3.OAuth2;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WaapToEnvoyAuthTest {

    /**
     * Every auth filter name is this prefix plus "oauth2." or "jwt.", then "auth-" and the
     * authentication name.
     */
    private static final String FILTER_PREFIX = "core.waap.listener.filters.http.httpFilter.";

    /**
     * The static spec is shared by all three tests, and only the first one calls validate on it.
     */
    private static final WaapSpec SPEC = spec("""
            - match: {path: /app/}
              backend: {address: backend, port: 80}
              auth: {ref: inline}
            authentications:
            - name: inline
              opEndpoint: https://op.example.com
              jwksEndpoint: https://op.example.com/jwks
              tokenEndpoint: https://op.example.com/token
              authorizationEndpoint: https://op.example.com/authorize
              tokenEndpointAuthType: BASIC
              credentials: {clientId: app, clientSecret: client-secret, hmacSecret: hmac-secret}
            - name: referenced
              opEndpoint: http://op.internal:8080
              jwksEndpoint: http://op.internal:8080/jwks
              tokenEndpoint: http://op.internal:8080/token
              authorizationEndpoint: https://op.example.com/authorize
              credentials: {clientId: app, clientSecretRef: client-secret, hmacSecretRef: hmac-secret}
            - name: jwt-only
              opEndpoint: http://jwks.internal
              jwksEndpoint: http://jwks.internal/jwks
              issuer: https://issuer
              backend:
                forwardJwt: true
                jwtClaimToHeader: [{claim: sub, headerName: X-User}]
            """);

    @Test
    void rendersClustersFiltersSecretsAndTechnicalRoutes() {
        SPEC.validate();
        // The context gathers the secrets and mounts while filters are added, so it must be the
        // same instance that is passed to addAuthRelatedFilters below.
        WaapToEnvoyContext ctx = new WaapToEnvoyContext(SPEC);

        List<Cluster> clusters = WaapToEnvoyAuth.getClustersForAuthentication(ctx);
        assertEquals(List.of("core.waap.cluster.auth-inline", "core.waap.cluster.auth-referenced", "core.waap.cluster.auth-jwt-only"),
                clusters.stream().map(Cluster::getName).toList());
        // Ports follow the endpoint URLs: https without a port gives 443, an explicit :8080 is
        // kept, and plain http without a port gives 80.
        assertEquals(List.of(443, 8080, 80), clusters.stream()
                .map(c -> c.getLoadAssignment().getEndpoints(0).getLbEndpoints(0).getEndpoint().getAddress()
                        .getSocketAddress().getPortValue()).toList());
        // Only the https authentication gets a TLS transport socket, even though "referenced" has
        // an https authorization endpoint, so the cluster follows its other endpoints.
        assertEquals(List.of(true, false, false), clusters.stream().map(Cluster::hasTransportSocket).toList());

        List<HttpFilter> filters = new ArrayList<>();
        WaapToEnvoyAuth.addAuthRelatedFilters(ctx, filters);
        // Filters come per authentication in spec order, OAuth2 before JWT. "jwt-only" has no
        // token or authorization endpoint and gets only a JWT filter.
        assertEquals(List.of(FILTER_PREFIX + "oauth2.auth-inline", FILTER_PREFIX + "jwt.auth-inline",
                        FILTER_PREFIX + "oauth2.auth-referenced", FILTER_PREFIX + "jwt.auth-referenced",
                        FILTER_PREFIX + "jwt.auth-jwt-only"),
                filters.stream().map(HttpFilter::getName).toList());
        // Inline secrets are stored under "oauth-<name>-<field>". Only "inline" sets them, so the
        // referenced secrets never appear in this map.
        assertEquals(Map.of("oauth-inline-clientSecret", "client-secret", "oauth-inline-hmacSecret", "hmac-secret"),
                ctx.getStaticSecrets());
        // Referenced secrets become file mounts keyed by mount path, each pointing at the named
        // secret.
        assertEquals(Map.of(
                        "/etc/envoy/secrets/oauth/referenced/clientSecret",
                        EnvoyConfigData.SecretFileMount.builder().name("client-secret")
                                .mount("/etc/envoy/secrets/oauth/referenced/clientSecret").build(),
                        "/etc/envoy/secrets/oauth/referenced/hmacSecret",
                        EnvoyConfigData.SecretFileMount.builder().name("hmac-secret")
                                .mount("/etc/envoy/secrets/oauth/referenced/hmacSecret").build()),
                ctx.getSecretFileMounts());

        VirtualHost.Builder virtualHost = VirtualHost.newBuilder();
        WaapToEnvoyAuth.addTechnicalLocationsRoutes(SPEC, virtualHost);
        // Technical callback routes exist only for the two authentications that have OAuth2
        // filters, not for "jwt-only".
        assertEquals(List.of("/core-waap/oauth/inline/", "/core-waap/oauth/referenced/"),
                virtualHost.getRoutesList().stream().map(r -> r.getMatch().getPrefix()).toList());
    }

    @Test
    void filtersCarryTheAuthSettings() throws Exception {
        List<HttpFilter> filters = new ArrayList<>();
        WaapToEnvoyAuth.addAuthRelatedFilters(new WaapToEnvoyContext(SPEC), filters);

        var inline = filters.get(0).getTypedConfig().unpack(OAuth2.class).getConfig();
        // Index 2 is the OAuth2 filter of "referenced", because each of the first two
        // authentications adds two filters.
        var referenced = filters.get(2).getTypedConfig().unpack(OAuth2.class).getConfig();
        assertEquals("BASIC_AUTH", inline.getAuthType().name());
        // Without tokenEndpointAuthType the auth type falls back to sending credentials in the
        // URL-encoded body, while BASIC maps to BASIC_AUTH.
        assertEquals("URL_ENCODED_BODY", referenced.getAuthType().name());
        // The SDS file lives inside the mount directory checked above, with "/hmacSecret.yaml"
        // appended.
        assertEquals("/etc/envoy/secrets/oauth/referenced/hmacSecret/hmacSecret.yaml",
                referenced.getCredentials().getHmacSecret().getSdsConfig().getPathConfigSource().getPath());
        // The redirect URI is rebuilt from request headers at runtime, so one config serves any
        // host and scheme.
        assertEquals("%REQ(x-forwarded-proto)%://%REQ(:authority)%/core-waap/oauth/referenced/callback",
                referenced.getRedirectUri());

        // Provider keys are "provider-" plus the authentication name.
        var inlineProvider = filters.get(1).getTypedConfig().unpack(JwtAuthentication.class).getProvidersOrThrow("provider-inline");
        var jwtOnlyProvider = filters.get(4).getTypedConfig().unpack(JwtAuthentication.class).getProvidersOrThrow("provider-jwt-only");
        assertEquals(List.of("IdToken"), inlineProvider.getFromCookiesList());
        // With OAuth2 the token is read from the IdToken cookie and no issuer is pinned. The
        // JWT-only provider below reads no cookie, pins the configured issuer and forwards the
        // token and the mapped claim.
        assertEquals("", inlineProvider.getIssuer());
        assertEquals(List.of(), jwtOnlyProvider.getFromCookiesList());
        assertEquals("https://issuer", jwtOnlyProvider.getIssuer());
        assertTrue(jwtOnlyProvider.getForward());
        assertEquals("X-User", jwtOnlyProvider.getClaimToHeaders(0).getHeaderName());
        assertEquals("core.waap.cluster.auth-jwt-only", jwtOnlyProvider.getRemoteJwks().getHttpUri().getCluster());
    }

    @Test
    void routeKeepsOnlyTheFiltersOfItsAuth() {
        // The test treats the route at index 1 as the one with auth "inline" and index 0 as one
        // without auth.
        Map<String, ?> withAuth = WaapToEnvoyRoute.getRoutes(SPEC, SPEC.getRoutes().get(1)).get(0).getTypedPerFilterConfigMap();
        Map<String, ?> withoutAuth = WaapToEnvoyRoute.getRoutes(SPEC, SPEC.getRoutes().get(0)).get(0).getTypedPerFilterConfigMap();

        // For its own authentication the route has no entry, while the filters of the other
        // authentications do have entries, which is what keeps only its own auth active.
        assertFalse(withAuth.containsKey(FILTER_PREFIX + "oauth2.auth-inline"));
        assertFalse(withAuth.containsKey(FILTER_PREFIX + "jwt.auth-inline"));
        assertTrue(withAuth.containsKey(FILTER_PREFIX + "jwt.auth-jwt-only"));
        assertTrue(withAuth.containsKey(FILTER_PREFIX + "oauth2.auth-referenced"));
        // The route without auth is expected to carry six per-filter entries.
        assertEquals(6, withoutAuth.size());
    }
}
