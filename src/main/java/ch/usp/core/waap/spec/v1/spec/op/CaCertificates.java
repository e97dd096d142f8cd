/*
 * Points the pod at its CA certificates by naming a config map and the key whose value is the PEM
 * file. Both fields are required and non-empty in the generated schema, and Jackson builds
 * instances through the Lombok builder.
 */
package ch.usp.core.waap.spec.v1.spec.op;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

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

/**
 * Config map entry that holds the CA certificates file for the pod.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode
@AllArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = CaCertificates.CaCertificatesBuilder.class)
public class CaCertificates {
    /**
     * Names the config map only. The key below selects the entry inside it.
     */
    @JsonPropertyDescription("Name of the config map that contains the CA certificates || required")
    @Required
    @Pattern(".")
    private String configMap;

    /**
     * Its value is expected to be the PEM-encoded certificates file.
     */
    @JsonPropertyDescription("Key in the config map of the CA certificates file (PEM) || required")
    @Required
    @Pattern(".")
    private String key;

    @JsonPOJOBuilder(withPrefix="")
    public static class CaCertificatesBuilder {
    }
}
