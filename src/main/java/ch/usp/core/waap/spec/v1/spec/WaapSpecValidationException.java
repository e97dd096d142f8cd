package ch.usp.core.waap.spec.v1.spec;

/**
 * Thrown when a WaapSpec or one of its sections breaks a validation rule.
 */
public class WaapSpecValidationException extends RuntimeException {

    public WaapSpecValidationException(String message) {
        super(message);
    }

    public WaapSpecValidationException(String message, Throwable cause) {
        super(message, cause);
    }

}
