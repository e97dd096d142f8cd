/*
 * Checks WaapToCorazaDirectives.waapToCoraza, which turns the CRS part of a spec into an ordered
 * list of Coraza/ModSecurity directive lines. The first test pins the whole output for a
 * detect-mode spec: engine and audit settings, anomaly thresholds and paranoia levels, body
 * handling, rule exceptions as SecRule/SecAction lines with generated ids, and finally the OWASP
 * CRS includes and blocking-rule removals. The second checks how defaults, size caps and disabled
 * body access change parts of the list. The third checks the range errors for the two levels.
 */
package ch.usp.core.waap.spec.v1.render.crs;

import static ch.usp.core.waap.spec.TestSpecs.spec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.usp.core.waap.spec.v1.spec.WaapSpec;

import java.util.List;

import org.junit.jupiter.api.Test;

class WaapToCorazaDirectivesTest {

    @Test
    void rendersLevelsBodySettingsExceptionsAndIncludes() {
        // The exceptions cover a whole rule group given by three digits, a single-target removal
        // with a padded part name, a blank location and a regex location.
        WaapSpec spec = spec("""
                crs:
                  mode: DETECT
                  securityLevel: 3
                  paranoiaLevel: 2
                  requestBodyLimitKb: 64
                  enabledRequestRules: [REQUEST_942_APPLICATION_ATTACK_SQLI, REQUEST_920_PROTOCOL_ENFORCEMENT]
                  enabledResponseRules: [RESPONSE_951_DATA_LEAKAGES_SQL]
                  requestBodyAccessExceptions:
                  - {location: /upload, methods: [POST, PUT]}
                  requestRuleExceptions:
                  - {location: /search, ruleId: 942}
                  - {location: /search, ruleId: 920170, requestPartType: ARGS, requestPartName: " q "}
                  - {location: " ", ruleId: 942100}
                  - {location: "^/api/.*", regEx: true, ruleId: 911100}
                  responseRuleExceptions:
                  - {location: /report, ruleId: 951100}
                  - {location: /report, ruleId: 980170}
                """);
        spec.validate();

        // In DETECT mode the engine is still "On"; the expected thresholds belong to security
        // level 3, and paranoia level 2 is set for both detection and blocking.
        assertEquals(List.of(
                "SecRuleEngine On",
                "SecAuditLogFormat USP_AutoLearn_v1",
                "Include @crs-setup-conf",
                "SecAction \"id:100000,phase:1,nolog,pass,t:none,setvar:tx.inbound_anomaly_score_threshold=15,"
                        + "setvar:tx.outbound_anomaly_score_threshold=12,setvar:tx.inbound_blocked=false,"
                        + "setvar:tx.outbound_blocked=false,setvar:tx.crs_setup_version=4.3.0\"",
                "SecAction \"id:100001,phase:1,pass,nolog,t:none,setvar:tx.detection_paranoia_level=2\"",
                "SecAction \"id:100002,phase:1,pass,nolog,t:none,setvar:tx.blocking_paranoia_level=2\"",
                "SecRequestBodyAccess on",
                "SecRequestBodyLimit 65536",
                "SecRequestBodyLimitAction ProcessPartial",
                "SecRule REQUEST_FILENAME \"@beginsWith /upload\" \"id:100003,phase:1,pass,nolog,chain\"",
                "SecRule REQUEST_METHOD \"@rx (POST|PUT)\" \"ctl:requestBodyAccess=off\"",
                "SecRule REQUEST_HEADERS:Content-Type \"text/xml\" \"id:100004,phase:1,t:none,t:lowercase,pass,nolog,"
                        + "ctl:requestBodyProcessor=XML\"",
                "SecRule REQUEST_HEADERS:Content-Type \"application/json\" \"id:100005,phase:1,t:none,t:lowercase,pass,nolog,"
                        + "ctl:requestBodyProcessor=JSON\"",
                "SecRule REQBODY_ERROR \"!@eq 0\" \"id:100006, phase:2,t:none,log,pass,status:400,"
                        + "msg:'Failed to parse request body.',logdata:'%{reqbody_error_msg}',severity:2\"",
                "SecResponseBodyAccess on",
                "SecResponseBodyMimeType text/plain text/html text/xml application/json",
                "SecResponseBodyLimit 262144",
                "SecResponseBodyLimitAction ProcessPartial",
                "SecAction \"phase:1,nolog,pass,id:200000,ctl:ruleRemoveById=942100\"",
                "SecRule REQUEST_FILENAME \"@beginsWith /report\" \"phase:4,nolog,pass,id:200004,ctl:ruleRemoveById=951100\"",
                "SecRule REQUEST_FILENAME \"@beginsWith /search\" \"phase:1,nolog,pass,id:200001,"
                        + "ctl:ruleRemoveById=942000-942999,ctl:ruleRemoveTargetById=920170;ARGS:q\"",
                "SecRule REQUEST_FILENAME \"@beginsWith /search\" \"phase:2,nolog,pass,id:200002,"
                        + "ctl:ruleRemoveById=942000-942999\"",
                "SecRule REQUEST_FILENAME \"@rx ^/api/.*\" \"phase:1,nolog,pass,id:200003,ctl:ruleRemoveById=911100\"",
                "Include @owasp_crs/REQUEST-901-INITIALIZATION.conf",
                "Include @owasp_crs/REQUEST-920-PROTOCOL-ENFORCEMENT.conf",
                "Include @owasp_crs/REQUEST-942-APPLICATION-ATTACK-SQLI.conf",
                "Include @owasp_crs/REQUEST-949-BLOCKING-EVALUATION.conf",
                "Include @owasp_crs/RESPONSE-951-DATA-LEAKAGES-SQL.conf",
                "Include @owasp_crs/RESPONSE-959-BLOCKING-EVALUATION.conf",
                "Include @owasp_crs/RESPONSE-980-CORRELATION.conf",
                "SecRuleRemoveByID 949110",
                "SecRuleRemoveByID 949111",
                "SecRuleRemoveByID 959100",
                "SecRuleRemoveByID 959101"),
                WaapToCorazaDirectives.waapToCoraza(spec));
    }

    @Test
    void blockModeCapsLimitsAndRemovesOnlyBlockingRulesWithoutRuleSets() {
        // Without a mode the spec gets the default, and the empty enabledRequestRules list turns
        // off every request rule group.
        List<String> directives = WaapToCorazaDirectives.waapToCoraza(spec("""
                crs:
                  requestBodyLimitKb: 2000000
                  enabledRequestRules: []
                  requestRuleExceptions:
                  - {location: /, ruleId: 123456}
                """));

        // 2000000 KB exceeds the cap, so the limit is clamped to 1073741824 bytes, which is
        // 1048576 KB.
        assertTrue(directives.contains("SecRequestBodyLimit 1073741824"));
        assertTrue(directives.contains("SecResponseBodyAccess off"));
        // An exception for a rule id that none of the included groups contain produces no
        // directive at all.
        assertTrue(directives.stream().noneMatch(d -> d.contains("123456")));
        // Only the initialization, the two blocking-evaluation files and the correlation file are
        // still included, followed by the same four removals.
        assertEquals(List.of("Include @owasp_crs/REQUEST-901-INITIALIZATION.conf",
                        "Include @owasp_crs/REQUEST-949-BLOCKING-EVALUATION.conf",
                        "Include @owasp_crs/RESPONSE-959-BLOCKING-EVALUATION.conf",
                        "Include @owasp_crs/RESPONSE-980-CORRELATION.conf",
                        "SecRuleRemoveByID 949110", "SecRuleRemoveByID 949111",
                        "SecRuleRemoveByID 959100", "SecRuleRemoveByID 959101"),
                directives.subList(directives.size() - 8, directives.size()));

        List<String> withoutBodyAccess = WaapToCorazaDirectives.waapToCoraza(spec("crs: {requestBodyAccess: false}\n"));
        assertTrue(withoutBodyAccess.contains("SecRequestBodyAccess off"));
        // Turning body access off also drops the body-processor and body-error rules and the
        // removals that start with 9491.
        assertTrue(withoutBodyAccess.stream().noneMatch(d -> d.contains("requestBodyProcessor") || d.contains("REQBODY_ERROR")));
        assertTrue(withoutBodyAccess.stream().noneMatch(d -> d.startsWith("SecRuleRemoveByID 9491")));
    }

    @Test
    void outOfRangeLevelsThrow() {
        // Levels are checked while rendering, not only by validate, and the message reports the
        // allowed range and the bad value.
        RuntimeException security = assertThrows(RuntimeException.class,
                () -> WaapToCorazaDirectives.waapToCoraza(spec("crs: {securityLevel: 0}\n")));
        assertEquals("securityLevel must be 1-5 but is set to 0", security.getMessage());
        RuntimeException paranoia = assertThrows(RuntimeException.class,
                () -> WaapToCorazaDirectives.waapToCoraza(spec("crs: {paranoiaLevel: 5}\n")));
        assertEquals("paranoiaLevel must be 1-4 but is set to 5", paranoia.getMessage());
    }
}
