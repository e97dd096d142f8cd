/*
 * Reads the one YAML file named on the command line as either a bare spec or a CoreWaapService
 * manifest, validates it, renders it to Envoy config and prints each rendered part under its own
 * header. A wrong argument count exits with 2 and an invalid spec with 1, so scripts can tell the
 * two apart.
 */
package ch.usp.core.waap.spec.example;

import ch.usp.core.waap.spec.v1.render.EnvoyConfigData;
import ch.usp.core.waap.spec.v1.render.WaapToEnvoy;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Example: reads a spec or CoreWaapService manifest YAML file, validates it and prints the Envoy
 * config rendered from it (names of static secrets only, not their values).
 */
public final class RenderExample {

    private RenderExample() {
    }

    public static void main(String[] args) throws IOException {
        // Exactly one argument is accepted; anything else prints usage and exits before any file
        // is read.
        if (args.length != 1) {
            System.err.println("Usage: RenderExample <waap-spec-or-manifest.yaml>");
            System.exit(2);
        }
        // An unreadable file ends main with the IOException that main declares.
        WaapSpec waapSpec = WaapSpec.fromWaapSpecOrManifest(Files.readString(Path.of(args[0])));
        try {
            // Validation comes first because WaapToEnvoy renders a spec that has already been
            // validated.
            waapSpec.validate();
        } catch (WaapSpecValidationException e) {
            System.err.println("Invalid spec: " + e.getMessage());
            System.exit(1);
        }
        EnvoyConfigData envoyConfig = WaapToEnvoy.waapToEnvoy(waapSpec);
        System.out.println("=== listeners.yaml ===");
        System.out.println(envoyConfig.getListenersYaml());
        System.out.println("=== clusters.yaml ===");
        System.out.println(envoyConfig.getClustersYaml());
        System.out.println("=== static secrets ===");
        // Only the keys are printed, so secret values never reach standard output.
        envoyConfig.getStaticSecrets().keySet().forEach(System.out::println);
        System.out.println("=== secret file mounts ===");
        envoyConfig.getSecretFileMounts().forEach((path, mount) -> System.out.println(path + " <- secret " + mount.getName()));
        // The map is the LinkedHashMap filled in WaapToEnvoy, so files print in the order they
        // were appended.
        envoyConfig.getConfigFiles().forEach((name, content) -> {
            System.out.println("=== " + name + " ===");
            System.out.println(content);
        });
    }

}
