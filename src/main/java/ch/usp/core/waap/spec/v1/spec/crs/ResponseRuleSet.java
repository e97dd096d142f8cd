package ch.usp.core.waap.spec.v1.spec.crs;

/**
 * Response rule sets of OWASP CRS 4.3.0 that can be configured, i.e. all but the always-enabled ones
 * (see WaapCrs).
 */
public enum ResponseRuleSet {
    RESPONSE_950_DATA_LEAKAGES,
    RESPONSE_951_DATA_LEAKAGES_SQL,
    RESPONSE_952_DATA_LEAKAGES_JAVA,
    RESPONSE_953_DATA_LEAKAGES_PHP,
    RESPONSE_954_DATA_LEAKAGES_IIS,
    RESPONSE_955_WEB_SHELLS,
    ;

    public ResponseRuleSetAll getInner() {
        return ResponseRuleSetAll.valueOf(name());
    }
}
