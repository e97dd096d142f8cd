package ch.usp.core.waap.spec;

import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.crs.WaapCrsCorazaConfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.util.Map;

/**
 * Shared YAML and JSON conversions of the spec model.
 */
public final class WaapMapper {

    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private WaapMapper() {
        // utility
    }

    /**
     * Untyped read, e.g. to look at the top-level "kind" before choosing the target type.
     */
    public static Map<?, ?> yamlToMap(String yaml) {
        return yamlToObject(yaml, Map.class);
    }

    public static <T> T yamlToObject(String yaml, Class<T> type) {
        try {
            return YAML_MAPPER.readValue(yaml, type);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to parse given YAML to " + type.getSimpleName() + ": " + e, e);
        }
    }

    public static String waapToYaml(WaapSpec waapSpec) {
        try {
            return YAML_MAPPER.writeValueAsString(waapSpec);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to write WaapSpec as YAML: " + e, e);
        }
    }

    /**
     * Pretty-printed over several lines, so that each line can be indented into a YAML block.
     */
    public static String crsToJson(WaapCrsCorazaConfig corazaConfig) {
        try {
            return JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(corazaConfig);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to write CRS config as JSON: " + e, e);
        }
    }

}
