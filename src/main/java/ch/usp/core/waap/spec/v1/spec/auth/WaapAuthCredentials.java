/*
 * Holds the OIDC client credentials and the HMAC secret for one named authentication entry, read
 * from JSON by Jackson through the Lombok builder. Each secret can be given inline or as a
 * reference to a Kubernetes secret. Nothing checks the pairs while the object is built, so callers
 * must run validate afterwards: it throws when a pair has neither value or both values set, and it
 * names the authentication in the message.
 */
package ch.usp.core.waap.spec.v1.spec.auth;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Pattern;
import io.fabric8.generator.annotation.Required;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@JsonDeserialize(builder = WaapAuthCredentials.WaapAuthCredentialsBuilder.class)
@JsonbNillable
@ToString
public class WaapAuthCredentials {
    @Getter
    @Setter
    @JsonPropertyDescription("OIDC client_id || required")
    @Required
    @Pattern(".")
    private String clientId;

    @Getter
    @Setter
    @JsonPropertyDescription("OIDC client_secret via reference to Kubernetes secret (recommended, either this or clientSecret is mandatory)")
    @Pattern(".")
    private String clientSecretRef;

    @Getter
    @Setter
    @JsonPropertyDescription("OIDC client_secret by value (either this or clientSecretRef is mandatory)")
    private String clientSecret;

    @Getter
    @Setter
    @JsonPropertyDescription("HMAC secret via reference to Kubernetes secret (recommended, either this or hmacSecret is mandatory)")
    @Pattern(".")
    private String hmacSecretRef;

    @Getter
    @Setter
    @JsonPropertyDescription("HMAC secret by value (either this or hmacSecretRef is mandatory)")
    @Pattern(".")
    private String hmacSecret;

    /**
     * authName appears only in the error messages, and the method returns normally when both
     * secret pairs are valid.
     */
    @JsonIgnore
    public void validate(String authName) {
        // The client secret pair must have exactly one value: clientSecret "abc" with
        // clientSecretRef null passes, while both null or both set throws. Only null is tested, so
        // an empty string counts as set.
        if ((clientSecret == null && clientSecretRef == null) || (clientSecret != null && clientSecretRef != null)) {
            throw new WaapSpecValidationException(
                    "Either clientSecretRef or clientSecret must be defined for authentication '" + authName + "'");
        }
        // The HMAC pair follows the same rule and is checked only after the client secret pair
        // passes, so an entry that is wrong in both pairs reports only the client secret error.
        if ((hmacSecret == null && hmacSecretRef == null) || (hmacSecret != null && hmacSecretRef != null)) {
            throw new WaapSpecValidationException(
                    "Either hmacSecretRef or hmacSecret must be defined for authentication '" + authName + "'");
        }
    }

    /**
     * Lombok fills this empty class with one method per field, and withPrefix "" lets Jackson
     * match JSON names such as clientId straight to those methods.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapAuthCredentialsBuilder {
    }
}
