/*
 * Covers the WaapSpec model itself: parsing a bare spec or a Kubernetes-style manifest, deep
 * copying, parse errors, validation rules, merging operator defaults into operation settings, and
 * choosing static-file content types. The validation test breaks a fresh copy of the example spec
 * one rule at a time and expects a WaapSpecValidationException whose message contains the matching
 * text. The defaults test shows which merge rule applies to each kind of field: scalars, maps,
 * lists and nested resource requirements.
 */
package ch.usp.core.waap.spec.v1.spec;

import static ch.usp.core.waap.spec.TestSpecs.exampleSpec;
import static ch.usp.core.waap.spec.TestSpecs.exampleYaml;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.usp.core.waap.spec.v1.spec.auth.WaapAuth;
import ch.usp.core.waap.spec.v1.spec.common.HttpMethod;
import ch.usp.core.waap.spec.v1.spec.crs.WaapCrsRequestBodyAccessException;
import ch.usp.core.waap.spec.v1.spec.crs.WaapCrsRuleException;
import ch.usp.core.waap.spec.v1.spec.csrf.CsrfPolicy;
import ch.usp.core.waap.spec.v1.spec.headers.RequestHeadersDeny;
import ch.usp.core.waap.spec.v1.spec.op.AdminInterfaceService;
import ch.usp.core.waap.spec.v1.spec.op.WaapOperation;
import ch.usp.core.waap.spec.v1.spec.origin.WaapOriginBlocking;
import ch.usp.core.waap.spec.v1.spec.resources.WaapStaticFile;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteMatch;

import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.Toleration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class WaapSpecTest {

    @Test
    void parsesBareSpecAndManifestWithEverySection() {
        WaapSpec spec = WaapSpec.fromWaapSpecOrManifest(exampleYaml());
        // The same example YAML is indented two spaces under "spec:" so that the manifest path has
        // to unwrap it.
        String manifest = "apiVersion: waap.example.com/v1\nkind: CoreWaapService\n"
                + "metadata: {name: shop, namespace: web}\nspec:\n"
                + exampleYaml().indent(2);

        // Equality with the bare parse shows that the manifest's apiVersion, kind and metadata do
        // not reach the spec.
        assertEquals(spec, WaapSpec.fromWaapSpecOrManifest(manifest));
        // assertAll runs every check even after one fails, so a single run reports every section
        // that was parsed wrongly.
        assertAll(
                () -> assertEquals(List.of("shop.example.com"), spec.getHostnames()),
                () -> assertEquals("core-waap:1.0.0", spec.getOperation().getImage()),
                () -> assertEquals(WaapOriginBlocking.Policy.DENY, spec.getOriginBlocking().getPolicy()),
                () -> assertEquals(List.of("static.example.com:8443"), spec.getCsrfPolicy().getAdditionalOrigins()),
                () -> assertEquals(Set.of("X-Request-Id"), spec.getHeaderFiltering().getRequest().getAllow()),
                () -> assertEquals(List.of(HttpMethod.GET, HttpMethod.POST),
                        List.copyOf(spec.getRoutes().get(0).getMatch().getFilters().getAllowedMethods())),
                () -> assertEquals(WaapRouteMatch.PathType.PREFIX, spec.getRoutes().get(0).getMatch().getPathType()),
                () -> assertEquals("shop-login", spec.getRoutes().get(0).getAuth().getRef()),
                () -> assertEquals(2, spec.getCrs().getParanoiaLevel()),
                () -> assertEquals(WaapCrsRuleException.RequestPartType.ARGS,
                        spec.getCrs().getRequestRuleExceptions().get(0).getRequestPartType()),
                () -> assertEquals("shop-login-client-secret",
                        spec.getAuthentications().get(0).getCredentials().getClientSecretRef()),
                () -> assertEquals(List.of("openid"), spec.getAuthentications().get(0).getScopes()),
                () -> assertEquals("image/png", spec.getWebResources().getStaticFiles().get(0).getEffectiveContentType()),
                () -> assertEquals("text/html; charset=utf-8",
                        spec.getWebResources().getErrorPages().get(0).getEffectiveContentType()));
    }

    @Test
    void copyEqualsOriginalAndSharesNothing() {
        WaapSpec spec = exampleSpec();
        WaapSpec copy = WaapSpec.copyWaapSpec(spec);

        assertEquals(spec, copy);
        // Beyond equality, distinct lists, nested matches, authentications and CRS objects prove a
        // deep copy, so changing the copy cannot change the original.
        assertNotSame(spec.getRoutes(), copy.getRoutes());
        assertNotSame(spec.getRoutes().get(0).getMatch(), copy.getRoutes().get(0).getMatch());
        assertNotSame(spec.getAuthentications().get(0), copy.getAuthentications().get(0));
        assertNotSame(spec.getCrs(), copy.getCrs());
    }

    @Test
    void brokenYamlGivesRuntimeException() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> WaapSpec.fromWaapSpecYaml("routes: [\n"));
        // Jackson parse errors are wrapped in a RuntimeException with this fixed prefix, and the
        // manifest-detecting entry point fails the same way.
        assertTrue(e.getMessage().startsWith("Failed to parse given YAML to WaapSpec"));
        assertThrows(RuntimeException.class, () -> WaapSpec.fromWaapSpecOrManifest("kind: [\n"));
    }

    @Test
    void validatePassesGoodSpecAndReportsEachRule() {
        // The unbroken example must pass, otherwise every case below would fail for the wrong
        // reason.
        exampleSpec().validate();

        // A LinkedHashMap keeps the cases in insertion order, so they run in the order written.
        Map<String, Consumer<WaapSpec>> brokenSpecs = new LinkedHashMap<>();
        brokenSpecs.put("There must be at least one hostname defined", s -> s.setHostnames(List.of()));
        brokenSpecs.put("There must be at least one route defined", s -> s.setRoutes(List.of()));
        // Route 0 uses automatic protocol selection, so removing its TLS settings breaks this
        // rule.
        brokenSpecs.put("TLS must be enabled if protocol selection is auto",
                s -> s.getRoutes().get(0).getBackend().setTls(null));
        brokenSpecs.put("Duplicate web resource key 'logo.png'",
                s -> s.getWebResources().getStaticFiles().add(WaapStaticFile.builder().key("logo.png").build()));
        // Only the offending origin is asserted, since the message text around it is free.
        brokenSpecs.put("http://origin.example.com",
                s -> s.setCsrfPolicy(CsrfPolicy.builder().additionalOrigins(List.of("http://origin.example.com")).build()));
        brokenSpecs.put("Missing valuePattern for all header names matcher '*'",
                s -> s.getHeaderFiltering().getRequest().setDeny(Set.of(RequestHeadersDeny.builder().name("*").build())));
        brokenSpecs.put("Core WAAP image must be defined", s -> s.getOperation().setImage(null));
        brokenSpecs.put("Invalid/unsupported memory resource setting: '1.5Gi'", s -> s.getOperation().setResources(
                new ResourceRequirements(null, Map.of("memory", new Quantity("1.5Gi")), Map.of())));
        // Setting an inline clientSecret while clientSecretRef is set fails, so exactly one of the
        // two is allowed.
        brokenSpecs.put("Either clientSecretRef or clientSecret must be defined for authentication 'shop-login'",
                s -> s.getAuthentications().get(0).getCredentials().setClientSecret("inline"));
        brokenSpecs.put("Either hmacSecretRef or hmacSecret must be defined for authentication 'shop-login'",
                s -> s.getAuthentications().get(0).getCredentials().setHmacSecret(null));
        brokenSpecs.put("Duplicate authentication name 'shop-login'",
                s -> s.getAuthentications().add(WaapAuth.builder().name("shop-login")
                        .opEndpoint("http://op").jwksEndpoint("http://op/jwks").build()));
        brokenSpecs.put("opEndpoint must have a scheme and a host for authentication 'shop-login'",
                s -> s.getAuthentications().get(0).setOpEndpoint("/login"));
        brokenSpecs.put("tokenEndpoint must be defined for authentication 'shop-login'",
                s -> s.getAuthentications().get(0).setTokenEndpoint(null));
        brokenSpecs.put("There must be at least one IP defined for origin blocking",
                s -> s.getRoutes().get(1).getMatch().getFilters().getOriginBlocking().setIps(Set.of()));
        brokenSpecs.put("There must be at least one method defined in a CRS requestBodyAccessException",
                s -> s.getCrs().getRequestBodyAccessExceptions().add(
                        WaapCrsRequestBodyAccessException.builder().location("/upload").build()));
        brokenSpecs.put("There must be a ruleId defined in a CRS rule exception",
                s -> s.getCrs().getResponseRuleExceptions().add(WaapCrsRuleException.builder().location("/").build()));
        // A missing operation makes validation hit a NullPointerException, which is reported as a
        // validation error naming the exception.
        brokenSpecs.put("Failed with java.lang.NullPointerException", s -> s.setOperation(null));

        brokenSpecs.forEach((message, breakSpec) -> {
            // Each case starts from a fresh example spec, so one broken rule cannot leak into the
            // next case.
            WaapSpec spec = exampleSpec();
            breakSpec.accept(spec);
            WaapSpecValidationException e = assertThrows(WaapSpecValidationException.class, spec::validate, message);
            // The message is a supplier, so the error text is built only when the check fails.
            assertTrue(e.getMessage().contains(message), () -> "expected '" + message + "' in: " + e.getMessage());
        });
    }

    @Test
    void applyOperatorDefaultsMergesMapsInDepthReplacesListsAndKeepsSpecValues() {
        WaapOperation defaults = WaapOperation.builder()
                .image("core-waap:default").port(9000)
                .labels(Map.of("app", "waap", "tier", "a"))
                .tolerations(List.of(new Toleration("NoSchedule", "default", "Exists", null, null)))
                .resources(new ResourceRequirements(null, Map.of("cpu", new Quantity("1")), null))
                .adminInterfaceService(AdminInterfaceService.builder().enabled(true).build())
                .build();
        WaapOperation spec = WaapOperation.builder()
                .image("core-waap:spec")
                .labels(Map.of("tier", "b"))
                .tolerations(List.of(new Toleration("NoExecute", "spec", "Exists", null, null)))
                .resources(new ResourceRequirements(null, null, Map.of("cpu", new Quantity("500m"))))
                .adminInterfaceService(AdminInterfaceService.builder().enabled(false).build())
                .build();

        // The spec's own values win. Unset scalars come from the defaults, and the returned object
        // is new, since the defaults are left unchanged.
        WaapOperation merged = spec.applyOperatorDefaults(defaults);

        assertEquals("core-waap:spec", merged.getImage());
        assertEquals(9000, merged.getEffectivePort());
        // Label maps merge by key, and on a clash the spec wins: "tier" is "b" while "app" comes
        // from the defaults.
        assertEquals(Map.of("app", "waap", "tier", "b"), merged.getEffectiveLabels());
        // Lists are replaced as a whole, so only the spec's toleration remains.
        assertEquals(List.of("spec"), merged.getTolerations().stream().map(Toleration::getKey).toList());
        // Resource requirements merge in depth: limits come from the defaults and requests from
        // the spec.
        assertEquals(new Quantity("1"), merged.getResources().getLimits().get("cpu"));
        assertEquals(new Quantity("500m"), merged.getResources().getRequests().get("cpu"));
        // An explicit false in the spec overrides the default true.
        assertFalse(merged.getEffectiveAdminInterfaceService().isEffectivelyEnabled());
        assertEquals("core-waap:default", defaults.getImage());
    }

    @Test
    void staticFileContentTypeIsSetOrGuessedFromName() {
        // Without contentType the type is guessed from the file extension, and text types get a
        // UTF-8 charset.
        assertEquals("text/css; charset=utf-8", WaapStaticFile.builder().key("site.css").build().getEffectiveContentType());
        assertEquals("font/woff2", WaapStaticFile.builder().key("a.woff2").contentType("font/woff2").build().getEffectiveContentType());
        // The name guess alone does not recognise .woff2 and falls back to
        // application/octet-stream, so an explicit contentType is needed for it.
        assertEquals("application/octet-stream", WaapStaticFile.guessContentTypeFromName("font.woff2"));
    }
}
