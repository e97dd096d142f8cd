package ch.usp.core.waap.spec.v1.spec.crs;

/**
 * All response rule sets of OWASP CRS 4.3.0, one per rule file, in file-number order.
 */
public enum ResponseRuleSetAll {
    RESPONSE_950_DATA_LEAKAGES,
    RESPONSE_951_DATA_LEAKAGES_SQL,
    RESPONSE_952_DATA_LEAKAGES_JAVA,
    RESPONSE_953_DATA_LEAKAGES_PHP,
    RESPONSE_954_DATA_LEAKAGES_IIS,
    RESPONSE_955_WEB_SHELLS,
    RESPONSE_959_BLOCKING_EVALUATION,
    RESPONSE_980_CORRELATION,
    ;

    /**
     * File name without '.conf', e.g. RESPONSE-951-DATA-LEAKAGES-SQL.
     */
    public String getRuleSetName() {
        return name().replace('_', '-');
    }
}
