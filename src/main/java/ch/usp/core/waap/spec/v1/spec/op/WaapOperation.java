/*
 * Holds the Core WAAP pod settings from a spec, and the same shape is used for operator defaults;
 * Jackson reads it through its Lombok builder. The getEffective methods fill in defaults for unset
 * fields on read. applyOperatorDefaults builds a new merged object by round-tripping both objects
 * through generic maps. validate throws when the image is missing, so an image supplied only by
 * operator defaults passes only if validate is called on the merged result.
 */
package ch.usp.core.waap.spec.v1.spec.op;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.type.MapType;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Max;
import io.fabric8.generator.annotation.Min;
import io.fabric8.generator.annotation.Pattern;
import io.fabric8.kubernetes.api.model.Affinity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.Toleration;

import jakarta.json.bind.annotation.JsonbNillable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode
@AllArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = WaapOperation.WaapOperationBuilder.class)
public class WaapOperation {
    /**
     * Shared mapper with default settings, so unset fields are written as explicit nulls unless a
     * field's JsonInclude omits them; the merge skips those nulls.
     */
    private static final JsonMapper JSON_MAPPER = new JsonMapper();
    /**
     * Map<String, Object> target, so nested objects come back as maps and arrays as lists, which
     * deepMergeMaps tells apart.
     */
    private static final MapType MAP_TYPE = JSON_MAPPER.getTypeFactory().constructMapType(Map.class, String.class,
            Object.class);

    /**
     * The pattern needs a colon with text on both sides: "waap:1.2" passes, "waap" fails. Presence
     * itself is checked only in validate.
     */
    @JsonPropertyDescription("Core WAAP container image, must contain a version (must be defined either in spec or operator defaults)")
    @Pattern(".+:.+")
    private String image;

    @JsonPropertyDescription("Map of key/value labels for the pod")
    @JsonDeserialize(as = LinkedHashMap.class)
    private Map<String, String> labels;

    @JsonPropertyDescription("Map of key/value annotations for the service")
    @JsonDeserialize(as = LinkedHashMap.class)
    private Map<String, String> serviceAnnotations;

    @JsonPropertyDescription("Service account")
    private WaapServiceAccount serviceAccount;

    @JsonPropertyDescription("CA Certificates for the pod, mounted at /etc/ssl/certs/ca-certificates.crt (default is to use the file from container)")
    private CaCertificates caCertificates;

    @JsonPropertyDescription("Port of the Kubernetes service and Envoy listener in the Core WAAP container || default 8080, min 1, max 65535")
    @Min(1)
    @Max(65535)
    @Default("8080")
    private Integer port;

    @JsonPropertyDescription("Settings for exposing the Envoy admin interface as a Kubernetes service")
    private AdminInterfaceService adminInterfaceService;

    @JsonPropertyDescription("Number of replicas (default is not managed by operator) || min 1")
    @Min(1)
    private Integer replicas;

    @JsonPropertyDescription("Kubernetes resources for the Core Waap pod")
    ResourceRequirements resources;

    /**
     * NON_EMPTY drops an empty list from the JSON, so in a merge an empty spec list leaves the
     * defaults' tolerations in place.
     */
    @JsonPropertyDescription("Kubernetes tolerations for the Core Waap pod")
    @JsonInclude(NON_EMPTY)
    List<Toleration> tolerations;

    @JsonPropertyDescription("Kubernetes priorityClassName for the Core Waap pod")
    @Pattern(".")
    @JsonInclude(NON_NULL)
    String priorityClassName;

    @JsonPropertyDescription("Kubernetes affinity for the Core Waap pod")
    Affinity affinity;

    /**
     * Returns the live map when set, so changes to it reach this object; when unset it returns a
     * new empty map that is not stored, so writes to it are lost.
     */
    @JsonIgnore
    public Map<String, String> getEffectiveLabels() {
        return labels == null ? new LinkedHashMap<>() : labels;
    }

    @JsonIgnore
    public Map<String, String> getEffectiveServiceAnnotations() {
        return serviceAnnotations == null ? new LinkedHashMap<>() : serviceAnnotations;
    }

    /**
     * Same rule: the stored object or a new one that is not kept; a new WaapServiceAccount
     * resolves to name "default" with automount on.
     */
    @JsonIgnore
    public WaapServiceAccount getEffectiveServiceAccount() {
        return serviceAccount == null ? new WaapServiceAccount() : serviceAccount;
    }

    @JsonIgnore
    public int getEffectivePort() {
        return port == null ? 8080 : port;
    }

    @JsonIgnore
    public AdminInterfaceService getEffectiveAdminInterfaceService() {
        return adminInterfaceService == null ? new AdminInterfaceService() : adminInterfaceService;
    }

    @JsonIgnore
    public ResourceRequirements getEffectiveResources() {
        return resources == null ? new ResourceRequirements() : resources;
    }

    /**
     * Neither input is changed. Example: defaults {image "waap:1", port 8080, labels {a: x}}
     * merged with this {port 9090, labels {b: y}} give image "waap:1", port 9090, labels {a: x, b:
     * y}. Any serialization or merge failure is rethrown as a RuntimeException carrying the cause.
     */
    @JsonIgnore
    public WaapOperation applyOperatorDefaults(WaapOperation operatorDefaults) {
        try {
            Map<String, Object> original = operationToMap(operatorDefaults);
            Map<String, Object> override = operationToMap(this);
            deepMergeMaps(original, override);
            return mapToOperation(original);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to merge Core WAAP operation settings with operator defaults: " + e, e);
        }
    }

    private static Map<String, Object> operationToMap(WaapOperation waapOperation) throws JsonProcessingException {
        // Round-trips through a JSON string so nested values such as ResourceRequirements become
        // plain maps, lists and scalars.
        return JSON_MAPPER.readValue(JSON_MAPPER.writeValueAsString(waapOperation), MAP_TYPE);
    }

    private static WaapOperation mapToOperation(Map<String, Object> map) throws JsonProcessingException {
        // Jackson reads the merged JSON back through WaapOperationBuilder, as the class annotation
        // directs.
        return JSON_MAPPER.readValue(JSON_MAPPER.writeValueAsString(map), WaapOperation.class);
    }

    // Nested maps are merged recursively, lists are replaced, other non-null values overwrite.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, Object> deepMergeMaps(Map<String, Object> original, Map<String, Object> override) {
        for (Entry<String, Object> overrideEntry : override.entrySet()) {
            String key = overrideEntry.getKey();
            Object overrideValue = overrideEntry.getValue();
            Object originalValue = original.get(key);
            // Both sides are objects, so recursion keeps keys set only in the defaults, such as
            // one label.
            if (overrideValue instanceof Map overrideMap && originalValue instanceof Map originalMap) {
                original.put(key, deepMergeMaps(originalMap, overrideMap));
            }
            else if (overrideValue instanceof List overrideList && originalValue instanceof List originalList) {
                // Lists are replaced, not concatenated: a spec listing one toleration discards all
                // default ones. The default list is refilled in place.
                originalList.clear();
                originalList.addAll(overrideList);
            }
            else if (overrideValue != null) {
                // Reached for a non-null scalar or for mismatched types such as a map over a
                // scalar; a null override, meaning unset, keeps the default.
                original.put(key, overrideValue);
            }
        }

        return original;
    }

    @JsonIgnore
    public void validate() {
        // Only the image is required; other sections are checked only when present, so unset ones
        // pass.
        if ( image == null ) {
            throw new WaapSpecValidationException("Core WAAP image must be defined");
        }
        if ( serviceAccount != null ) {
            serviceAccount.validate();
        }
        if ( adminInterfaceService != null ) {
            adminInterfaceService.validate();
        }
        if ( resources != null ) {
            ResourcesValidator.validate(resources);
        }
    }

    /**
     * An empty prefix lets Jackson call builder methods named exactly like the JSON properties.
     */
    @JsonPOJOBuilder(withPrefix="")
    public static class WaapOperationBuilder {
        /**
         * Lombok keeps these hand-written methods instead of generating its own; their annotation
         * makes Jackson build a LinkedHashMap, keeping the input's key order.
         */
        @JsonDeserialize(as = LinkedHashMap.class)
        public WaapOperationBuilder labels(Map<String, String> labels) {
            this.labels = labels;
            return this;
        }
        
        @JsonDeserialize(as = LinkedHashMap.class)
        public WaapOperationBuilder serviceAnnotations(Map<String, String> serviceAnnotations) {
            this.serviceAnnotations = serviceAnnotations;
            return this;
        }
        
    }

}
