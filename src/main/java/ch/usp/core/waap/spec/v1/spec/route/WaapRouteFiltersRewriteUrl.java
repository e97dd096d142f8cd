/*
 * Holds the path rewrite of a route. How the value is read depends on the pathType of the
 * enclosing WaapRouteMatch.
 */
package ch.usp.core.waap.spec.v1.spec.route;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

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
@JsonDeserialize(builder = WaapRouteFiltersRewriteUrl.WaapRouteFiltersRewriteUrlBuilder.class)
public class WaapRouteFiltersRewriteUrl {
    /**
     * In the render test, a match of ^/v([0-9])/(.*)$ with path /api/\1/\2 becomes a regex
     * substitution, so /v2/users is rewritten to /api/2/users.
     */
    @JsonPropertyDescription("Replacement of the matched path prefix, or regex substitution if the path type is REGEX (e.g. '\\1')")
    private String path;

    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapRouteFiltersRewriteUrlBuilder {
    }

}
