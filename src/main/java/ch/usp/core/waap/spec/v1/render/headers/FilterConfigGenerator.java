/*
 * Renders header filtering settings as Lua source text made of a shared block, a request block and
 * a response block, each filled from a MessageFormat template. Header names are lowercased, blank
 * entries are dropped, and every string is written as a Lua double-quoted literal. Request deny
 * entries are split by whether they carry a value pattern: those without one become a plain list
 * of names, those with one become table entries that map the name to its pattern.
 */
package ch.usp.core.waap.spec.v1.render.headers;

import ch.usp.core.waap.spec.v1.spec.headers.RequestHeaders;
import ch.usp.core.waap.spec.v1.spec.headers.RequestHeadersDeny;
import ch.usp.core.waap.spec.v1.spec.headers.ResponseHeaders;
import ch.usp.core.waap.spec.v1.spec.headers.WaapHeaderFiltering;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class FilterConfigGenerator {

    private static final String CONFIG_SHARED_TEMPLATE = """
        -- shared configuration
        header_filter_log_only=false
        """;

    /**
     * In MessageFormat a quoted '{' or '}' is a literal brace, so only the numbered placeholders
     * are replaced; the Lua table braces must stay quoted or formatting breaks.
     */
    private static final String CONFIG_REQUEST_TEMPLATE = """
        -- request filter configuration
        request_filter_enabled={0}
        request_allow_class="{1}"

        allowed_request_headers = '{'
        {2}
        '}'

        denied_request_headers =  '{'
        {3}
        '}'

        deny_patterns_request = '{'
        {4}
        '}'
        """;

    private static final String CONFIG_RESPONSE_TEMPLATE = """
        -- response filter configuration
        response_filter_enabled={0}

        allowed_response_headers = '{'
        {1}
        '}'

        denied_response_headers = '{'
        {2}
        '}'
        """;

    /**
     * Renders one Lua table entry such as ["x-foo"] = "abc", with the already quoted key and value
     * inserted as they are.
     */
    private static final String MAP_ENTRY_TEMPLATE = "[{0}] = {1}";
    private static final String INDENT = "  ";

    private FilterConfigGenerator() {
        // utility
    }

    /**
     * Sections are joined with a newline, and blank sections are skipped.
     */
    public static String generate(WaapHeaderFiltering headerFiltering) {
        return Stream.of(
            generateSharedConfig(),
            generateRequestConfig(headerFiltering.getRequest()),
            generateResponseConfig(headerFiltering.getResponse())
            )
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.joining("\n"));
    }

    private static String generateSharedConfig() {
        // Even with no arguments the template goes through MessageFormat, so any quote or brace
        // added to it later is read as format syntax.
        return MessageFormat.format(CONFIG_SHARED_TEMPLATE, new Object[0]);
    }

    private static String generateRequestConfig(RequestHeaders request) {
        boolean enable = request.isEnabled();
        // The enum constant name is written inside the quotes of request_allow_class.
        String allowClass = request.getAllowClass().name();
        String allowedHeaders = toLuaListOfQuotedValues(request.getAllow());
        // The deny names come out already quoted, so only toLuaListOfValues, which indents without
        // quoting again, is used here.
        String deniedHeaders = toLuaListOfValues(toRequestDenyNames(request.getDeny()));
        String deniedPatterns = toLuaListOfValues(toRequestDenyPatterns(request.getDeny()));
        return MessageFormat.format(CONFIG_REQUEST_TEMPLATE, enable, allowClass, allowedHeaders, deniedHeaders,
            deniedPatterns);
    }

    private static String generateResponseConfig(ResponseHeaders response) {
        boolean enable = response.isEnabled();
        String allowedHeaders = toLuaListOfQuotedValues(response.getAllow());
        String deniedHeaders = toLuaListOfQuotedValues(response.getDeny());
        return MessageFormat.format(CONFIG_RESPONSE_TEMPLATE, enable, allowedHeaders, deniedHeaders);
    }

    private static Stream<String> toRequestDenyNames(Set<RequestHeadersDeny> collection) {
        // Only entries with a blank value pattern are plain denied names; the same entries never
        // also appear as patterns.
        return withNotBlankDenyNames(collection)
            .filter(deny -> StringUtils.isBlank(deny.getValuePattern()))
            .map(RequestHeadersDeny::getName)
            .map(String::toLowerCase)
            .map(FilterConfigGenerator::luaQuotedString);
    }

    private static Stream<String> toRequestDenyPatterns(Set<RequestHeadersDeny> collection) {
        return withNotBlankDenyNames(collection)
            .filter(deny -> StringUtils.isNotBlank(deny.getValuePattern()))
            .map(FilterConfigGenerator::toDenyPattern);
    }

    private static Stream<RequestHeadersDeny> withNotBlankDenyNames(Set<RequestHeadersDeny> collection) {
        // A null set is treated as empty, and entries with a blank name are dropped before either
        // deny list is built.
        return CollectionUtils.emptyIfNull(collection)
            .stream()
            .filter(deny -> StringUtils.isNotBlank(deny.getName()));
    }

    private static String toDenyPattern(RequestHeadersDeny deny) {
        // Only the header name is lowercased; the value pattern keeps its case.
        return MessageFormat.format(
            MAP_ENTRY_TEMPLATE,
            luaQuotedString(deny.getName().toLowerCase()),
            luaQuotedString(deny.getValuePattern()));
    }

    private static String toLuaListOfQuotedValues(Collection<String> collection) {
        // For input ["X-Foo", " ", "Accept"] this yields two lines, '  "x-foo",' and '  "accept"',
        // joined without a trailing comma.
        return CollectionUtils.emptyIfNull(collection)
            .stream()
            .filter(StringUtils::isNotBlank)
            .map(String::toLowerCase)
            .map(FilterConfigGenerator::luaQuotedString)
            .map(FilterConfigGenerator::indent)
            .collect(Collectors.joining(",\n"));
    }

    private static String toLuaListOfValues(Stream<String> collection) {
        // Expects values that are already quoted, unlike toLuaListOfQuotedValues.
        return collection
            .filter(StringUtils::isNotBlank)
            .map(FilterConfigGenerator::indent)
            .collect(Collectors.joining(",\n"));
    }

    private static String luaQuotedString(String value) {
        return "\"" + LuaScriptUtils.encodeToLuaDoubleQuotedStringValue(value) + "\"";
    }

    private static String indent(String value) {
        return INDENT + value;
    }
}
