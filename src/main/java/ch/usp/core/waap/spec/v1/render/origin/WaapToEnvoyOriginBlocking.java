/*
 * Renders origin blocking into Envoy RBAC config: one RBAC HTTP filter on the connection manager,
 * carrying the spec-wide rules, and per-route overrides stored under the same filter name. Both
 * paths share toRbacRules, which builds one policy that matches any request from the listed client
 * IPs, with ALLOW letting only those IPs through and DENY blocking them. The route method only has
 * effect when the connection-manager filter was added, which addFilterIfConfigured ensures by also
 * checking every route.
 */
package ch.usp.core.waap.spec.v1.render.origin;

import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.origin.WaapOriginBlocking;
import ch.usp.core.waap.spec.v1.spec.route.WaapRoute;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteFilters;

import com.google.protobuf.Any;
import com.google.protobuf.UInt32Value;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import io.envoyproxy.envoy.config.core.v3.CidrRange;
import io.envoyproxy.envoy.config.rbac.v3.Permission;
import io.envoyproxy.envoy.config.rbac.v3.Policy;
import io.envoyproxy.envoy.config.rbac.v3.Principal;
import io.envoyproxy.envoy.config.route.v3.Route;
import io.envoyproxy.envoy.extensions.filters.http.rbac.v3.RBAC;
import io.envoyproxy.envoy.extensions.filters.http.rbac.v3.RBACPerRoute;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpConnectionManager;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpFilter;

import java.util.Optional;

/**
 * Renders origin blocking (ALLOW or DENY by client IP) as Envoy RBAC config.
 */
public final class WaapToEnvoyOriginBlocking {

    /**
     * The same name is the HTTP filter's name and the key of the per-route config; Envoy applies a
     * per-route override only when both match.
     */
    private static final String RBAC_FILTER_NAME = "core.waap.listener.filters.http.httpFilter.rbac.originBlocking";
    private static final String POLICY_NAME = "origin-blocking";

    private WaapToEnvoyOriginBlocking() {
        // utility
    }

    /**
     * Adds the RBAC filter when the spec or any route configures origin blocking. Without a spec
     * policy the filter has no rules and lets all requests pass, unless a route overrides it.
     */
    public static void addFilterIfConfigured(WaapSpec waapSpec, HttpConnectionManager.Builder builder) {
        // Routes are checked too, so a filter exists for per-route overrides even when the spec
        // itself has no origin blocking.
        boolean anyRouteConfigured = waapSpec.getRoutes().stream().anyMatch(r -> getRouteOriginBlocking(r).isPresent());
        if (waapSpec.getOriginBlocking() == null && !anyRouteConfigured) {
            return;
        }
        RBAC.Builder rbacBuilder = RBAC.newBuilder();
        if (waapSpec.getOriginBlocking() != null) {
            rbacBuilder.setRules(toRbacRules(waapSpec.getOriginBlocking()));
        }
        builder.addHttpFilters(HttpFilter.newBuilder()
                .setName(RBAC_FILTER_NAME)
                .setTypedConfig(Any.pack(rbacBuilder.build()))
                .build());
    }

    /**
     * The route's own origin blocking replaces the spec's one on that route.
     */
    public static void addRouteFilterIfConfigured(WaapRoute waapRoute, Route.Builder routeBuilder) {
        // Nothing is written for routes without origin blocking, so they keep the spec-wide rules.
        getRouteOriginBlocking(waapRoute).ifPresent(originBlocking ->
                routeBuilder.putTypedPerFilterConfig(RBAC_FILTER_NAME, Any.pack(RBACPerRoute.newBuilder()
                        .setRbac(RBAC.newBuilder().setRules(toRbacRules(originBlocking)).build())
                        .build())));
    }

    private static Optional<WaapOriginBlocking> getRouteOriginBlocking(WaapRoute waapRoute) {
        // A route without a filters section and one whose filters have no origin blocking both
        // give an empty Optional.
        return Optional.ofNullable(waapRoute.getMatch().getFilters()).map(WaapRouteFilters::getOriginBlocking);
    }

    private static io.envoyproxy.envoy.config.rbac.v3.RBAC toRbacRules(WaapOriginBlocking originBlocking) {
        // The permission matches every request, so the decision rests only on the client IP
        // principals.
        Policy.Builder policyBuilder = Policy.newBuilder().addPermissions(Permission.newBuilder().setAny(true).build());
        // Each IP or CIDR becomes one principal; Envoy's policy matches when any of its principals
        // matches.
        originBlocking.getIps().forEach(ip ->
                policyBuilder.addPrincipals(Principal.newBuilder().setRemoteIp(toCidrRange(ip)).build()));
        // Every policy value other than ALLOW, null included, gives DENY.
        io.envoyproxy.envoy.config.rbac.v3.RBAC.Action action = originBlocking.getPolicy() == WaapOriginBlocking.Policy.ALLOW
                ? io.envoyproxy.envoy.config.rbac.v3.RBAC.Action.ALLOW
                : io.envoyproxy.envoy.config.rbac.v3.RBAC.Action.DENY;
        return io.envoyproxy.envoy.config.rbac.v3.RBAC.newBuilder()
                .setAction(action)
                .putPolicies(POLICY_NAME, policyBuilder.build())
                .build();
    }

    /**
     * E.g. "10.1.0.0/16" stays as it is, a single IP gets /32 (IPv4) or /128 (IPv6).
     */
    private static CidrRange toCidrRange(String ip) {
        // Surrounding spaces are trimmed; getAddress returns null for text that is neither an IP
        // nor a CIDR, which is rejected here.
        IPAddress address = new IPAddressString(ip.trim()).getAddress();
        if (address == null) {
            throw new IllegalArgumentException("Invalid IP address or CIDR for origin blocking: '" + ip + "'");
        }
        Integer prefixLength = address.getNetworkPrefixLength();
        if (prefixLength != null) {
            address = address.toPrefixBlock().getLower();
        }
        // The prefix is stripped from the address text; a single IP gets its full bit count, 32
        // for IPv4 or 128 for IPv6.
        return CidrRange.newBuilder()
                .setAddressPrefix(address.withoutPrefixLength().toCanonicalString())
                .setPrefixLen(UInt32Value.of(prefixLength != null ? prefixLength : address.getBitCount()))
                .build();
    }

}
