/*
 * Holds the CSRF settings read from the spec: an on/off switch that defaults to true, and a list
 * of extra origins given as a host with an optional port. Jackson builds instances through the
 * Lombok builder, so fields missing from the input keep their initializer defaults. validate()
 * must be called afterwards to reject malformed origins.
 */
package ch.usp.core.waap.spec.v1.spec.csrf;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import inet.ipaddr.HostName;
import inet.ipaddr.HostNameException;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Pattern;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * CSRF policy options
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonbNillable
@JsonDeserialize(builder = CsrfPolicy.CsrfPolicyBuilder.class)
public class CsrfPolicy {

    @JsonPropertyDescription("Whether CSRF protection is enabled or not || default true")
    @Pattern("(true|false)")
    @Default("true")
    @Builder.Default
    private boolean enabled = true;


    @JsonPropertyDescription("Additional allowed origin values, specified as '{hostname}[:{port}]' (no scheme!); must correspond to the request target.")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Builder.Default
    private List<String> additionalOrigins = new ArrayList<>();


    /**
     * Checks origins in list order and stops at the first bad one. A null list, which the setter
     * or builder can produce, is skipped rather than rejected.
     */
    @JsonIgnore
    public void validate() {
        if (additionalOrigins != null) {
            additionalOrigins.forEach(CsrfPolicy::validateOrigin);
        }
    }


    private static void validateOrigin(String origin) {
        try {
            new HostName(origin).validate();

        } catch (HostNameException e) {
            // Parse failures from the host-name library are rethrown as the spec's own validation
            // exception with the library's message.
            throw new WaapSpecValidationException(e.getMessage());
        }
    }


    /**
     * The empty prefix lets Jackson match JSON property names to Lombok's unprefixed builder
     * methods.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class CsrfPolicyBuilder {
    }


}
