/*
 * Holds the rule-set part of a WAAP spec: mode, security and paranoia levels, body-parsing
 * switches and limits, enabled request and response rule sets, and per-rule exceptions. Lombok
 * generates accessors, constructors and a builder, and @Jacksonized makes Jackson deserialize
 * through that builder, so fields absent from the input keep their @Builder.Default values. The
 * fabric8 annotations carry the same defaults and ranges into the generated schema. Callers read
 * request rule sets through getEffectivelyEnabledRequestRules, where null means every set, and
 * call validate to check the nested exception lists.
 */
package ch.usp.core.waap.spec.v1.spec.crs;

import static ch.usp.core.waap.spec.v1.spec.crs.RequestRuleSetAll.REQUEST_901_INITIALIZATION;
import static ch.usp.core.waap.spec.v1.spec.crs.RequestRuleSetAll.REQUEST_949_BLOCKING_EVALUATION;
import static ch.usp.core.waap.spec.v1.spec.crs.ResponseRuleSetAll.RESPONSE_959_BLOCKING_EVALUATION;
import static ch.usp.core.waap.spec.v1.spec.crs.ResponseRuleSetAll.RESPONSE_980_CORRELATION;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Max;
import io.fabric8.generator.annotation.Min;
import io.fabric8.generator.annotation.Pattern;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.jackson.Jacksonized;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

@Data
@Builder
@Jacksonized
@AllArgsConstructor
@NoArgsConstructor
@JsonbNillable
public class WaapCrs {

    /**
     * Compile-time constant, so it can be joined into the rule-set link inside the annotation
     * descriptions below.
     */
    public static final String CRS_VERSION = "4.3.0";

    /**
     * A TreeSet of every RequestRuleSet constant, ordered by the enum's natural order. The same
     * set object is handed to every instance whose enabledRequestRules is null.
     */
    public static Set<RequestRuleSet> DEFAULT_REQUEST_RULE_SETS = Arrays.stream(RequestRuleSet.values()).collect(Collectors.toCollection(TreeSet::new));

    /**
     * Immutable sets of the rule sets the descriptions name as always included, whatever the
     * configured selection.
     */
    public static Set<RequestRuleSetAll> ALWAYS_ENABLED_REQUEST_RULE_SETS_ALL = Set.of(REQUEST_901_INITIALIZATION, REQUEST_949_BLOCKING_EVALUATION);

    public static Set<ResponseRuleSetAll> ALWAYS_ENABLED_RESPONSE_RULE_SETS_ALL = Set.of(RESPONSE_959_BLOCKING_EVALUATION, RESPONSE_980_CORRELATION);

    public enum Mode {BLOCK, DETECT, DISABLED}

    @JsonPropertyDescription("Mode (BLOCK = traffic identified as suspicious is blocked; DETECT = traffic identified as suspicious is logged but not blocked; DISABLED = traffic is not inspected) || default BLOCK")
    @Default("BLOCK")
    @Builder.Default
    private Mode mode = Mode.BLOCK;

    /**
     * The level maps to a critical-anomaly threshold, per the description. For example, level 3
     * blocks at 3 critical anomalies and level 1 at 10. It has no effect unless mode is BLOCK.
     */
    @JsonPropertyDescription("Defines under which conditions suspicious requests are blocked; only has an effect if the mode is set to BLOCK (security level 5 blocks already if 1 (or more) critical anomalies, 4 if 2, 3 if 3, 2 if 5, 1 if 10) || default 5, min 1, max 5")
    @Default("5")
    @Min(1)
    @Max(5)
    @Builder.Default
    private int securityLevel = 5;

    @JsonPropertyDescription("Paranoia level (the higher the level the better the protection but also more likely false positives, see OWASP CRS for details) || default 1, min 1, max 4")
    @Default("1")
    @Min(1)
    @Max(4)
    @Builder.Default
    private int paranoiaLevel = 1;

    @JsonPropertyDescription("Whether to scan request bodies or not (if this setting is disabled, POST parameters and other content submitted in the request body will not be inspected) || default true")
    @Default("true")
    @Pattern("true|false")
    @Builder.Default
    private boolean requestBodyAccess = true;

    /**
     * The unit is kilobytes. The maximum of 1_048_576 KB times 1024 gives 1_073_741_824 bytes (1
     * GB). Zero is allowed by the range.
     */
    @JsonPropertyDescription("Request body limit in KB, body bytes beyond the limit are not parsed (max 1048576 KB (1 GB)) || default 128, min 0, max 1048576")
    @Default("128")
    @Min(0)
    @Max(1_048_576)
    @Builder.Default
    private long requestBodyLimitKb = 128;

    @JsonPropertyDescription("Whether to apply CRS protection rules for XML payloads or not || default true")
    @Default("true")
    @Pattern("true|false")
    @Builder.Default
    private boolean parseXml = true;

    @JsonPropertyDescription("Whether to apply CRS protection rules for JSON payloads or not || default true")
    @Default("true")
    @Pattern("true|false")
    @Builder.Default
    private boolean parseJson = true;

    @JsonPropertyDescription("Special rule which checks the syntax of JSON requests (if the syntax is invalid and the current mode is BLOCK, such requests are blocked) || default true")
    @Default("true")
    @Pattern("true|false")
    @Builder.Default
    private boolean validateJson = true;

    /**
     * Same unit and upper range as the request limit, but with a larger default of 256 KB.
     */
    @JsonPropertyDescription("Response body limit in KB, body bytes beyond the limit are not parsed || default 256, min 0, max 1048576")
    @Default("256")
    @Min(0)
    @Max(1_048_576)
    @Builder.Default
    private long responseBodyLimitKb = 256;

    // null means all request rule sets (see getEffectivelyEnabledRequestRules)
    @JsonPropertyDescription("Set of request rule classes (default is to include all rules, rules REQUEST_901_INITIALIZATION and REQUEST_949_BLOCKING_EVALUATION are always included, see https://github.com/coreruleset/coreruleset/tree/v" + CRS_VERSION + "/rules for all configurable values, just replace '-' by '_' and omit '.conf')")
    @JsonInclude(Include.NON_ABSENT)
    @JsonDeserialize(as = TreeSet.class)
    @Builder.Default
    private Set<RequestRuleSet> enabledRequestRules = null;

    /**
     * Defaults to an empty list rather than null, so validate can iterate it. NON_EMPTY leaves the
     * property out of serialized output while it is empty.
     */
    @JsonPropertyDescription("Conditionally disable request rules to avoid false positive alerts/blocks")
    @JsonInclude(Include.NON_EMPTY)
    @Builder.Default
    private List<WaapCrsRuleException> requestRuleExceptions = new LinkedList<>();

    @JsonPropertyDescription("Request body parsing exceptions (locations to exclude from parsing, typically for file uploads)")
    @JsonInclude(Include.NON_EMPTY)
    @Builder.Default
    private List<WaapCrsRequestBodyAccessException> requestBodyAccessExceptions = new LinkedList<>();

    /**
     * The default is empty, so only the always-enabled response sets apply. Deserializing into a
     * TreeSet drops duplicate entries and keeps them sorted.
     */
    @JsonPropertyDescription("Set of response rule classes (default is to include no rules, rules RESPONSE_959_BLOCKING_EVALUATION and RESPONSE_980_CORRELATION are always included, see https://github.com/coreruleset/coreruleset/tree/v" + CRS_VERSION + "/rules for all configurable values, just replace '-' by '_' and omit '.conf')")
    @JsonInclude(Include.NON_EMPTY)
    @JsonDeserialize(as = TreeSet.class)
    @Builder.Default
    private Set<ResponseRuleSet> enabledResponseRules = new TreeSet<>();

    @JsonPropertyDescription("Conditionally disable response rules to avoid false positive alerts/blocks")
    @JsonInclude(Include.NON_EMPTY)
    @Builder.Default
    private List<WaapCrsRuleException> responseRuleExceptions = new LinkedList<>();

    @JsonIgnore
    public Set<RequestRuleSet> getEffectivelyEnabledRequestRules() {
        // Null yields every request rule set. An empty set is returned as is, meaning none are
        // configured, so null and empty behave differently.
        return enabledRequestRules == null ? DEFAULT_REQUEST_RULE_SETS : enabledRequestRules;
    }

    @JsonIgnore
    public void validate() {
        // Delegates to each element's own validate. The lists run in this order, each in its
        // stored order, and empty lists contribute nothing.
        requestBodyAccessExceptions.forEach(WaapCrsRequestBodyAccessException::validate);
        requestRuleExceptions.forEach(WaapCrsRuleException::validate);
        responseRuleExceptions.forEach(WaapCrsRuleException::validate);
    }

}
