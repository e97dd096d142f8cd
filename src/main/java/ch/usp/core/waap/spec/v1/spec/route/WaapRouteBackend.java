/*
 * Describes the upstream target of a route: address and port, plus optional protocol and TLS
 * blocks. getName turns these into an identifier string, and validate checks the nested blocks and
 * the cross-field rule that auto protocol needs TLS.
 */
package ch.usp.core.waap.spec.v1.spec.route;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Max;
import io.fabric8.generator.annotation.Min;
import io.fabric8.generator.annotation.Pattern;
import io.fabric8.generator.annotation.Required;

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
@JsonDeserialize(builder = WaapRouteBackend.WaapRouteBackendBuilder.class)
public class WaapRouteBackend {
    @JsonPropertyDescription("Backend hostname or IP || required")
    @Required
    @Pattern(".")
    private String address;

    /**
     * The 1–65535 range is declared only for the generated schema; validate does not check it, and
     * a missing value leaves the int at 0.
     */
    @JsonPropertyDescription("Backend port number || required, min 1, max 65535")
    @Required
    @Min(1)
    @Max(65535)
    private int port;

    @JsonPropertyDescription("Protocol")
    private WaapRouteBackendProtocol protocol;

    @JsonPropertyDescription("TLS")
    private WaapRouteBackendTls tls;

    @JsonIgnore
    public String getName() {
        // A missing protocol block falls back to DEFAULT_SELECTION, so it yields the same name as
        // an explicit h2.
        WaapRouteBackendProtocol.Selection protocolSelection =
                protocol != null ? protocol.getSelection() : WaapRouteBackendProtocol.DEFAULT_SELECTION;
        String protocolInfix = "-" + protocolSelection.name().toLowerCase();
        // The suffix is added only when TLS is enabled and certificate checking is turned off.
        String laxTlsSuffix = (tls != null
                && tls.isEnabled()
                && !tls.isCheckCertificates()) ? "-lax_tls" : "";
        return "backend-" + address.replace('.', '_') + "-" + port + protocolInfix + laxTlsSuffix;
    }

    @JsonIgnore
    public void validate() {
        if (tls != null) {
            tls.validate();
        }
        if (protocol != null) {
            protocol.validate();
            // This can only fire for an explicit auto selection, because a missing protocol block
            // means h2. A null tls block counts as TLS disabled.
            if (protocol.getSelection() == WaapRouteBackendProtocol.Selection.auto
                    && (tls == null || !tls.isEnabled())) {
                throw new WaapSpecValidationException("TLS must be enabled if protocol selection is auto");
            }
        }
    }

    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapRouteBackendBuilder {
    }

}
