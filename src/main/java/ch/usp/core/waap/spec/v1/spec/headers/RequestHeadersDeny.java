/*
 * One deny rule for request headers: a header name plus an optional Lua pattern for the header
 * value. The name "*" matches every header, so it requires a pattern. validate() enforces that
 * rule and nothing else.
 */
package ch.usp.core.waap.spec.v1.spec.headers;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Explicitly denied header
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonbNillable
@JsonDeserialize(builder = RequestHeadersDeny.RequestHeadersDenyBuilder.class)
public class RequestHeadersDeny {

    @JsonPropertyDescription("Denied header name; '*' could be used in conjunction with non-blank valuePattern to match all header names")
    private String name;

    @JsonPropertyDescription("Lua pattern for denied header value (see https://www.lua.org/pil/20.2.html)")
    private String valuePattern;


    @JsonIgnore
    public void validate() {
        // isBlank treats null, empty and whitespace-only strings as missing. So name "*" with
        // valuePattern "  " throws, while name "X-Test" with no pattern passes. The name match is
        // exact, so " *" is not treated as the wildcard.
        if ("*".equals(name) && StringUtils.isBlank(valuePattern)) {
            throw new WaapSpecValidationException("Missing valuePattern for all header names matcher '*'");
        }
    }


    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class RequestHeadersDenyBuilder {
    }


}
