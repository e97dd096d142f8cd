/*
 * Holds the pod's service account settings. Each field may stay unset in JSON so that a merge with
 * operator defaults can fill it, and the defaults (name "default", token automount on) are applied
 * only when read.
 */
package ch.usp.core.waap.spec.v1.spec.op;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Pattern;

import jakarta.json.bind.annotation.JsonbNillable;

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
@JsonDeserialize(builder = WaapServiceAccount.WaapServiceAccountBuilder.class)
public class WaapServiceAccount {
    @JsonPropertyDescription("Service account name || default 'default'")
    @Pattern(".")
    @Default("default")
    private String name;

    @JsonPropertyDescription("Whether to automount the token for the service account || default true")
    @Pattern("(true|false)")
    @Default("true")
    private Boolean automountToken;

    @JsonIgnore
    public String getEffectiveName() {
        return name == null ? "default" : name;
    }

    /**
     * A null Boolean counts as true, so only an explicit false turns off token automounting.
     */
    @JsonIgnore
    public boolean isEffectivelyAutomountToken() {
        return automountToken == null ? true : automountToken.booleanValue();
    }

    @JsonIgnore
    public void validate() {
    }

    /**
     * Jackson deserializes through this Lombok builder using methods named like the properties, as
     * with WaapOperation.
     */
    @JsonPOJOBuilder(withPrefix="")
    public static class WaapServiceAccountBuilder {
    }
}
