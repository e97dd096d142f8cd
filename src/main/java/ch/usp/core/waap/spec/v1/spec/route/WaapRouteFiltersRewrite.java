/*
 * Wraps the rewrite options of a route, which here is only the URL rewrite. Both this object and
 * its field may be null.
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
@JsonDeserialize(builder = WaapRouteFiltersRewrite.WaapRouteFiltersRewriteBuilder.class)
public class WaapRouteFiltersRewrite {
    /**
     * Null when the route sets no URL rewrite.
     */
    @JsonPropertyDescription("URL rewrite")
    private WaapRouteFiltersRewriteUrl url;

    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapRouteFiltersRewriteBuilder {
    }

}
