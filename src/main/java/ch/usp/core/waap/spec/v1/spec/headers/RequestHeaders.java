/*
 * Describes request header filtering: a preset class of allowed headers, extra allowed names added
 * on top of it, and deny rules applied after both. Deserializing through the builder keeps the
 * defaults: enabled, the STANDARD class and empty sets. On serialization, empty sets and a
 * STANDARD or null class are left out, so those defaults do not appear in the output. validate()
 * delegates to each deny rule.
 */
package ch.usp.core.waap.spec.v1.spec.headers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Pattern;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Request headers policy
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonbNillable
@JsonDeserialize(builder = RequestHeaders.RequestHeadersBuilder.class)
public class RequestHeaders {

    /**
     * Shared by the field initializer and the serialization filter, so changing it moves both the
     * default and the value that gets omitted.
     */
    private static final RequestHeadersAllowClass DEFAULT_ALLOW_CLASS = RequestHeadersAllowClass.STANDARD;

    @JsonPropertyDescription("Whether request header filtering is enabled or not || default true")
    @Pattern("(true|false)")
    @Default("true")
    @Builder.Default
    private boolean enabled = true;

    @JsonPropertyDescription("A common preset of allowed headers. Values: MINIMAL, STANDARD, RESTRICTED || default STANDARD")
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = AllowClassValueFilter.class) // need to skip the entire line
    @Default("STANDARD")
    @Builder.Default
    private RequestHeadersAllowClass allowClass = DEFAULT_ALLOW_CLASS;

    /**
     * Deserialized as a LinkedHashSet, so the input order is kept and repeated names collapse into
     * one entry.
     */
    @JsonPropertyDescription("List of allowed header names in addition to ones in allowClass")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(as = LinkedHashSet.class)
    @Builder.Default
    private Set<String> allow = new LinkedHashSet<>();

    @JsonPropertyDescription("List of denied header names; applied after allowClass & allow")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(as = LinkedHashSet.class)
    @Builder.Default
    private Set<RequestHeadersDeny> deny = new LinkedHashSet<>();


    @JsonIgnore
    public void validate() {
        // The null guard is needed because the setter or builder can set deny to null. The first
        // invalid rule throws, and the rules after it are not checked.
        if (deny != null) {
            deny.forEach(RequestHeadersDeny::validate);
        }
    }


    /**
     * A common preset of allowed headers
     */
    public enum RequestHeadersAllowClass {
        MINIMAL, STANDARD, RESTRICTED
    }


    /**
     * Required to skip the entire 'allowClass' line, if set to default value
     */
    public static class AllowClassValueFilter {

        /**
         * Jackson calls equals on this filter with the property value and omits the property when
         * it returns true. For example, STANDARD or null is omitted, while MINIMAL is written.
         */
        @Override
        public boolean equals(Object value) {
            return value == null || DEFAULT_ALLOW_CLASS.equals(value);
        }

    }


    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class RequestHeadersBuilder {
    }


}
