/*
 * Defines how a route selects requests: a path read as a prefix or a regex, exact header
 * conditions, and optional filters for the matched requests. Jackson builds it through the
 * builder, so pathType falls back to PREFIX and headers to an empty set when absent. validate
 * descends only into filters, which in turn validates origin blocking.
 */
package ch.usp.core.waap.spec.v1.spec.route;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Pattern;
import io.fabric8.generator.annotation.Required;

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
@JsonDeserialize(builder = WaapRouteMatch.WaapRouteMatchBuilder.class)
public class WaapRouteMatch {

    /**
     * With REGEX, path is a regular expression, and a URL rewrite on the route becomes a regex
     * substitution that reuses this pattern.
     */
    public enum PathType {
        PREFIX,
        REGEX,
    }

    @JsonPropertyDescription("Path (prefix or regex, depending on pathType) || required")
    @Required
    @Pattern(".")
    private String path;

    /**
     * The builder default gives PREFIX when the input omits pathType.
     */
    @Default("PREFIX")
    @JsonPropertyDescription("Type of path matching (PREFIX or REGEX) || default PREFIX")
    @Builder.Default
    private PathType pathType = PathType.PREFIX;

    /**
     * Every listed header must be present with its exact value. The LinkedHashSet keeps input
     * order and removes duplicate name/value pairs, using the equality Lombok generates for
     * WaapRouteMatchHeader.
     */
    @JsonPropertyDescription("Headers that must be present with exactly the given values")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(as = LinkedHashSet.class)
    @Builder.Default
    private Set<WaapRouteMatchHeader> headers = new LinkedHashSet<>();

    @JsonPropertyDescription("Filters")
    private WaapRouteFilters filters;

    @JsonIgnore
    public void validate() {
        // Without filters there is nothing nested to validate.
        if (filters != null) {
            filters.validate();
        }
    }

    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapRouteMatchBuilder {
    }

}
