/*
 * Holds what the backend gets from a validated JWT: whether the token itself is forwarded, and
 * which claims are copied into request headers. Jackson builds instances through the Lombok
 * builder, so any field missing from the input keeps its builder default.
 */
package ch.usp.core.waap.spec.v1.spec.auth;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Pattern;

import jakarta.json.bind.annotation.JsonbNillable;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What the backend receives of a validated JWT.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@JsonDeserialize(builder = WaapAuthBackend.WaapAuthBackendBuilder.class)
@JsonbNillable
@ToString
@Getter
@Setter
public class WaapAuthBackend {

    /**
     * False unless set. The builder default keeps it false when Jackson reads input that has no
     * such field.
     */
    @JsonPropertyDescription("Whether to forward the JWT to the backend || default false")
    @Pattern("(true|false)")
    @Default("false")
    @Builder.Default
    private boolean forwardJwt = false;

    /**
     * This is an empty list rather than null when absent, so callers can iterate without a null
     * check. NON_EMPTY leaves it out of the serialized output while it is empty.
     */
    @JsonPropertyDescription("JWT claims to set as request headers for the backend")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Builder.Default
    private List<WaapAuthJwtClaimToHeader> jwtClaimToHeader = new LinkedList<>();

    /**
     * The empty prefix lets Jackson call the builder method named like each JSON property.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapAuthBackendBuilder {
    }
}
