/*
 * Describes response header filtering with an on/off switch, a set of allowed names and a set of
 * denied names applied after the allowed ones. Unlike the request side, there is no preset class,
 * and deny entries are plain names without value patterns. Builder-based deserialization keeps the
 * defaults of enabled and empty sets, and empty sets are omitted when serializing.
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
 * Response headers policy
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonbNillable
@JsonDeserialize(builder = ResponseHeaders.ResponseHeadersBuilder.class)
public class ResponseHeaders {

    @JsonPropertyDescription("Whether response header filtering is enabled or not || default true")
    @Pattern("(true|false)")
    @Default("true")
    @Builder.Default
    private boolean enabled = true;

    @JsonPropertyDescription("List of allowed header names")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(as = LinkedHashSet.class)
    @Builder.Default
    private Set<String> allow = new LinkedHashSet<>();

    /**
     * Deserialized as a LinkedHashSet, which keeps input order and drops repeated names.
     */
    @JsonPropertyDescription("List of denied header names; applied after allow")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(as = LinkedHashSet.class)
    @Builder.Default
    private Set<String> deny = new LinkedHashSet<>();


    /**
     * Performs no checks, so any set contents, including blank or null names, pass.
     */
    @JsonIgnore
    public void validate() {
        // nothing to check
    }


    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ResponseHeadersBuilder {
    }


}
