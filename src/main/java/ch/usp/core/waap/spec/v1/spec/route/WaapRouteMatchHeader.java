/*
 * One header condition of a route match: the header must be present with exactly this value. @Data
 * makes equality compare name and value, which is how the enclosing set drops duplicates.
 */
package ch.usp.core.waap.spec.v1.spec.route;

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
@JsonDeserialize(builder = WaapRouteMatchHeader.WaapRouteMatchHeaderBuilder.class)
public class WaapRouteMatchHeader {
    /**
     * Must have at least one character. The render test shows names such as x-tenant kept as
     * given.
     */
    @JsonPropertyDescription("Header name || required")
    @Required
    @Pattern(".")
    private String name;

    @JsonPropertyDescription("Exact header value || required")
    @Required
    private String value;

    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapRouteMatchHeaderBuilder {
    }

}
