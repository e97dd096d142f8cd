/*
 * Refers from inside a route to one authentication, by name. The schema requires a non-empty name,
 * and validate performs no checks at all.
 */
package ch.usp.core.waap.spec.v1.spec.route;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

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
@JsonDeserialize(builder = WaapAuthInRoutes.WaapAuthInRoutesBuilder.class)
public class WaapAuthInRoutes {
    /**
     * Per its description, it names an entry of the spec's authentications, such as sso.
     */
    @JsonPropertyDescription("Name of the authentication to apply (see authentications) || required")
    @Required
    @Pattern(".")
    private String ref;

    /**
     * Has an empty body, so calling it never throws.
     */
    @JsonIgnore
    public void validate() {
    }

    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapAuthInRoutesBuilder {
    }

}
