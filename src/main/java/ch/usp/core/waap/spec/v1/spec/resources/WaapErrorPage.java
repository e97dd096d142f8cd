/*
 * Describes one custom error page taken from a config map entry: the upstream status code or
 * status class it applies to, the entry key it uses, and an optional status code to send instead.
 * Its content type is derived from the key's filename.
 */
package ch.usp.core.waap.spec.v1.spec.resources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Pattern;
import io.fabric8.generator.annotation.Required;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = WaapErrorPage.WaapErrorPageBuilder.class)
public class WaapErrorPage {

  @JsonPropertyDescription("Key in the config map, used as filename (Content-Type guessed from filename, encoding utf-8 for text/*) || required")
  @Required @Pattern("[a-zA-Z0-9_\\-.]+")
  private String key;

  /**
   * A concrete code like 404 or a class like 4xx matches; the first digit cannot be 0, and mixed
   * forms such as 40x fail.
   */
  @JsonPropertyDescription("Status code to apply to (also allows to e.g. use '4xx' for all client errors 400-499) || required")
  @Required @Pattern("^[1-9]([0-9][0-9]|xx)$")
  private String statusCode;

  /**
   * Left null when the upstream code should pass through.
   */
  @JsonPropertyDescription("Status code to send to client (defaults to upstream status code)")
  @Pattern("^[1-9][0-9][0-9]$")
  private Integer mappedStatusCode;

  @JsonIgnore
  public String getEffectiveContentType() {
    return WaapStaticFile.guessContentTypeFromName(this.key);
  }
  
  @JsonIgnore
  public void validate() {
    // no additional validation
  }  

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class WaapErrorPageBuilder {
  }

}
