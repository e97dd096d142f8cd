/*
 * Models one authentication entry, deserialized by Jackson through the Lombok builder so that
 * field defaults apply whenever the YAML leaves a field out. The fabric8 generator annotations and
 * property descriptions describe the schema for each field. validate checks the name and the
 * endpoint URLs, and with credentials also the credentials and the token and authorization
 * endpoints; validateList runs it for each entry and enforces unique names.
 */
package ch.usp.core.waap.spec.v1.spec.auth;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Pattern;
import io.fabric8.generator.annotation.Required;

import jakarta.json.bind.annotation.JsonbNillable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One OpenID Connect / OAuth 2.0 client (if credentials are given) and/or JWT validation.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@JsonDeserialize(builder = WaapAuth.WaapAuthBuilder.class)
@JsonbNillable
@ToString
@Getter
@Setter
public class WaapAuth {

    public enum TokenEndpointAuthType {BASIC, URL_ENCODED_BODY}

    @JsonPropertyDescription("Name of the authentication, referenced by routes (unique among authentications) || required")
    @Required
    @Pattern("[a-zA-Z0-9_\\-]+")
    private String name;

    @JsonPropertyDescription("Expected JWT issuer (iss claim; default is not to check the issuer)")
    private String issuer;

    /**
     * An empty audience list is left out when the spec is written back to YAML.
     */
    @JsonPropertyDescription("Accepted JWT audiences (aud claim; default is not to check the audience)")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Builder.Default
    private List<String> audiences = new LinkedList<>();

    @JsonPropertyDescription("URL of the OpenID provider as reached by Envoy (scheme, host and optional port; token and JWKS requests go there) || required")
    @Required
    @Pattern(".")
    private String opEndpoint;

    @JsonPropertyDescription("URL of the JWKS endpoint || required")
    @Required
    @Pattern(".")
    private String jwksEndpoint;

    @JsonPropertyDescription("OAuth 2.0 client credentials (without credentials, JWTs are only validated)")
    private WaapAuthCredentials credentials;

    @JsonPropertyDescription("URL of the token endpoint (required with credentials)")
    private String tokenEndpoint;

    @JsonPropertyDescription("URL of the authorization endpoint (required with credentials)")
    private String authorizationEndpoint;

    @JsonPropertyDescription("How the client authenticates at the token endpoint (BASIC or URL_ENCODED_BODY) || default URL_ENCODED_BODY")
    private TokenEndpointAuthType tokenEndpointAuthType;

    /**
     * Builder.Default makes the builder, and so Jackson, start from false when the field is
     * absent.
     */
    @JsonPropertyDescription("Whether to use the refresh token to renew access || default false")
    @Pattern("(true|false)")
    @Default("false")
    @Builder.Default
    private boolean useRefreshToken = false;

    /**
     * Absent scopes give [openid]; a given list replaces it entirely, so openid must be listed
     * again if still wanted.
     */
    @JsonPropertyDescription("OAuth 2.0 scopes to request || default [openid]")
    @Builder.Default
    private List<String> scopes = new LinkedList<>(List.of("openid"));

    /**
     * Absent backend settings give a default WaapAuthBackend instead of null.
     */
    @JsonPropertyDescription("What the backend receives of the JWT")
    @Builder.Default
    private WaapAuthBackend backend = new WaapAuthBackend();

    /**
     * Unlike validate, URI.create throws IllegalArgumentException on bad syntax, so call it only
     * on a validated entry.
     */
    @JsonIgnore
    public URI getOpEndpointUri() {
        return URI.create(opEndpoint);
    }

    /**
     * OAuth applies only with credentials; without them the entry only validates JWTs.
     */
    @JsonIgnore
    public boolean isWithOAuth() {
        return credentials != null;
    }

    /**
     * The name is checked first because every later message quotes it.
     */
    @JsonIgnore
    public void validate() {
        if (name == null || name.isBlank()) {
            throw new WaapSpecValidationException("Authentication name must be defined");
        }
        URI opEndpointUri = toUri(opEndpoint, "opEndpoint");
        if (opEndpointUri.getScheme() == null || opEndpointUri.getHost() == null) {
            throw new WaapSpecValidationException(
                    "opEndpoint must have a scheme and a host for authentication '" + name + "'");
        }
        // The JWKS endpoint is only checked for presence and URI syntax, not for scheme or host.
        toUri(jwksEndpoint, "jwksEndpoint");
        // Token and authorization endpoints are required only with credentials;
        // credentials.validate receives the name for its messages.
        if (isWithOAuth()) {
            credentials.validate(name);
            toUri(tokenEndpoint, "tokenEndpoint");
            toUri(authorizationEndpoint, "authorizationEndpoint");
        }
    }

    /**
     * Names must be unique, since every cluster, filter, secret and mount name is derived from it.
     */
    public static void validateList(List<WaapAuth> authentications) {
        // Each entry is validated before its name is checked, so an invalid entry fails before a
        // duplicate does; names are compared exactly, case included.
        Set<String> names = new HashSet<>();
        for (WaapAuth waapAuth : authentications) {
            waapAuth.validate();
            if (!names.add(waapAuth.getName())) {
                throw new WaapSpecValidationException("Duplicate authentication name '" + waapAuth.getName() + "'");
            }
        }
    }

    /**
     * Turns a missing URL into a "must be defined" error and a syntax error into one naming the
     * field and the authentication.
     */
    private URI toUri(String url, String fieldName) {
        if (url == null) {
            throw new WaapSpecValidationException(fieldName + " must be defined for authentication '" + name + "'");
        }
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            throw new WaapSpecValidationException(
                    "Invalid " + fieldName + " for authentication '" + name + "': " + e.getMessage(), e);
        }
    }

    /**
     * The empty prefix lets Jackson call builder methods named after the fields, and build()
     * creates the instance with the Builder.Default values filled in.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapAuthBuilder {
    }
}
