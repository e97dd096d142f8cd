/*
 * Models one route in the spec: how a request is matched, which backend it is forwarded to,
 * whether the host header is rewritten, and optional authentication and per-route CRS settings.
 * Jackson builds instances through the Lombok builder, so builder defaults such as
 * autoHostRewrite=true apply when a field is absent from the input. validate cascades into each
 * nested part, and getWaapAuthOrNull resolves this route's auth reference by name against the
 * spec's declared authentications.
 */
package ch.usp.core.waap.spec.v1.spec.route;

import ch.usp.core.waap.spec.v1.spec.auth.WaapAuth;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Nullable;
import io.fabric8.generator.annotation.Pattern;
import io.fabric8.generator.annotation.Required;

import jakarta.json.bind.annotation.JsonbNillable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonbNillable
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonDeserialize(builder = WaapRoute.WaapRouteBuilder.class)
public class WaapRoute {
    @JsonPropertyDescription("Matching criteria || required")
    @Required
    private WaapRouteMatch match;

    @JsonPropertyDescription("Backend || required")
    @Required
    private WaapRouteBackend backend;

    @Default("true")
    @Pattern("(true|false)")
    @JsonPropertyDescription("Indicates that during forwarding, the host header will be swapped with the hostname of the upstream host || default true")
    @Builder.Default
    private boolean autoHostRewrite = true;

    @JsonPropertyDescription("Authentication")
    private WaapAuthInRoutes auth;

    @JsonPropertyDescription("CRS settings per route")
    private WaapRouteCrs crs;

    /**
     * Returns null in three cases: no auth block, a block without a ref, or no authentication
     * whose name equals the ref. If several share the name, findAny may return any one of them.
     */
    @JsonIgnore
    public @Nullable WaapAuth getWaapAuthOrNull(List<WaapAuth> authentications) {
        if (auth == null) {
            return null;
        }
        // Held in a local so the lambda below can capture it; ref.equals tolerates authentications
        // with a null name.
        String ref = auth.getRef();
        if (ref == null) {
            return null;
        }
        return authentications.stream()
                .filter(a -> ref.equals(a.getName()))
                .findAny()
                .orElse(null);
    }

    @JsonIgnore
    public void validate() {
        // match and backend are called without null checks, so both must be set before validate
        // runs.
        match.validate();
        backend.validate();
        if (auth != null) {
            auth.validate();
        }
        if (crs != null) {
            crs.validate();
        }
    }

    /**
     * An empty prefix lets Jackson call the Lombok builder methods, which are named exactly like
     * the properties (match, backend, ...).
     */
    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapRouteBuilder {
    }

}
