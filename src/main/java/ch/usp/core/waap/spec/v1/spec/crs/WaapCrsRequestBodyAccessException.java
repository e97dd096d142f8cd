/*
 * Describes one location for which request body parsing is skipped, with a flag that says whether
 * the location is a regex and the HTTP methods it covers. Jackson builds it through the Lombok
 * builder. validate must be called afterwards, because the builder does not enforce that at least
 * one method is present.
 */
package ch.usp.core.waap.spec.v1.spec.crs;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;
import ch.usp.core.waap.spec.v1.spec.common.HttpMethod;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;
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

import java.util.LinkedList;
import java.util.List;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@JsonDeserialize(builder = WaapCrsRequestBodyAccessException.WaapCrsRequestBodyAccessExceptionBuilder.class)
@ToString
@JsonbNillable
public class WaapCrsRequestBodyAccessException {

    @Getter
    @Setter
    @JsonPropertyDescription("Location for which to skip request body parsing || required")
    @Required
    @Pattern(".")
    private String location;

    /**
     * Builder.Default keeps false when the builder is not given a value, and NON_DEFAULT leaves
     * false out of serialized output, so only true is written.
     */
    @Getter
    @Setter
    @JsonPropertyDescription("Whether the location is indicated as a regex or not || default false")
    @Pattern("(true|false)")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @Default("false")
    @Builder.Default
    private boolean regEx = false;

    /**
     * Only the no-arg constructor starts this as an empty LinkedList. Without Builder.Default,
     * instances built by the builder, including deserialized ones, hold null unless methods is
     * given.
     */
    @Getter
    @Setter
    @JsonPropertyDescription("HTTP method(s) for which to skip request body parsing (at least one must be defined) || required")
    @Required
    private List<HttpMethod> methods = new LinkedList<>();

    @JsonIgnore
    public void validate() {
        // Null and empty are rejected alike: a spec that omits methods, or that gives methods: [],
        // throws here.
        if (methods == null || methods.isEmpty()) {
            throw new WaapSpecValidationException("There must be at least one method defined in a CRS requestBodyAccessException");
        }

    }

    /**
     * withPrefix "" maps the JSON names location, regEx and methods to the builder methods of the
     * same names.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapCrsRequestBodyAccessExceptionBuilder {
    }
}
