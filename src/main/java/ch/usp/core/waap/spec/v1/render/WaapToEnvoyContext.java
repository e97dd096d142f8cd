package ch.usp.core.waap.spec.v1.render;

import ch.usp.core.waap.spec.v1.spec.WaapSpec;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * What the renderers share while rendering one spec.
 */
@Getter
public class WaapToEnvoyContext {

    private final WaapSpec waapSpec;

    /**
     * Envoy secret name to secret value, in insertion order.
     */
    private final Map<String, String> staticSecrets = new LinkedHashMap<>();

    /**
     * Mount path to the Kubernetes secret mounted there.
     */
    private final Map<String, EnvoyConfigData.SecretFileMount> secretFileMounts = new LinkedHashMap<>();

    public WaapToEnvoyContext(WaapSpec waapSpec) {
        this.waapSpec = waapSpec;
    }

}
