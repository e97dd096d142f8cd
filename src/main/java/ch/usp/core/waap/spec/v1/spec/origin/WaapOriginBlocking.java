/*
 * Holds an origin access rule from a WAAP spec: whether the listed IP addresses are allowed or
 * denied. Jackson fills it through the Lombok builder, and validate() must run afterwards to
 * reject a rule without addresses.
 */
package ch.usp.core.waap.spec.v1.spec.origin;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Pattern;
import io.fabric8.generator.annotation.Required;

import jakarta.json.bind.annotation.JsonbNillable;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = WaapOriginBlocking.WaapOriginBlockingBuilder.class)
public class WaapOriginBlocking {

  @JsonPropertyDescription("Policy (ALLOW or DENY access depending on origin) || required")
  @Required @Pattern(".")
  private Policy policy;

  /**
   * Input order is kept and repeated entries collapse into one; the builder default is an empty
   * set, so omitting the field gives an empty set that validate() rejects, and an empty set is
   * left out when serialized.
   */
  @JsonPropertyDescription("Allowed or denied IP addresses (CIDR notation or single IP, e.g. 1.2.3.4/32 or 1.2.3.4) || required")
  @Required @JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonDeserialize(as = LinkedHashSet.class)
  @Builder.Default
  private Set<String> ips = new LinkedHashSet<>();

  @JsonIgnore
  public void validate() {
    if (this.ips.isEmpty()) {
      throw new WaapSpecValidationException("There must be at least one IP defined for origin blocking");
    }
  }

  public static enum Policy {
    ALLOW,
    DENY
  }

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class WaapOriginBlockingBuilder {
  }

}
