/*
 * Turns a spec's CRS settings into an ordered list of ModSecurity-style directive strings for
 * Coraza. waapToCoraza resets a static counter to 100000 and then appends directives in a fixed
 * order: engine setup, thresholds and paranoia levels, request and response body handling, rule
 * exceptions, CRS rule set includes and, last, removal of blocking rules. Each generated SecAction
 * or chain head takes its id from that counter, while rule exceptions are numbered from 200000 by
 * RuleExceptionWriter. The counter is static state shared across calls, so ids repeat predictably
 * only because initRuleId runs before the first id is taken. An out-of-range security or paranoia
 * level throws a RuntimeException.
 */
package ch.usp.core.waap.spec.v1.render.crs;

import ch.usp.core.waap.spec.v1.render.crs.rule.except.RuleExceptionWriter;
import ch.usp.core.waap.spec.v1.render.crs.util.HumanReadableByteSizesParser;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.crs.RequestRuleSet;
import ch.usp.core.waap.spec.v1.spec.crs.RequestRuleSetAll;
import ch.usp.core.waap.spec.v1.spec.crs.ResponseRuleSet;
import ch.usp.core.waap.spec.v1.spec.crs.ResponseRuleSetAll;
import ch.usp.core.waap.spec.v1.spec.crs.WaapCrs;
import ch.usp.core.waap.spec.v1.spec.crs.WaapCrsRequestBodyAccessException;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class WaapToCorazaDirectives {

  // First rule id used for rule exceptions
  private static final int START_EXCEPTION_ID = 200000;

  public static final int SECURITY_LEVEL_MIN = 1;
  public static final int SECURITY_LEVEL_MAX = 5;

  public static final int PARANOIA_LEVEL_MIN = 1;
  public static final int PARANOIA_LEVEL_MAX = 4;

  // Indexed by security level - 1
  private static final int[] ALLOWED_CRITICAL_ISSUES_PER_SECURITY_LEVEL = {10, 5, 3, 2, 1};
  /**
   * The anomaly thresholds are the allowed issue count times these factors; e.g. security level 3
   * allows 3, giving 15 inbound and 12 outbound.
   */
  private static final int CRITICAL_ISSUES_MULTIPLIER_FOR_INBOUND = 5;
  private static final int CRITICAL_ISSUES_MULTIPLIER_FOR_OUTBOUND = 4;

  /**
   * Both body limits are capped at the parsed size of "1Gb", whatever kilobyte value is
   * configured.
   */
  private static final long REQ_BODY_LIMIT_MAX = HumanReadableByteSizesParser.toBytesAsLong("1Gb");
  private static final long RESP_BODY_LIMIT_MAX = HumanReadableByteSizesParser.toBytesAsLong("1Gb");


  /**
   * Next id to hand out; set to 100000 by initRuleId and advanced by one for each nextRuleId call.
   */
  private static int ruleId;

  public static List<String> waapToCoraza(WaapSpec waapSpec) {
    List<String> directives = new LinkedList<>();
    WaapCrs waapCrs = waapSpec.getCrs();

    // The CRS setup include comes before the generated SecActions that set the tx variables.
    directives.add("SecRuleEngine On");
    directives.add("SecAuditLogFormat USP_AutoLearn_v1");
    directives.add("Include @crs-setup-conf");

    // Must run before the first nextRuleId call; e.g. the security level action then gets 100000
    // and the two paranoia actions get 100001 and 100002.
    initRuleId();

    addSecurityLevelDirectives(waapCrs, directives);
    addParanoiaLevelDirectives(waapCrs, directives);

    addRequestBodyAccessAndLimitDirectives(waapCrs, directives);
    addRequestBodyAccessExceptionDirectives(waapCrs, directives);

    addParseAndValidateXmlAndJsonDirectives(waapCrs, directives);
    addResponseBodyAccessAndLimitDirectives(waapCrs, waapSpec.isWebsocket(), directives);

    // Exception ids start at 200000, so they stay clear of this counter's ids as long as fewer
    // than 100000 are taken.
    addRuleExceptions(waapCrs, directives);

    // Include @owasp_crs/*.conf
    addRuleSetIncludes(waapCrs, directives);

    // Removals come after the includes, so the rule ids being removed are already defined when
    // SecRuleRemoveByID is read.
    addOnlyDetectIfConfiguredDirectives(waapCrs, directives);

    return directives;
  }

  private static void addSecurityLevelDirectives(WaapCrs waapCrs, List<String> directives) {
    int securityLevel = waapCrs.getSecurityLevel();
    // This range check also protects the array index below from going out of bounds.
    if (securityLevel < SECURITY_LEVEL_MIN || securityLevel > SECURITY_LEVEL_MAX) {
      throw new RuntimeException(
          "securityLevel must be " + SECURITY_LEVEL_MIN + "-" + SECURITY_LEVEL_MAX +
          " but is set to " + securityLevel
      );
    }
    // Worked through: level 1 gives 10 allowed issues, so thresholds of 50 and 40; level 5 gives
    // 1, so thresholds of 5 and 4.
    int allowedCriticalIssues = ALLOWED_CRITICAL_ISSUES_PER_SECURITY_LEVEL[securityLevel - 1];
    int inboundAnomalyScoreThreshold = allowedCriticalIssues * CRITICAL_ISSUES_MULTIPLIER_FOR_INBOUND;
    int outboundAnomalyScoreThreshold = allowedCriticalIssues * CRITICAL_ISSUES_MULTIPLIER_FOR_OUTBOUND;

    // One phase-1 pass action sets both thresholds, clears the blocked flags and sets the setup
    // version.
    directives.add(
        "SecAction \"id:" + nextRuleId() + ",phase:1,nolog,pass,t:none,"
        + "setvar:tx.inbound_anomaly_score_threshold=" + inboundAnomalyScoreThreshold + ","
        + "setvar:tx.outbound_anomaly_score_threshold=" + outboundAnomalyScoreThreshold + ","
        + "setvar:tx.inbound_blocked=false,"
        + "setvar:tx.outbound_blocked=false,"
        + "setvar:tx.crs_setup_version=4.3.0\""
    );
  }

  private static void addParanoiaLevelDirectives(WaapCrs waapCrs, List<String> directives) {
    int paranoiaLevel = waapCrs.getParanoiaLevel();
    if (paranoiaLevel < PARANOIA_LEVEL_MIN || paranoiaLevel > PARANOIA_LEVEL_MAX) {
      throw new RuntimeException(
          "paranoiaLevel must be " + PARANOIA_LEVEL_MIN + "-" + PARANOIA_LEVEL_MAX +
          " but is set to " + paranoiaLevel
      );
    }
    // Detection and blocking paranoia are both set to the same configured level, each in its own
    // action with its own id.
    directives.add(
        "SecAction \"id:" + nextRuleId() + ",phase:1,pass,nolog,t:none,"
        + "setvar:tx.detection_paranoia_level=" + paranoiaLevel + "\""
    );
    directives.add(
        "SecAction \"id:" + nextRuleId() + ",phase:1,pass,nolog,t:none,"
        + "setvar:tx.blocking_paranoia_level=" + paranoiaLevel + "\""
    );
  }

  private static void addRequestBodyAccessAndLimitDirectives(
      WaapCrs waapCrs, List<String> directives
  ) {
    if (waapCrs.isRequestBodyAccess()) {
      directives.add("SecRequestBodyAccess on");
      // Multiplying by 1024L does the math in long, so large kilobyte values cannot overflow int;
      // e.g. 2048 kb gives 2097152 bytes, below the cap.
      directives.add(
          "SecRequestBodyLimit " +
          Math.min(waapCrs.getRequestBodyLimitKb() * 1024L, REQ_BODY_LIMIT_MAX)
      );
      // With ProcessPartial, a body larger than the limit is inspected up to the limit instead of
      // being rejected.
      directives.add("SecRequestBodyLimitAction ProcessPartial");
    } else {
      directives.add("SecRequestBodyAccess off");
    }
  }

  private static void addRequestBodyAccessExceptionDirectives(
      WaapCrs waapCrs, List<String> directives
  ) {
    for (WaapCrsRequestBodyAccessException accessException :
        waapCrs.getRequestBodyAccessExceptions()) {
      // Exception rules are emitted even when body access is off globally.
      addRequestBodyAccessExceptionDirectives(accessException, directives);
    }
  }

  private static void addRequestBodyAccessExceptionDirectives(
      WaapCrsRequestBodyAccessException accessException, List<String> directives
  ) {
    // Regex locations are matched with @rx; all other locations match as a path prefix.
    String locationSelector = accessException.isRegEx()
        ? "@rx"
        : "@beginsWith";
    // Enum names are joined into an alternation; e.g. POST and PUT give POST|PUT.
    String methodsRegex = accessException.getMethods().stream().map(Enum::name)
        .collect(Collectors.joining("|"));

    // In this chained pair only the first rule carries an id; body access is turned off for a
    // transaction only when both the path and the method match.
    directives.add(
        "SecRule REQUEST_FILENAME \"" + locationSelector + " " +
        accessException.getLocation() +
        "\" \"" + "id:" + nextRuleId() + ",phase:1,pass,nolog,chain\""
    );
    directives.add(
        "SecRule REQUEST_METHOD \"@rx (" + methodsRegex + ")\" \"ctl:requestBodyAccess=off\""
    );
  }

  private static void addParseAndValidateXmlAndJsonDirectives(
      WaapCrs waapCrs, List<String> directives
  ) {
    // Body processors and parse checks are emitted only when request bodies are read.
    if (waapCrs.isRequestBodyAccess()) {
      if (waapCrs.isParseXml()) {
        // With no explicit operator the pattern acts as a regex, so any lowercased Content-Type
        // containing text/xml switches the body processor to XML.
        directives.add(
            "SecRule REQUEST_HEADERS:Content-Type \"text/xml\" " +
            "\"" + "id:" + nextRuleId() + "," + "phase:1,t:none,t:lowercase,pass,nolog,"
            + "ctl:requestBodyProcessor=XML" + "\""
        );
      }
      if (waapCrs.isParseJson()) {
        directives.add("SecRule REQUEST_HEADERS:Content-Type \"application/json\" "
                       + "\"id:" + nextRuleId() + "," + "phase:1,t:none,t:lowercase,pass,nolog,"
                       + "ctl:requestBodyProcessor=JSON\""
        );
      }
      if (waapCrs.isValidateJson()) {
        // In phase 2, a body parse error is rejected with status 400 only in BLOCK mode; other
        // modes log it and let the request pass.
        directives.add(
            "SecRule REQBODY_ERROR \"!@eq 0\" \"" + "id:" + nextRuleId() + ","
            + " phase:2,t:none,log,"
            + (waapCrs.getMode() == WaapCrs.Mode.BLOCK ? "deny" : "pass") + ",status:400,"
            + "msg:'Failed to parse request body.',"
            + "logdata:'%{reqbody_error_msg}',"
            + "severity:2" + "\""
        );
      }
    }
  }

  private static void addResponseBodyAccessAndLimitDirectives(
      WaapCrs waapCrs, boolean isWebsocket, List<String> directives
  ) {
    // Response bodies are read only if at least one response rule set is enabled.
    if (waapCrs.getEnabledResponseRules().isEmpty()) {

      directives.add("SecResponseBodyAccess off");

    } else {

      directives.add("SecResponseBodyAccess on");
      directives.add("SecResponseBodyMimeType text/plain text/html text/xml application/json");
      directives.add(
          "SecResponseBodyLimit " +
          Math.min(waapCrs.getResponseBodyLimitKb() * 1024L, RESP_BODY_LIMIT_MAX)
      );
      directives.add("SecResponseBodyLimitAction ProcessPartial");

      // Disable response body inspection for websocket upgrade transactions
      if (isWebsocket) {
        // Both conditions, an Upgrade header of websocket and status 101, are needed in phase 3
        // before response body access is turned off.
        directives.add(
            "SecRule RESPONSE_HEADERS:Upgrade \"@streq websocket\" \"" + "id:" + nextRuleId()
            + ",phase:3," + "nolog," + "t:lowercase,chain\""
        );
        directives.add("SecRule RESPONSE_STATUS \"@streq 101\" \"ctl:responseBodyAccess=off\"");
      }
    }
  }

  private static void addOnlyDetectIfConfiguredDirectives(
      WaapCrs waapCrs, List<String> directives
  ) {
    boolean isDetect = waapCrs.getMode() == WaapCrs.Mode.DETECT;
    // Remove inbound blocking rules in detect mode or without request rules
    if (isDetect || waapCrs.getEffectivelyEnabledRequestRules().isEmpty()) {
      directives.add("SecRuleRemoveByID 949110");
      directives.add("SecRuleRemoveByID 949111");
    }
    // Remove outbound blocking rules in detect mode or without response rules
    if (isDetect || waapCrs.getEnabledResponseRules().isEmpty()) {
      directives.add("SecRuleRemoveByID 959100");
      directives.add("SecRuleRemoveByID 959101");
    }
  }

  private static void addRuleExceptions(WaapCrs waapCrs, List<String> directives) {
    // The writer numbers its rules from START_EXCEPTION_ID, separately from the static counter.
    RuleExceptionWriter ruleExceptionWriter = new RuleExceptionWriter(
        waapCrs, START_EXCEPTION_ID
    );
    directives.addAll(ruleExceptionWriter.writeRuleExceptions());
  }

  private static void addRuleSetIncludes(WaapCrs waapCrs, List<String> directives) {
    // A TreeSet merges the always-enabled sets with the configured ones, drops duplicates and
    // writes the includes in natural order, so the output does not depend on configuration order.
    Set<RequestRuleSetAll> enabledRequestRules = new TreeSet<>(
        WaapCrs.ALWAYS_ENABLED_REQUEST_RULE_SETS_ALL
    );
    waapCrs.getEffectivelyEnabledRequestRules().stream()
        .map(RequestRuleSet::getInner)
        .forEach(enabledRequestRules::add);
    enabledRequestRules
        .forEach(r -> directives.add("Include @owasp_crs/" + r.getRuleSetName() + ".conf"));

    Set<ResponseRuleSetAll> enabledResponseRules = new TreeSet<>(
        WaapCrs.ALWAYS_ENABLED_RESPONSE_RULE_SETS_ALL
    );
    // Response rule sets are merged the same way, and their includes follow all request rule set
    // includes.
    waapCrs.getEnabledResponseRules().stream()
        .map(ResponseRuleSet::getInner)
        .forEach(enabledResponseRules::add);
    enabledResponseRules
        .forEach(r -> directives.add("Include @owasp_crs/" + r.getRuleSetName() + ".conf"));
  }

  private static void initRuleId() {
    ruleId = 100000;
  }

  private static int nextRuleId() {
    // This is a post-increment, so it returns the current id and then advances the counter.
    return ruleId++;
  }

}
