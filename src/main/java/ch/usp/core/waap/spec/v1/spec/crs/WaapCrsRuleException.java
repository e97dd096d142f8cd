/*
 * Describes one exclusion from a CRS rule or rule category, scoped to a location given as a path
 * or a regex. It can be narrowed to one request collection and one name inside it.
 * normalizeLocation and isRootLocation give one grouping key per location, so a blank location and
 * "/" fall into the same root group. validate checks only that a ruleId is present, since every
 * other field may be left out.
 */
package ch.usp.core.waap.spec.v1.spec.crs;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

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

import org.apache.commons.lang3.StringUtils;

/**
 * Disables a CRS rule (or a whole rule category), or only one of its targets, for a location.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@JsonDeserialize(builder = WaapCrsRuleException.WaapCrsRuleExceptionBuilder.class)
@ToString
@JsonbNillable
@Getter
@Setter
public class WaapCrsRuleException {

    private static final String ROOT_LOCATION = "/";

    /**
     * ModSecurity request collections that can be removed as a target of a rule.
     */
    public enum RequestPartType {
        ARGS, ARGS_NAMES, REQUEST_COOKIES, REQUEST_COOKIES_NAMES, REQUEST_HEADERS, REQUEST_HEADERS_NAMES,
        REQUEST_BODY, XML, FILES, FILES_NAMES
    }

    /**
     * normalizeLocation treats a blank value as the root, while the schema pattern asks for at
     * least one character.
     */
    @JsonPropertyDescription("Location for which to disable the rule ('/' for all locations) || required")
    @Required
    @Pattern(".")
    private String location;

    @JsonPropertyDescription("Whether the location is indicated as a regex or not || default false")
    @Pattern("(true|false)")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @Default("false")
    @Builder.Default
    private boolean regEx = false;

    /**
     * A value below 1000 names a whole category, e.g. 942 covers 942000-942999. On the Java side,
     * a null value is caught only by validate.
     */
    @JsonPropertyDescription("CRS rule id, or rule category (id below 1000, e.g. 942 for all rules 942000-942999) || required")
    @Required
    private Integer ruleId;

    /**
     * Null means the whole rule is disabled rather than a single target.
     */
    @JsonPropertyDescription("Part of the request to exclude from the rule (default is to disable the whole rule)")
    private RequestPartType requestPartType;

    /**
     * Null means the whole request part is excluded, not one name in it.
     */
    @JsonPropertyDescription("Name within the request part to exclude, e.g. an argument name (default is the whole part)")
    private String requestPartName;

    /**
     * Grouping key of a location: trimmed, and a blank location is the root.
     */
    public static String normalizeLocation(String location) {
        // Example: null, "" and "   " all give "/", and " /app " gives "/app".
        return StringUtils.isBlank(location) ? ROOT_LOCATION : location.trim();
    }

    public static boolean isRootLocation(String location) {
        // The comparison happens after normalizing, so "/", " / " and blank input all count as
        // root.
        return ROOT_LOCATION.equals(normalizeLocation(location));
    }

    @JsonIgnore
    public void validate() {
        // Throws WaapSpecValidationException, so a missing ruleId is reported as a spec error.
        if (ruleId == null) {
            throw new WaapSpecValidationException("There must be a ruleId defined in a CRS rule exception");
        }
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapCrsRuleExceptionBuilder {
    }
}
