/*
 * Holds the configuration of a WAAP service as a bindable bean with builder defaults and schema
 * annotations, and adds parsing, copying and validation. Specs arrive as YAML, either bare or
 * wrapped in a CoreWaapService manifest, and are bound through a Jackson YAML mapper. Copying
 * round-trips a spec through YAML text. validate() walks the tree, checks the required lists,
 * calls each nested part's own validate, and reports every failure as WaapSpecValidationException.
 */
package ch.usp.core.waap.spec.v1.spec;

import ch.usp.core.waap.spec.WaapMapper;
import ch.usp.core.waap.spec.v1.spec.auth.WaapAuth;
import ch.usp.core.waap.spec.v1.spec.crs.WaapCrs;
import ch.usp.core.waap.spec.v1.spec.csrf.CsrfPolicy;
import ch.usp.core.waap.spec.v1.spec.headers.WaapHeaderFiltering;
import ch.usp.core.waap.spec.v1.spec.op.WaapOperation;
import ch.usp.core.waap.spec.v1.spec.origin.WaapOriginBlocking;
import ch.usp.core.waap.spec.v1.spec.resources.WaapWebResources;
import ch.usp.core.waap.spec.v1.spec.route.WaapRoute;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Pattern;
import io.fabric8.generator.annotation.Required;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Spec of a Core WAAP Service (WAAP stands for Web Application and API Protection).
 */
@Data
@Builder
@Jacksonized
@AllArgsConstructor
@NoArgsConstructor
@ToString
@JsonbNillable
public class WaapSpec {

    /**
     * Shared by all parsing here; once configured, an ObjectMapper may be used for reading from
     * several threads.
     */
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    @Builder.Default
    @JsonPropertyDescription("Operation related settings to be used for the Core WAAP Kubernetes deployment; these settings typically " +
            "do not affect generated Envoy config (optional, except that the operation's image field must be set in the spec or via default in the operator " +
            "config) [merge with operator defaults: config trees are merged in detail with precedence given to values in the spec, e.g. resources.limits.cpu " +
            "could be defined in operator config but resources.requests.cpu in the spec; exception: lists within the config tree are completely overridden " +
            "by the ones in the spec if present, which affects e.g. tolerations and lists under affinity]")
    private WaapOperation operation = new WaapOperation();

    /**
     * List.of returns an immutable list, so the default wildcard list cannot be appended to in
     * place; assign a new list instead.
     */
    @Builder.Default
    @JsonPropertyDescription("List of hostnames (append ports with ':', default is wildcard '*')")
    private List<String> hostnames = List.of("*");

    @Builder.Default
    @JsonPropertyDescription("Allow websocket || default false")
    @Pattern("(true|false)")
    @Default("false")
    private boolean websocket = false;

    @JsonPropertyDescription("Origin blocking")
    private WaapOriginBlocking originBlocking;

    @JsonPropertyDescription("Global CSRF protection (default on). " +
            "It detects and blocks CSRF attacks based on comparing the request origin (either 'Origin' or 'Referrer' header) with the request target. " +
            "If the origin does not match the target and is not allowed specifically, the request will be blocked.")
    private CsrfPolicy csrfPolicy;

    @JsonPropertyDescription("Global header filtering (default is allow standard headers only)")
    private WaapHeaderFiltering headerFiltering;

    /**
     * The empty default lets deserialization succeed, but validate() rejects it, so at least one
     * route must be supplied.
     */
    @Builder.Default
    @JsonPropertyDescription("List of routes to backends (at least one route must be defined) || required")
    @Required
    private List<WaapRoute> routes = new LinkedList<>();

    @Builder.Default
    @JsonPropertyDescription("OWASP Core Rule Set (CRS) settings (version 4.3.0)")
    private WaapCrs crs = new WaapCrs();

    /**
     * NON_EMPTY leaves the key out of serialized output when the list is empty; when that output
     * is parsed, the builder default restores an empty list.
     */
    @Builder.Default
    @JsonPropertyDescription("List of authentications (OpenID Connect / OAuth 2.0 clients and/or JWT validations)")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<WaapAuth> authentications = new LinkedList<>();

    @JsonPropertyDescription("Resources from a config map to serve as static files and/or to map status codes to error pages with dynamic content")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private WaapWebResources webResources;

    @Builder.Default
    @JsonPropertyDescription("JavaScripts for post-processing generated Envoy config")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> nativeConfigPostProcessing = new LinkedList<>();

    @JsonIgnore
    public void validate() {
        try {
            // Checks run in this order and stop at the first failure; for example, a spec with no
            // hostnames and no routes reports only the hostname error.
            if (hostnames.isEmpty()) {
                throw new WaapSpecValidationException("There must be at least one hostname defined");
            }
            if (originBlocking != null) {
                originBlocking.validate();
            }
            if (headerFiltering != null) {
                headerFiltering.validate();
            }
            if (routes.isEmpty()) {
                throw new WaapSpecValidationException("There must be at least one route defined");
            } else {
                routes.forEach(WaapRoute::validate);
            }
            if (crs != null) {
                crs.validate();
            }
            if (csrfPolicy != null) {
                csrfPolicy.validate();
            }
            // Called unconditionally, so validateList decides how an empty list is treated.
            WaapAuth.validateList(authentications);
            // Unlike the optional parts, operation is not null-checked, so a null value raises
            // NullPointerException, which the handler below wraps.
            operation.validate();
            if (webResources != null) {
                webResources.validate();
            }
        } catch (WaapSpecValidationException e) {
            // Validation errors already carry a clear message, so they pass through unchanged.
            throw e;
        } catch (Exception e) {
            // Any other exception, such as a NullPointerException from a null hostnames or routes
            // list, is wrapped so callers only need to catch WaapSpecValidationException.
            var message = "Failed with " + e;
            throw new WaapSpecValidationException(message, e);
        }
    }
    /**
     * Binds bare spec YAML; syntax or mapping errors become an unchecked RuntimeException that
     * carries the parser's message.
     */
    public static WaapSpec fromWaapSpecYaml(String waapSpecYaml) {
        try {
            return YAML_MAPPER.readValue(waapSpecYaml, WaapSpec.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to parse given YAML to WaapSpec: " + e, e);
        }
    }

    public static WaapSpec fromWaapSpecOrManifest(String waapSpecOrManifestYaml) {
        // The text is parsed once as a generic map only to read kind, then parsed a second time
        // into the typed form.
        Map<?, ?> yamlMap = WaapMapper.yamlToMap(waapSpecOrManifestYaml);
        Object kind = yamlMap.get("kind");
        // Calling equals on the literal means a missing or non-string kind falls through to
        // bare-spec parsing instead of failing.
        if ("CoreWaapService".equals(kind)) {
            return WaapSpecManifest.fromWaapSpecManifestYaml(waapSpecOrManifestYaml).getSpec();
        }
        return fromWaapSpecYaml(waapSpecOrManifestYaml);
    }

    /**
     * Makes a deep copy by serializing to YAML and parsing the result back, so the copy is made of
     * newly built objects; only what waapToYaml writes survives the copy.
     */
    public static WaapSpec copyWaapSpec(WaapSpec waapSpec) {
        return fromWaapSpecYaml(WaapMapper.waapToYaml(waapSpec));
    }

}
