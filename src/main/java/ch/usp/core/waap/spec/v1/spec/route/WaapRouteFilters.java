/*
 * Groups the optional per-route filters: a method allow-list, a URL rewrite and origin blocking.
 * WaapRouteMatch.validate calls validate here. This method passes on only to originBlocking; it
 * does not check the method list or the rewrite.
 */
package ch.usp.core.waap.spec.v1.spec.route;

import ch.usp.core.waap.spec.v1.spec.common.HttpMethod;
import ch.usp.core.waap.spec.v1.spec.origin.WaapOriginBlocking;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.json.bind.annotation.JsonbNillable;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonbNillable
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonDeserialize(builder = WaapRouteFilters.WaapRouteFiltersBuilder.class)
public class WaapRouteFilters {
    /**
     * Null allows every method. A LinkedHashSet keeps the input order and drops duplicates; in the
     * render test, [GET, HEAD] becomes the regex GET|HEAD, and any other method is answered with
     * 405.
     */
    @JsonPropertyDescription("Allowed HTTP methods (other methods get status 405; default is to allow all methods)")
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<HttpMethod> allowedMethods;

    @JsonPropertyDescription("Rewrite")
    private WaapRouteFiltersRewrite rewrite;

    @JsonPropertyDescription("Origin blocking for the route")
    private WaapOriginBlocking originBlocking;

    @JsonIgnore
    public void validate() {
        // A route without origin blocking has nothing to check here.
        if (originBlocking != null) {
            originBlocking.validate();
        }
    }

    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapRouteFiltersBuilder {
    }

}
