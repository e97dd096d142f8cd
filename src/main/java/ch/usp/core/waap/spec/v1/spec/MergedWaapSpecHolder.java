/*
 * Wraps one merged WaapSpec in a bean with builder and Jackson/JSON-B bindings, so it serializes
 * as an object with a single spec field.
 */
package ch.usp.core.waap.spec.v1.spec;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.jackson.Jacksonized;

@Data
@Builder
@Jacksonized
@AllArgsConstructor
@NoArgsConstructor
@JsonbNillable
public class MergedWaapSpecHolder {

    @JsonPropertyDescription("The merged WaapSpec")
    WaapSpec spec;

}
