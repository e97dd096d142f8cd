/*
 * Checks the cpu and memory entries of Kubernetes resource limits and requests. Each quantity must
 * use one of the listed unit suffixes and a positive whole-number amount, and anything else raises
 * WaapSpecValidationException. Resource names other than cpu and memory pass without checks.
 */
package ch.usp.core.waap.spec.v1.spec.op;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ResourcesValidator {
    /**
     * An empty string allows a bare number with no suffix, such as cpu "2".
     */
    private static final Map<String, List<String>> KNOWN_QUANTITY_TYPES = Map.of(
        "cpu", List.of("m", ""),
        "memory", List.of("Ei", "Pi", "Ti", "Gi", "Mi", "Ki", "E", "P", "T", "G", "M", "k", "")
    );

    public static void validate(ResourceRequirements resources) {
        // Limits are checked before requests, and the first invalid entry stops validation by
        // throwing.
        for (Map.Entry<String, Quantity> entry : resources.getLimits().entrySet()) {
            validateQuantity(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Quantity> entry : resources.getRequests().entrySet()) {
            validateQuantity(entry.getKey(), entry.getValue());
        }
    }

    public static void validateQuantity(String type, Quantity quantity) {
        List<String> knownFormats = KNOWN_QUANTITY_TYPES.get(type);
        // For example, cpu "500m" has format "m" and amount 500, so it passes, while "0.5" or "0"
        // fails on the amount.
        if (knownFormats != null && (
            !knownFormats.contains(quantity.getFormat()) || !isPositiveInteger(quantity.getAmount())
        )) {
            String msg = "Invalid/unsupported " + type + " resource setting: '" + quantity  + "'; use positive integer " +
                "value with one of these formats: " +knownFormats.stream()
                .map(s -> "'" + s + "'").collect(Collectors.joining(", "));
            throw new WaapSpecValidationException(msg);
        }
    }

    private static boolean isPositiveInteger(String value) {
        try {
            // Amounts outside the int range, such as 3000000000, also throw NumberFormatException
            // and are therefore rejected.
            int i = Integer.parseInt(value);
            return i > 0;
        } catch(NumberFormatException e) {
            return false;
        }
    }
}
