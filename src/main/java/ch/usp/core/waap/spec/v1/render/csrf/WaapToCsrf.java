/*
 * Adds Envoy's CSRF HTTP filter to an HTTP connection manager, configured from the spec's CSRF
 * policy. The policy's additional origins become exact string matchers, and its enabled flag sets
 * the default share of requests the filter is enabled for.
 */
package ch.usp.core.waap.spec.v1.render.csrf;

import ch.usp.core.waap.spec.v1.render.WaapToEnvoyContext;
import ch.usp.core.waap.spec.v1.spec.csrf.CsrfPolicy;

import com.google.protobuf.Any;

import io.envoyproxy.envoy.config.core.v3.RuntimeFractionalPercent;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpConnectionManager;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpFilter;
import io.envoyproxy.envoy.type.matcher.v3.StringMatcher;
import io.envoyproxy.envoy.type.v3.FractionalPercent;

import java.util.List;

public class WaapToCsrf {

    public static void addCsrfFilter(WaapToEnvoyContext waapCtx, HttpConnectionManager.Builder builder) {
        // A spec without a CSRF policy falls back to one built with the builder's defaults, so the
        // filter is still added in that case.
        CsrfPolicy specCsrfPolicy = waapCtx.getWaapSpec().getCsrfPolicy() == null ? CsrfPolicy.builder().build() :
            waapCtx.getWaapSpec().getCsrfPolicy();

        io.envoyproxy.envoy.extensions.filters.http.csrf.v3.CsrfPolicy csrfPolicy =
            io.envoyproxy.envoy.extensions.filters.http.csrf.v3.CsrfPolicy.newBuilder()
                .addAllAdditionalOrigins(fromStrings(specCsrfPolicy.getAdditionalOrigins()))
                .setFilterEnabled(getFilterPercentage(specCsrfPolicy.isEnabled()))
            .build();

        // The filter is appended, so its position in the filter chain depends on when this is
        // called relative to other filters.
        builder.addHttpFilters(HttpFilter.newBuilder()
            .setName("envoy.filters.http.csrf")
            .setTypedConfig(Any.pack(csrfPolicy))
            .build());
    }

    private static RuntimeFractionalPercent getFilterPercentage(boolean isEnabled) {
        // Enabled maps to 100 out of HUNDRED and disabled to 0; the value is set as the default of
        // a runtime fraction.
        FractionalPercent filterPercent = FractionalPercent.newBuilder()
            .setNumerator(isEnabled ? 100 : 0)
            .setDenominator(FractionalPercent.DenominatorType.HUNDRED)
            .build();
        return RuntimeFractionalPercent.newBuilder()
            .setDefaultValue(filterPercent)
            .build();
    }

    private static Iterable<? extends StringMatcher> fromStrings(List<String> values) {
        // Each origin must match exactly; no prefix or pattern matching is configured.
        return values.stream()
            .map(v -> StringMatcher.newBuilder().setExact(v).build())
            .toList();
    }
}
