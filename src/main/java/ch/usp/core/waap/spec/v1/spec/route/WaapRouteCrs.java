/*
 * Holds per-route CRS settings; currently this is a single flag that turns off CRS parsing for the
 * route.
 */
package ch.usp.core.waap.spec.v1.spec.route;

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

@JsonbNillable
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonDeserialize(builder = WaapRouteCrs.WaapRouteCrsBuilder.class)
public class WaapRouteCrs {
    /**
     * NON_DEFAULT makes serialization omit the flag while it is false, so it appears in output
     * only for routes where CRS is disabled.
     */
    @Default("false")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonPropertyDescription("Whether to disable all CRS parsing for the route or not || default false")
    @Pattern("(true|false)")
    @Builder.Default
    private boolean disabled = false;

    /**
     * No checks; WaapRoute.validate calls this only when a crs block is present.
     */
    @JsonIgnore
    public void validate() {

    }

    @JsonPOJOBuilder(withPrefix = "")
    static public class WaapRouteCrsBuilder {
    }
}
