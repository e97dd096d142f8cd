/*
 * Groups the web resources served from one config map under a single URL path: static files and
 * error pages, each pointing at a config map entry by key. getAllKeys() collects the referenced
 * entries, and validate() ensures no key is used twice across both lists.
 */
package ch.usp.core.waap.spec.v1.spec.resources;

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
import java.util.LinkedList;
import java.util.List;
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
@JsonDeserialize(builder = WaapWebResources.WaapWebResourcesBuilder.class)
public class WaapWebResources {

  @JsonPropertyDescription("Name of the config map that contains the web resources || required")
  @Required @Pattern(".")
  private String configMap;

  /**
   * Accepts exactly "/" or a path of at least three characters with a slash at both ends, such as
   * "/errors/"; "/errors" and "//" fail.
   */
  @JsonPropertyDescription("Path where static pages will be served (must begin and end with /) || required")
  @Required @Pattern("^(/|/.+/)$")
  private String path;

  @JsonPropertyDescription("List of static file resources to serve (no dynamic content)")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @Builder.Default
  private List<WaapStaticFile> staticFiles = new LinkedList<>();
  
  @JsonPropertyDescription("List of error pages to serve (allows dynamic content, e.g. %PROTOCOL%)")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @Builder.Default
  private List<WaapErrorPage> errorPages = new LinkedList<>();

  @JsonIgnore
  public Set<String> getAllKeys() {
    // Static file keys come first, then error page keys, in list order; a key present in both
    // appears once.
    Set<String> keys = new LinkedHashSet<>();
    keys.addAll(staticFiles.stream().map(WaapStaticFile::getKey).toList());
    keys.addAll(errorPages.stream().map(WaapErrorPage::getKey).toList());
    return keys;
  }

  @JsonIgnore
  public void validate() {
    // One set spans both loops, so a static file and an error page with the same key, e.g. both
    // "404.html", fail in the second loop just as duplicates within one list do.
    Set<String> keys = new LinkedHashSet<>();
    for (WaapStaticFile staticFile : this.staticFiles) {
      String key = staticFile.getKey();
      if (keys.contains(key)) {
        throw new WaapSpecValidationException("Duplicate web resource key '" + key + "'");
      }
      keys.add(key);
    }
    for (WaapErrorPage errorPage : this.errorPages) {
      String key = errorPage.getKey();
      if (keys.contains(key)) {
        throw new WaapSpecValidationException("Duplicate web resource key '" + key + "'");
      }
      keys.add(key);
    }
  }

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class WaapWebResourcesBuilder {
  }

}
