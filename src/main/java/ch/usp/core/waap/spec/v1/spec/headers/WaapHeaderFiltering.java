/*
 * Holds the request and response header filtering settings for the spec, and Jackson builds it
 * through the Lombok builder. Validation is passed on to whichever of the two parts is present.
 */
package ch.usp.core.waap.spec.v1.spec.headers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@JsonbNillable
@JsonDeserialize(builder = WaapHeaderFiltering.WaapHeaderFilteringBuilder.class)
public class WaapHeaderFiltering {
    /**
     * With Builder.Default, a builder that never sets request starts from a new empty
     * RequestHeaders rather than null.
     */
    @JsonPropertyDescription("Request header filtering")
    @Builder.Default
    private RequestHeaders request = new RequestHeaders();

    @JsonPropertyDescription("Response header filtering")
    @Builder.Default
    private ResponseHeaders response = new ResponseHeaders();

    @JsonIgnore
    public void validate() {
        // Either part can still be null if it is set explicitly, so each one is validated only
        // when present.
        if (request != null) {
            request.validate();
        }
        if (response != null) {
            response.validate();
        }
    }

    /**
     * The empty body lets Lombok generate the builder, and the annotation makes Jackson call
     * unprefixed methods such as request(...) and then build().
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapHeaderFilteringBuilder {}
}
