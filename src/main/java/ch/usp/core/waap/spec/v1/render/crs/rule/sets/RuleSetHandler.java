/*
 * Reads the bundled CRS rule metadata, a JSON array of rule definitions, from the classpath
 * through Jackson and returns it as a list.
 */
package ch.usp.core.waap.spec.v1.render.crs.rule.sets;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Handle actions with available rule metadata.
 */
public final class RuleSetHandler {
    private RuleSetHandler() {
        // utility
    }

    /**
     * Each constant names a JSON resource under a fixed classpath folder and the CRS version that
     * file describes.
     */
    public enum CrsResource {
        OWASP_RESOURCE("usp-modsecurity.ruleset.owasp_crs_v4.3.0.json", "4.3.0");

        private final String filename;
        private final String crsVersion;

        CrsResource(String filename, String crsVersion) {
            this.filename = filename;
            this.crsVersion = crsVersion;
        }

        public String path() {
            return "/ch/usp/core/waap/spec/crs/" + filename;
        }

        public String crsVersion() {
            return crsVersion;
        }
    }

    public static List<RuleDefinitionRaw> loadCrsRuleSet(CrsResource crsResource) {
        ObjectMapper mapper = new ObjectMapper();

        // A missing resource fails with a NullPointerException from requireNonNull, which the
        // IOException handler does not wrap.
        try (InputStreamReader in = new InputStreamReader(
            Objects.requireNonNull(RuleSetHandler.class.getResourceAsStream(crsResource.path())),
            StandardCharsets.UTF_8
        )) {
            // Arrays.asList gives a fixed-size list backed by the parsed array, so callers cannot
            // add or remove entries.
            return Arrays.asList(mapper.readValue(in, RuleDefinitionRaw[].class));

        } catch (IOException e) {
            throw new IllegalStateException("Cannot load OWASP CRS metadata", e);
        }
    }
}
