/*
 * Holds the upstream protocol choice for a backend, defaulting to HTTP/2 (h2).
 */
package ch.usp.core.waap.spec.v1.spec.route;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonbNillable
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonDeserialize(builder = WaapRouteBackendProtocol.WaapRouteBackendProtocolBuilder.class)
public class WaapRouteBackendProtocol {
    /**
     * Also used by WaapRouteBackend.getName as the fallback when no protocol block exists, and by
     * the field initializer below.
     */
    public static Selection DEFAULT_SELECTION = Selection.h2;

    /**
     * Constant names are the literal JSON values, and they appear unchanged inside backend names.
     */
    public enum Selection {
        h1,
        h2,
        auto,
    }

    @Default("h2")
    @JsonPropertyDescription("Selection of upstream protocol (h2 uses HTTP/2, h1 uses HTTP/1.1, auto negotiates the protocol using ALPN (requires TLS) with HTTP/2 preferred and HTTP/1.1 as fallback) || default h2")
    @Builder.Default
    private Selection selection = DEFAULT_SELECTION;

    /**
     * No checks here; the rule that auto requires TLS is enforced in WaapRouteBackend.validate
     * because it needs the sibling tls block.
     */
    @JsonIgnore
    public void validate() {
    }

    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapRouteBackendProtocolBuilder {
    }

}
