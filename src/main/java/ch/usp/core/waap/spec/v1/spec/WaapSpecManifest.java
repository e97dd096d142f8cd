package ch.usp.core.waap.spec.v1.spec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.fabric8.kubernetes.api.model.ObjectMeta;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Kubernetes manifest of kind CoreWaapService, which holds a WaapSpec as its spec.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WaapSpecManifest {

    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    private String apiVersion;

    private String kind;

    private ObjectMeta metadata;

    private WaapSpec spec;

    public static WaapSpecManifest fromWaapSpecManifestYaml(String waapSpecManifestYaml) {
        try {
            return YAML_MAPPER.readValue(waapSpecManifestYaml, WaapSpecManifest.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to parse given YAML to WaapSpecManifest: " + e, e);
        }
    }

}
