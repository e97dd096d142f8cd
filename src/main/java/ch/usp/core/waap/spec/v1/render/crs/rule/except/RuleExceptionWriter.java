/*
 * Turns the CRS rule exceptions of a WaapCrs spec into ModSecurity directive strings that disable
 * whole rules or single rule targets. Exceptions are grouped by normalized location and regex
 * flag, and each group is split by the CRS phase of its rules. Each non-empty phase yields one
 * SecAction or SecRule whose actions are comma-separated ctl statements. Rule phases come from CRS
 * metadata loaded once per class. Directive ids start at the base id and count up in the order the
 * groups are visited, and writeRuleExceptions resets that counter on every call.
 */
package ch.usp.core.waap.spec.v1.render.crs.rule.except;

import ch.usp.core.waap.spec.v1.render.crs.rule.sets.RuleDefinitionRaw;
import ch.usp.core.waap.spec.v1.render.crs.rule.sets.RuleSetHandler;
import ch.usp.core.waap.spec.v1.spec.crs.WaapCrs;
import ch.usp.core.waap.spec.v1.spec.crs.WaapCrsRuleException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RuleExceptionWriter {
    /**
     * Per-exception size guess used only to presize the StringBuilder in createStatementsFor; a
     * wrong guess changes allocation, not output.
     */
    private static final int AVG_EXCEPTION_STATEMENT_LENGTH = 128;
    private static final int REQUEST_START_PHASE = 1;
    private static final int RESPONSE_START_PHASE = 3;

    /**
     * Built at class initialisation from the bundled metadata; Collectors.toMap throws
     * IllegalStateException on a duplicate id, so duplicate ids in the metadata would make the
     * class fail to load.
     */
    private static final Map<Integer, Integer> RULE_ID_TO_PHASE = RuleSetHandler
        .loadCrsRuleSet(RuleSetHandler.CrsResource.OWASP_RESOURCE)
        .stream()
        .collect(Collectors.toMap(RuleDefinitionRaw::getId, RuleDefinitionRaw::getPhase));

    private final WaapCrs waapCrs;
    private final int baseId;
    /**
     * Id for the next directive; secAction and secRule each use it and then increment it, so ids
     * are unique within one writeRuleExceptions call.
     */
    private int nextDirectiveId;

    public RuleExceptionWriter(WaapCrs waapCrs, int baseId) {
        this.waapCrs = waapCrs;
        this.baseId = baseId;
    }

    public Set<String> writeRuleExceptions() {
        // Resetting here makes repeated calls give the same ids: with baseId 5000 and two request
        // groups that each have rules in phases 1 and 2, the ids are 5000 to 5003 in both calls.
        nextDirectiveId = baseId;
        // A TreeSet returns the directives sorted as strings, so their order does not follow id
        // order, and equal strings collapse into one.
        Set<String> directives = new TreeSet<>();

        // TreeMap orders groups by TargetKey.compareTo, so ids are handed out to non-regex
        // locations first, then regex ones, each alphabetically.
        Map<TargetKey, List<WaapCrsRuleException>> requestExceptionsByTarget = waapCrs.getRequestRuleExceptions().stream()
            .collect(Collectors.groupingBy(r -> new TargetKey(WaapCrsRuleException.normalizeLocation(r.getLocation()), r.isRegEx()),
                TreeMap::new, Collectors.toList()));

        Map<TargetKey, List<WaapCrsRuleException>> responseExceptionsByTarget = waapCrs.getResponseRuleExceptions().stream()
            .collect(Collectors.groupingBy(r -> new TargetKey(WaapCrsRuleException.normalizeLocation(r.getLocation()), r.isRegEx()),
                TreeMap::new, Collectors.toList()));

        // Request groups are written before response groups, so request directives get the lower
        // ids.
        for (var ruleGroupEntry : requestExceptionsByTarget.entrySet()) {
            TargetKey target = ruleGroupEntry.getKey();
            List<WaapCrsRuleException> exceptionsForLocation = ruleGroupEntry.getValue();
            addExceptionStatements(directives, REQUEST_START_PHASE, target, exceptionsForLocation);
        }
        for (var ruleGroupEntry : responseExceptionsByTarget.entrySet()) {
            TargetKey target = ruleGroupEntry.getKey();
            List<WaapCrsRuleException> exceptionsForLocation = ruleGroupEntry.getValue();
            addExceptionStatements(directives, RESPONSE_START_PHASE, target, exceptionsForLocation);
        }
        return directives;
    }

    private void addExceptionStatements(Set<String> directives, int categoryStartPhase, TargetKey target,
        List<WaapCrsRuleException> exceptionsForLocation) {
        // The request category covers phases 1 and 2, the response category phases 3 and 4; within
        // a group the lower phase gets its id first.
        for (int phase = categoryStartPhase; phase < categoryStartPhase + 2; phase++) {
            int currentPhase = phase;
            // An exception is kept when its rule's phase equals the current phase; a custom id
            // below 1000 matches both phases, so it lands in two directives.
            List<WaapCrsRuleException> exceptionsForCurrentPhase = exceptionsForLocation.stream()
                .filter(e -> getPhaseForRule(e.getRuleId(), currentPhase) == currentPhase)
                .toList();

            if (!exceptionsForCurrentPhase.isEmpty()) {

                // The root location needs no path condition, so it becomes an unconditional
                // SecAction instead of a SecRule on the request path.
                if (WaapCrsRuleException.isRootLocation(target.getLocation())) {

                    String directive = secAction(phase, exceptionsForCurrentPhase);
                    directives.add(directive);

                } else {

                    String directive = secRule(target.isRegEx(), target.getLocation(), phase, exceptionsForCurrentPhase);
                    directives.add(directive);
                }
            }
        }
    }

    private int getPhaseForRule(int ruleId, int defaultPhase) {
        // ids below 1000 are not looked up in the CRS metadata and match the requested phase
        if (ruleId < 1000) {
            return defaultPhase;
        }
        // An id missing from the metadata maps to -1, which matches no phase, so that exception
        // produces no directive.
        return RULE_ID_TO_PHASE.getOrDefault(ruleId, -1);
    }

    private String secAction(int phase, List<WaapCrsRuleException> ruleExceptions) {
        // exceptions for the root location are always registered in phase 1
        int phaseToUse = 1;
        String directive = "SecAction \"phase:" + phaseToUse + ",nolog,pass,id:" + nextDirectiveId
            + "," + createStatementsFor(ruleExceptions)
            + "\"";
        // Incremented only after the id is written into the directive string.
        nextDirectiveId++;
        return directive;
    }

    private String secRule(boolean regEx, String location, int phase, List<WaapCrsRuleException> exceptionsForLocation) {
        // Produces for example SecRule REQUEST_FILENAME "@beginsWith /api"
        // "phase:2,nolog,pass,id:5001,ctl:ruleRemoveById=942100"; the location is inserted
        // unescaped.
        String directive = "SecRule REQUEST_FILENAME \""
            + (regEx ? "@rx " : "@beginsWith ") + location
            + "\" \"phase:" + phase + ",nolog,pass,id:" + nextDirectiveId
            + "," + createStatementsFor(exceptionsForLocation)
            + "\"";
        nextDirectiveId++;
        return directive;
    }

    private String createStatementsFor(List<WaapCrsRuleException> ruleExceptions) {
        StringBuilder directive = new StringBuilder(ruleExceptions.size() * AVG_EXCEPTION_STATEMENT_LENGTH);
        for (WaapCrsRuleException ruleException : ruleExceptions) {
            // Comma goes before every statement but the first, so the list has no leading or
            // trailing comma.
            if (!directive.isEmpty()) {
                directive.append(",");
            }

            // With a request part type only that target is removed, written as ids;TYPE or
            // ids;TYPE:name with the name trimmed and omitted when blank; without one the whole
            // rule is removed.
            if (ruleException.getRequestPartType() != null) {
                directive.append("ctl:ruleRemoveTargetById=")
                    .append(expandRuleCategoryId(ruleException.getRuleId()))
                    .append(";").append(ruleException.getRequestPartType().name());
                if (StringUtils.isNotBlank(ruleException.getRequestPartName())) {
                    directive.append(":").append(ruleException.getRequestPartName().trim());
                }
            } else {
                directive.append("ctl:ruleRemoveById=").append(expandRuleCategoryId(ruleException.getRuleId()));

            }

        }
        return directive.toString();
    }

    private String expandRuleCategoryId(Integer ruleId) {
        if (ruleId == null) {
            return "null";
        }
        // A category id may stand for a range; a single-id range is written as one number,
        // otherwise as from-to.
        RuleCategoryIds.RuleIdsRange idRange = RuleCategoryIds.toRuleIdsRange(ruleId);
        return idRange.isPointRange()
            ? Integer.toString(idRange.getFrom())
            : (idRange.getFrom() + "-" + idRange.getTo());
    }

    /**
     * Grouping key; equals, hashCode and compareTo all use the same two fields, keeping HashMap
     * and TreeMap use consistent.
     */
    private static class TargetKey implements Comparable<TargetKey> {
        private final String location;
        private final boolean regEx;

        TargetKey(String location, boolean regEx) {
            this.location = location;
            this.regEx = regEx;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37).append(regEx).append(location).toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            TargetKey other = (TargetKey) obj;
            return new EqualsBuilder().append(regEx, other.regEx).append(location, other.location).isEquals();
        }

        @Override
        public int compareTo(TargetKey other) {
            // Boolean.compare puts false before true, so plain prefix locations sort before regex
            // locations.
            int result = Boolean.compare(regEx, other.regEx);
            if (result != 0) {
                return result;
            }

            return location.compareTo(other.location);
        }

        public String getLocation() {
            return location;
        }

        public boolean isRegEx() {
            return regEx;
        }

    }
}
