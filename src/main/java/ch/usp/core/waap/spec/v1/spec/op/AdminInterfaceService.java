/*
 * Describes whether the Envoy admin interface is exposed as a Kubernetes service and on which
 * port. Both fields are nullable wrappers, so "not set" can be told apart from an explicit value.
 * The effective getters fill in false and 9901, the same defaults that the schema annotations
 * declare.
 */
package ch.usp.core.waap.spec.v1.spec.op;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Max;
import io.fabric8.generator.annotation.Min;
import io.fabric8.generator.annotation.Pattern;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Configuration of the Kubernetes service for the Envoy admin interface.
 */
@EqualsAndHashCode
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@JsonbNillable
@JsonDeserialize(builder = AdminInterfaceService.AdminInterfaceServiceBuilder.class)
public class AdminInterfaceService {
    /**
     * A null value means unset, and NON_NULL leaves it out of serialized output.
     */
    @JsonPropertyDescription("Whether the Envoy admin interface should be exposed as Kubernetes service " + "|| default false")
    @Pattern("(true|false)")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Default("false")
    private Boolean enabled;

    /**
     * The 1 to 65535 range is stated only through the schema annotations, and the Java code here
     * does not recheck it.
     */
    @JsonPropertyDescription("Port of the Kubernetes service (if enabled) and Envoy admin interface listener in the "
        + "Core WAAP container || default 9901, min 1, max 65535")
    @Min(1)
    @Max(65535)
    @Default("9901")
    private Integer port;

    @JsonIgnore
    public boolean isEffectivelyEnabled() {
        // This guard avoids unboxing a null Boolean, so an unset value gives false and an explicit
        // true gives true.
        return enabled != null ? enabled : false;
    }

    @JsonIgnore
    public int getEffectivePort() {
        // For example, an unset port gives 9901 and a port of 8080 gives 8080.
        return port != null ? port : 9901;
    }

    /**
     * This performs no checks, because the constraints for this class live only in the field
     * annotations.
     */
    @JsonIgnore
    public void validate() {}

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class AdminInterfaceServiceBuilder {}
}
