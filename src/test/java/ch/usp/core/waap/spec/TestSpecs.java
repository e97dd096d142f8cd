package ch.usp.core.waap.spec;

import ch.usp.core.waap.spec.v1.spec.WaapSpec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Specs for tests: the README example's spec, and specs from YAML text.
 */
public final class TestSpecs {

    private TestSpecs() {
    }

    public static String exampleYaml() {
        try {
            return Files.readString(Path.of("examples/waap-spec.yaml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static WaapSpec exampleSpec() {
        return WaapSpec.fromWaapSpecYaml(exampleYaml());
    }

    /**
     * A spec with one route to backend:80, followed by the given YAML: further routes (list items)
     * and/or further top-level fields.
     */
    public static WaapSpec spec(String moreYaml) {
        return WaapSpec.fromWaapSpecYaml("""
                operation: {image: "core-waap:1"}
                routes:
                - match: {path: /}
                  backend: {address: backend, port: 80}
                """ + moreYaml);
    }
}
