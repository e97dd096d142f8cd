/*
 * Carries a Coraza configuration as a map from names to lists of directives, plus a string that
 * names the default directives. Jackson fills it through the builder, or through the setters when
 * an instance is created with the no-arg constructor. Both fields are optional and stay null when
 * they are absent.
 */
package ch.usp.core.waap.spec.v1.spec.crs;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@JsonDeserialize(builder = WaapCrsCorazaConfig.WaapCrsCorazaConfigBuilder.class)
@JsonbNillable
@ToString
public class WaapCrsCorazaConfig {
    /**
     * Deserialized as a LinkedHashMap, so the keys keep the order they have in the input document,
     * which can matter when directive lists are emitted in turn.
     */
    @Getter
    @JsonPropertyDescription("Map of list of directives")
    @JsonDeserialize(as = LinkedHashMap.class)
    private Map<String, List<String>> directives_map;

    @Getter
    @JsonPropertyDescription("Names of default directive(s)")
    private String default_directives;

    /**
     * The setter repeats the LinkedHashMap hint so that the key order is also kept when Jackson
     * binds through this method and not the field.
     */
    @JsonDeserialize(as = LinkedHashMap.class)
    public void setDirectives_map(Map<String, List<String>> directives_map) {
        this.directives_map = directives_map;
    }

    public void setDefault_directives(String default_directives) {
        this.default_directives = default_directives;
    }

    /**
     * withPrefix "" maps the JSON names directives_map and default_directives to the builder
     * methods of the same names.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapCrsCorazaConfigBuilder {
    }
}
