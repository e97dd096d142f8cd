package ch.usp.core.waap.spec.v1.render;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * The Envoy config rendered from one spec, for the host that deploys Envoy.
 */
@Data
@Builder
public class EnvoyConfigData {

    /**
     * Listeners as an Envoy file-based xDS resources YAML.
     */
    private String listenersYaml;

    /**
     * Clusters as an Envoy file-based xDS resources YAML.
     */
    private String clustersYaml;

    /**
     * Envoy secret name to secret value, to be served as static secrets.
     */
    private Map<String, String> staticSecrets;

    /**
     * Mount path to the Kubernetes secret to mount there.
     */
    private Map<String, SecretFileMount> secretFileMounts;

    /**
     * File name to content of further config files, e.g. the header filter config.
     */
    private Map<String, String> configFiles;

    @Data
    @Builder
    public static class SecretFileMount {
        /**
         * Name of the Kubernetes secret.
         */
        private String name;

        /**
         * Path where the secret is mounted.
         */
        private String mount;
    }

}
