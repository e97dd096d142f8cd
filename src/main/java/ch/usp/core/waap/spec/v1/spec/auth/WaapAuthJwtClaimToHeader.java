/*
 * Maps one JWT claim to the name of the header it is copied into, and Jackson builds it through
 * the Lombok builder. Both strings are marked required, and the "." pattern in the generated
 * schema means each must hold at least one character.
 */
package ch.usp.core.waap.spec.v1.spec.auth;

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
@JsonDeserialize(builder = WaapAuthJwtClaimToHeader.WaapAuthJwtClaimToHeaderBuilder.class)
@JsonbNillable
@ToString
public class WaapAuthJwtClaimToHeader {

    @Getter
    @Setter
    @JsonPropertyDescription("Claim to set as header || required")
    @Required
    @Pattern(".")
    private String claim;

    @Getter
    @Setter
    @JsonPropertyDescription("Name of the header to set to the claim || required")
    @Required
    @Pattern(".")
    private String headerName;

    /**
     * withPrefix "" lets Jackson call the builder methods claim and headerName directly for the
     * JSON properties of the same names.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapAuthJwtClaimToHeaderBuilder {
    }

}
