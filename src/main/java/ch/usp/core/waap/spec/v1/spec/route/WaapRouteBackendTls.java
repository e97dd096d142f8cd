/*
 * Holds TLS settings for a backend connection: TLS is off by default, and certificate checking is
 * on by default.
 */
package ch.usp.core.waap.spec.v1.spec.route;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Pattern;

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
@JsonDeserialize(builder = WaapRouteBackendTls.WaapRouteBackendTlsBuilder.class)
public class WaapRouteBackendTls {
    @Default("false")
    @JsonPropertyDescription("Enable TLS || default false")
    @Pattern("(true|false)")
    @Builder.Default
    private boolean enabled = false;

    /**
     * Only takes effect together with enabled. WaapRouteBackend.getName adds "-lax_tls" only when
     * enabled is true and this is false.
     */
    @Default("true")
    @JsonPropertyDescription("Check trusted certificates and SAN || default true")
    @Pattern("(true|false)")
    @Builder.Default
    private boolean checkCertificates = true;

    /**
     * No checks; WaapRouteBackend.validate calls this only when a tls block is present.
     */
    @JsonIgnore
    public void validate() {
    }

    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapRouteBackendTlsBuilder {
    }

}
