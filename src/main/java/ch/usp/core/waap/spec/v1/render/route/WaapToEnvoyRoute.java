/*
 * Turns the spec's routes into Envoy clusters and routes. getClustersForRoutes builds one cluster
 * per distinct backend name, with a single endpoint plus TLS and protocol settings. getRoutes
 * makes a forwarding route for one spec route and, when allowed methods are set, puts a 405 route
 * in front of it. Clusters and route actions meet only through getClusterName, so both sides must
 * derive the name the same way. Every generated route gets origin blocking and auth disabling, and
 * CRS disabling when the route turns CRS off, through addRouteFilters.
 */
package ch.usp.core.waap.spec.v1.render.route;

import ch.usp.core.waap.spec.EnvoyPrototypes;
import ch.usp.core.waap.spec.v1.render.WaapToEnvoyContext;
import ch.usp.core.waap.spec.v1.render.auth.WaapToEnvoyAuth;
import ch.usp.core.waap.spec.v1.render.crs.WaapToCoraza;
import ch.usp.core.waap.spec.v1.render.origin.WaapToEnvoyOriginBlocking;
import ch.usp.core.waap.spec.v1.render.protocol.WaapToEnvoyProtocol;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.auth.WaapAuth;
import ch.usp.core.waap.spec.v1.spec.route.WaapRoute;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteBackend;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteBackendProtocol;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteFilters;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteFiltersRewrite;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteFiltersRewriteUrl;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteMatch;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteMatchHeader;

import com.google.protobuf.BoolValue;

import io.envoyproxy.envoy.config.cluster.v3.Cluster;
import io.envoyproxy.envoy.config.endpoint.v3.ClusterLoadAssignment;
import io.envoyproxy.envoy.config.endpoint.v3.Endpoint;
import io.envoyproxy.envoy.config.endpoint.v3.LbEndpoint;
import io.envoyproxy.envoy.config.endpoint.v3.LocalityLbEndpoints;
import io.envoyproxy.envoy.config.route.v3.DirectResponseAction;
import io.envoyproxy.envoy.config.route.v3.HeaderMatcher;
import io.envoyproxy.envoy.config.route.v3.Route;
import io.envoyproxy.envoy.config.route.v3.RouteAction;
import io.envoyproxy.envoy.config.route.v3.RouteMatch;
import io.envoyproxy.envoy.type.matcher.v3.RegexMatchAndSubstitute;
import io.envoyproxy.envoy.type.matcher.v3.RegexMatcher;
import io.envoyproxy.envoy.type.matcher.v3.StringMatcher;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class WaapToEnvoyRoute {

    /**
     * Clusters are deduplicated by name, so the first route using a backend name defines that
     * cluster. Example: routes A and B both use backend "api"; one cluster "core.waap.cluster.api"
     * is built from A's address and port, and B's backend settings are not read.
     */
    public static List<Cluster> getClustersForRoutes(WaapToEnvoyContext waapCtx) {
        final WaapSpec waapSpec = waapCtx.getWaapSpec();
        final List<Cluster> clusters = new LinkedList<>();
        // Used only for membership checks; the returned list keeps the order of the routes.
        final Set<String> clusterNames = new LinkedHashSet<>();
        for (WaapRoute waapRoute : waapSpec.getRoutes()) {
            final String clusterName = getClusterName(waapRoute);
            if (!clusterNames.contains(clusterName)) {
                final WaapRouteBackend waapBackend = waapRoute.getBackend();
                clusterNames.add(clusterName);
                final Cluster.Builder clusterBuilder = Cluster.newBuilder(EnvoyPrototypes.CLUSTER_PROTOTYPE)
                        .setName(clusterName).setLoadAssignment(
                                ClusterLoadAssignment.newBuilder()
                                        .setClusterName(clusterName)
                                        .addEndpoints(LocalityLbEndpoints.newBuilder()
                                                .addLbEndpoints(
                                                        LbEndpoint.newBuilder().setEndpoint(
                                                                Endpoint.newBuilder().setAddress(
                                                                        EnvoyPrototypes.newAddressFromSocketAddressAndPort(
                                                                                waapBackend.getAddress(),
                                                                                waapBackend.getPort()
                                                                        )
                                                                ).build()
                                                        ).build()
                                                )
                                        ).build());
                // A backend without a protocol falls back to the default selection, which feeds
                // both the TLS settings and the protocol settings below.
                final WaapRouteBackendProtocol.Selection protocolSelection;
                if (waapBackend.getProtocol() != null) {
                    protocolSelection = waapBackend.getProtocol().getSelection();
                } else {
                    protocolSelection = WaapRouteBackendProtocol.DEFAULT_SELECTION;
                }
                // TLS is configured only when a TLS block exists and is enabled. It also gets the
                // backend address and whether to check certificates.
                if (waapBackend.getTls() != null && waapBackend.getTls().isEnabled()) {
                    WaapToEnvoyProtocol.addClusterTlsSettings(clusterBuilder, clusterName, waapBackend.getAddress(),
                        waapBackend.getTls().isCheckCertificates(), protocolSelection);
                }
                WaapToEnvoyProtocol.addClusterProtocolSettings(clusterBuilder, protocolSelection);
                final Cluster cluster = clusterBuilder.build();
                clusters.add(cluster);
            }
        }
        return clusters;
    }


    /**
     * A null route yields an empty list. When allowed methods are set, the 405 route is listed
     * first because Envoy uses the first matching route, so a disallowed method is rejected before
     * the forwarding route can match.
     */
    public static List<Route> getRoutes(WaapSpec waapSpec, WaapRoute waapRoute) {
        List<Route> routes = new LinkedList<>();
        if (waapRoute == null) {
            return routes;
        }
        if(!getWaapRouteFiltersAllowedMethodsOrEmpty(waapRoute.getMatch()).isEmpty()) {
            routes.add(getInvertedHeaderMatchRoute(waapSpec, waapRoute));
        }
        routes.add(getRegularRoute(waapSpec, waapRoute));

        return routes;
    }

    /**
     * Uses the same path and header match as the regular route plus an inverted :method matcher,
     * answering 405 directly. The same route filters apply as on the regular route.
     */
    private static Route getInvertedHeaderMatchRoute(WaapSpec waapSpec, WaapRoute waapRoute) {
        final Route.Builder routeBuilder = Route.newBuilder()
            .setMatch(getRouteMatch(waapRoute.getMatch(), true))
            .setDirectResponse(DirectResponseAction.newBuilder().setStatus(405).build());
        addRouteFilters(waapSpec, waapRoute, routeBuilder);
        return routeBuilder.build();
    }

    private static Route getRegularRoute(WaapSpec waapSpec, WaapRoute waapRoute) {
        final Route.Builder routeBuilder = Route.newBuilder()
            .setMatch(getRouteMatch(waapRoute.getMatch(), false))
            .setRoute(getRouteAction(waapRoute, getClusterName(waapRoute)));
        addRouteFilters(waapSpec, waapRoute, routeBuilder);
        return routeBuilder.build();
    }

    private static void addRouteFilters(WaapSpec waapSpec, WaapRoute waapRoute, Route.Builder routeBuilder) {
        WaapToEnvoyOriginBlocking.addRouteFilterIfConfigured(waapRoute, routeBuilder);
        // Disable the auth filters on this route unless it has an auth configured
        final WaapAuth configuredWaapAuthOrNull = waapRoute.getWaapAuthOrNull(waapSpec.getAuthentications());
        WaapToEnvoyAuth.disableAuthFiltersIfNotConfigured(waapSpec, configuredWaapAuthOrNull, routeBuilder);
        // Disable the CRS filter on routes with CRS disabled
        if (null != waapRoute.getCrs() && waapRoute.getCrs().isDisabled()) {
            WaapToCoraza.disableCorazaFilterInRoute(routeBuilder);
        }
    }

    /**
     * Both path types are mapped; any other type throws. The flag decides whether the inverted
     * method matcher is added on top of the path and header matchers.
     */
    private static RouteMatch getRouteMatch(WaapRouteMatch waapRouteMatch, boolean withInvertedMethodsHeaderMatcher) {
        final RouteMatch.Builder builder;
        switch (waapRouteMatch.getPathType()) {
            case PREFIX:
                builder = RouteMatch.newBuilder().setPrefix(waapRouteMatch.getPath());
                break;
            case REGEX:
                builder = RouteMatch.newBuilder().setSafeRegex(
                        RegexMatcher.newBuilder().setRegex(waapRouteMatch.getPath()).build()
                );
                break;
            default:
                throw new IllegalStateException("Unknown path type " + waapRouteMatch.getPathType());
        }
        addRouteMatchHeaderMatchers(builder, waapRouteMatch.getHeaders());
        if(withInvertedMethodsHeaderMatcher) {
            addInvertedMethodsHeaderMatcher(builder, waapRouteMatch);
        }
        return builder.build();
    }

    private static void addRouteMatchHeaderMatchers(RouteMatch.Builder routeMatchBuilder,
                                                    Set<WaapRouteMatchHeader> waapHeaders) {
        // Each configured header becomes an exact-value matcher. Envoy requires all header
        // matchers on a route to match, so an empty set adds no constraint.
        waapHeaders.stream().map(WaapToEnvoyRoute::toEnvoyExactHeaderMatcher)
                .forEach(routeMatchBuilder::addHeaders);
    }

    private static HeaderMatcher toEnvoyExactHeaderMatcher(WaapRouteMatchHeader waapHeader) {
        return HeaderMatcher.newBuilder().setName(waapHeader.getName())
                .setStringMatch(StringMatcher.newBuilder().setExact(waapHeader.getValue()).build())
                .build();
    }

    private static void addInvertedMethodsHeaderMatcher(RouteMatch.Builder routeMatchBuilder,
        WaapRouteMatch waapRouteMatch) {
        List<String> waapWhitelistedMethods = getWaapRouteFiltersAllowedMethodsOrEmpty(waapRouteMatch);
        if(!waapWhitelistedMethods.isEmpty()) {
            // Methods are joined into an alternation, e.g. [GET, POST] gives "GET|POST". Envoy
            // regexes must match the whole value, so with inversion only methods other than GET
            // and POST match this header rule.
            var matchMethodsRegex = StringUtils.join(waapWhitelistedMethods, "|");

            routeMatchBuilder.addHeaders(toEnvoyInvertedMethodsRegexHeaderMatcher(matchMethodsRegex));
        }
    }

    private static HeaderMatcher toEnvoyInvertedMethodsRegexHeaderMatcher(String matchMethodsRegex) {
        return HeaderMatcher.newBuilder().setName(":method")
                .setStringMatch(StringMatcher.newBuilder().setSafeRegex(RegexMatcher.newBuilder()
                    .setRegex(matchMethodsRegex)))
                    .setInvertMatch(true)
                    .build();
    }

    /**
     * Null filters, or filters that return no allowed methods, yield an empty list. Otherwise each
     * enum constant becomes its name, such as "GET".
     */
    private static List<String> getWaapRouteFiltersAllowedMethodsOrEmpty(WaapRouteMatch waapRouteMatch) {
        return Optional.ofNullable(waapRouteMatch.getFilters()).map(WaapRouteFilters::getAllowedMethods)
                .orElseGet(Collections::emptySet).stream().map(Enum::name).toList();
    }

    /**
     * The rewrite is applied only when filters, rewrite, url and path are all present. For a
     * prefix match, the matched prefix is replaced: path "/api/" with rewrite "/" turns
     * "/api/users" into "/users". For a regex match, the route's own regex is the pattern and the
     * rewrite path is the substitution, so "^/old/(.*)$" with "/new/\1" maps "/old/x" to "/new/x".
     */
    private static RouteAction getRouteAction(WaapRoute waapRoute, String clusterName) {
        final WaapRouteMatch waapRouteMatch = waapRoute.getMatch();
        final RouteAction.Builder routeActionBuilder = RouteAction.newBuilder()
                .setCluster(clusterName);
        getOptionalWaapRouteFiltersRewriteUrlPath(waapRouteMatch)
                .ifPresent(rewritePath -> {
                    switch (waapRouteMatch.getPathType()) {
                        case PREFIX:
                            routeActionBuilder.setPrefixRewrite(rewritePath);
                            break;
                        case REGEX:
                            routeActionBuilder.setRegexRewrite(
                                    RegexMatchAndSubstitute.newBuilder()
                                            .setPattern(
                                                    RegexMatcher.newBuilder().setRegex(waapRouteMatch.getPath()).build()
                                            )
                                            .setSubstitution(rewritePath)
                                            .build()
                            );
                            break;
                    }
                });
        // Envoy then sets the Host header to the chosen upstream host and appends the original
        // host to X-Forwarded-Host.
        if (waapRoute.isAutoHostRewrite()) {
            routeActionBuilder
                    .setAutoHostRewrite(BoolValue.of(true))
                    .setAppendXForwardedHost(true);
        }
        return routeActionBuilder.build();
    }

    private static Optional<String> getOptionalWaapRouteFiltersRewriteUrlPath(WaapRouteMatch waapRouteMatch) {
        return Optional.ofNullable(waapRouteMatch.getFilters())
                .map(WaapRouteFilters::getRewrite)
                .map(WaapRouteFiltersRewrite::getUrl)
                .map(WaapRouteFiltersRewriteUrl::getPath);
    }

    /**
     * Cluster names come only from the backend name, so two backends with the same name share one
     * cluster. Both the cluster list and the route actions use this method, which keeps their
     * names matching.
     */
    private static String getClusterName(WaapRoute waapRoute) {
        return "core.waap.cluster." + waapRoute.getBackend().getName();
    }
}
