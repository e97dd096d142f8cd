/*
 * Describes one file served from a config map; the key is both the map entry and the file name,
 * and a content type may be given. getEffectiveContentType uses the explicit type if there is one.
 * Otherwise it derives a type from the key's extension through guessContentTypeFromName, which
 * callers can also use on its own.
 */
package ch.usp.core.waap.spec.v1.spec.resources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Pattern;
import io.fabric8.generator.annotation.Required;

import jakarta.json.bind.annotation.JsonbNillable;

import java.net.URLConnection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = WaapStaticFile.WaapStaticFileBuilder.class)
public class WaapStaticFile {

  private static final String FALLBACK_CONTENT_TYPE = "application/octet-stream";

  /**
   * The pattern allows only letters, digits, underscore, hyphen and dot, so the key holds no path
   * separator and can serve directly as a file name.
   */
  @JsonPropertyDescription("Key in the config map, used as filename || required")
  @Required @Pattern("[a-zA-Z0-9_\\-.]+")
  private String key;

  @JsonPropertyDescription("Content-Type (default is guessed from filename, encoding utf-8 for text/*)")
  private String contentType;

  @JsonIgnore
  public String getEffectiveContentType() {
    // An explicit content type is returned as given, with no charset added; only a guessed type
    // gets the utf-8 suffix.
    return contentType != null ? contentType : guessContentTypeFromName(key);
  }

  /**
   * Guesses from the file name's extension, e.g. "logo.png" gives "image/png" and "index.html"
   * gives "text/html; charset=utf-8"; unknown extensions give "application/octet-stream".
   */
  public static String guessContentTypeFromName(String name) {
    // URLConnection looks the extension up in the JDK's file name map and returns null for a name
    // it does not know.
    String contentType = URLConnection.guessContentTypeFromName(name);
    if (contentType == null) {
      return FALLBACK_CONTENT_TYPE;
    }
    // Example: text/css becomes "text/css; charset=utf-8", while image/png is returned unchanged.
    return contentType.startsWith("text/") ? contentType + "; charset=utf-8" : contentType;
  }

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class WaapStaticFileBuilder {
  }

}
