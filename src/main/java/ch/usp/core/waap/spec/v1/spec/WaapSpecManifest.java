/*
 * Maps a whole CoreWaapService manifest from YAML, with the WaapSpec under its spec field.
 */
package ch.usp.core.waap.spec.v1.spec;

import ch.usp.core.waap.spec.WaapMapper;

import io.fabric8.kubernetes.api.model.ObjectMeta;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Kubernetes manifest of kind CoreWaapService, which holds a WaapSpec as its spec.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WaapSpecManifest {

    private String apiVersion;

    private String kind;

    private ObjectMeta metadata;

    private WaapSpec spec;

    /**
     * Malformed YAML surfaces as the RuntimeException from WaapMapper; the kind and apiVersion are
     * not checked here.
     */
    public static WaapSpecManifest fromWaapSpecManifestYaml(String waapSpecManifestYaml) {
        return WaapMapper.yamlToObject(waapSpecManifestYaml, WaapSpecManifest.class);
    }

}
