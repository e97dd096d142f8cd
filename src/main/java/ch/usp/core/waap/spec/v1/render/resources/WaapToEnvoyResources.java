/*
 * Turns the web-resources part of a spec into Envoy configuration: each static file becomes a
 * route on the virtual host that answers 200 with the file's contents, and the error pages
 * together become one custom-response HTTP filter appended to a filter list. Both kinds of entry
 * read their body from WEB_RESOURCES_FILE_PATH joined with the entry's key, so a file must exist
 * there under each key. The two public methods share no state and each does nothing when the spec
 * has no web resources.
 */
package ch.usp.core.waap.spec.v1.render.resources;

import ch.usp.core.waap.spec.v1.render.auth.WaapToEnvoyAuth;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.auth.WaapAuth;
import ch.usp.core.waap.spec.v1.spec.resources.WaapErrorPage;
import ch.usp.core.waap.spec.v1.spec.resources.WaapStaticFile;
import ch.usp.core.waap.spec.v1.spec.resources.WaapWebResources;

import com.github.xds.core.v3.TypedExtensionConfig;
import com.github.xds.type.matcher.v3.Matcher;
import com.github.xds.type.matcher.v3.StringMatcher;
import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.google.protobuf.UInt32Value;

import io.envoyproxy.envoy.config.core.v3.DataSource;
import io.envoyproxy.envoy.config.core.v3.HeaderValue;
import io.envoyproxy.envoy.config.core.v3.HeaderValueOption;
import io.envoyproxy.envoy.config.core.v3.SubstitutionFormatString;
import io.envoyproxy.envoy.config.route.v3.DirectResponseAction;
import io.envoyproxy.envoy.config.route.v3.Route;
import io.envoyproxy.envoy.config.route.v3.RouteMatch;
import io.envoyproxy.envoy.config.route.v3.VirtualHost;
import io.envoyproxy.envoy.extensions.filters.http.custom_response.v3.CustomResponse;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpFilter;
import io.envoyproxy.envoy.extensions.http.custom_response.local_response_policy.v3.LocalResponsePolicy;
import io.envoyproxy.envoy.type.matcher.v3.HttpResponseStatusCodeClassMatchInput;
import io.envoyproxy.envoy.type.matcher.v3.HttpResponseStatusCodeMatchInput;

import java.util.List;

/**
 * Class responsible to render the parts of a WaapSpec that relate to {@link WaapWebResources}.
 */
public final class WaapToEnvoyResources {

    /**
     * Name under which the custom-response filter for error pages is added to the HTTP filter
     * chain.
     */
    private static final String ENVOY_FILTERS_HTTP_ERROR_PAGES_NAME = "envoy.filters.http.errorPages";
    /**
     * Directory holding static-file and error-page bodies; a key "logo.png" is read from
     * "/etc/envoy/web-resources/logo.png".
     */
    public static final String WEB_RESOURCES_FILE_PATH = "/etc/envoy/web-resources";

    private WaapToEnvoyResources() {
    }

    /**
     * Render direct response routes for WaapWebResources.
     */
    public static void addStaticFileResourcesRoutes(WaapSpec waapSpec, VirtualHost.Builder virtualHostBuilder) {
        // With no web resources section, no routes are added and the virtual host builder is left
        // unchanged.
        final WaapWebResources webResources = waapSpec.getWebResources();
        if (null != webResources) {
            for (WaapStaticFile staticFile : webResources.getStaticFiles()) {
                final String key = staticFile.getKey();
                // The match is a prefix built from the resources path plus the key, e.g. "/res/"
                // and "app.js" give "/res/app.js", which also matches "/res/app.js.map". The
                // direct response sets Content-Type from the file's effective content type.
                final Route.Builder routeBuilder = Route.newBuilder()
                        .addResponseHeadersToAdd(
                                HeaderValueOption.newBuilder().setHeader(
                                        HeaderValue.newBuilder().setKey("Content-Type").setValue(staticFile.getEffectiveContentType()).build()
                                ).build()
                        )
                        .setMatch(RouteMatch.newBuilder().setPrefix(webResources.getPath() + key).build())
                        .setDirectResponse(
                                DirectResponseAction.newBuilder()
                                        .setStatus(200)
                                        .setBody(DataSource.newBuilder().setFilename(WEB_RESOURCES_FILE_PATH + '/' + key).build())
                                        .build()
                        );
                final WaapAuth configuredWaapAuthOrNull = null; // Static file route has no configured auth
                // Passing null tells the auth helper that this route has no auth of its own. It
                // edits the builder, so it must run before build() below.
                WaapToEnvoyAuth.disableAuthFiltersIfNotConfigured(waapSpec, configuredWaapAuthOrNull, routeBuilder);
                final Route route = routeBuilder.build();
                // Routes are appended in static-file order after any routes already on the host.
                // Envoy takes the first matching route, so routes added earlier with an
                // overlapping prefix would win.
                virtualHostBuilder.addRoutes(route);
            }
        }
    }

    /**
     * Adds the filter only when web resources exist and list at least one error page; otherwise
     * httpFilters is left as it was.
     */
    public static void addCustomResponseFilterForErrorPagesIfConfigured(
            WaapSpec waapSpec, List<HttpFilter> httpFilters) {
        if (null != waapSpec.getWebResources() && !waapSpec.getWebResources().getErrorPages().isEmpty()) {
            // Add Envoy Custom Response Filter
            final Matcher.MatcherList.Builder matcherListBuilder = Matcher.MatcherList.newBuilder();
            for (WaapErrorPage errorPage : waapSpec.getWebResources().getErrorPages()) {
                // A new policy is built for each page. The status code is overridden only when a
                // mapped code is set; otherwise the policy leaves the status unset.
                final LocalResponsePolicy.Builder localResponsePolicyBuilder = LocalResponsePolicy.newBuilder();
                if (null != errorPage.getMappedStatusCode()) {
                    localResponsePolicyBuilder.setStatusCode(UInt32Value.newBuilder().setValue(errorPage.getMappedStatusCode()).build());
                }

                // The predicate compares the response status, read through the input chosen by
                // getTypedExtensionConfig, exactly against the configured string such as "404" or
                // "5xx". On a match, the action replaces the body with the page's file and sets
                // Content-Type, overwriting any existing value.
                final Matcher.MatcherList.FieldMatcher fieldMatcher = Matcher.MatcherList.FieldMatcher.newBuilder()
                        .setPredicate(Matcher.MatcherList.Predicate.newBuilder()
                                .setSinglePredicate(
                                        Matcher.MatcherList.Predicate.SinglePredicate.newBuilder()
                                                .setInput(getTypedExtensionConfig(errorPage))
                                                .setValueMatch(StringMatcher.newBuilder().setExact(errorPage.getStatusCode()).build())
                                ).build()).setOnMatch(Matcher.OnMatch.newBuilder()
                                .setAction(
                                        TypedExtensionConfig.newBuilder()
                                                .setName("action")
                                                .setTypedConfig(
                                                        Any.pack(
                                                                localResponsePolicyBuilder
                                                                        .setBodyFormat(
                                                                                SubstitutionFormatString.newBuilder()
                                                                                        .setTextFormatSource(
                                                                                                DataSource.newBuilder()
                                                                                                        .setFilename(WEB_RESOURCES_FILE_PATH + '/' + errorPage.getKey())
                                                                                                        .build()
                                                                                        ).build()
                                                                        ).addResponseHeadersToAdd(HeaderValueOption.newBuilder().setHeader(
                                                                                        HeaderValue.newBuilder().setKey("Content-Type").setValue(
                                                                                                errorPage.getEffectiveContentType())
                                                                                                .build()
                                                                                )
                                                                                .setAppendAction(HeaderValueOption.HeaderAppendAction.OVERWRITE_IF_EXISTS_OR_ADD)
                                                                                .build())
                                                                        .build()
                                                        )
                                                ).build())).build();
                // Matchers are added in error-page order, and an Envoy matcher list uses the first
                // matcher that matches, so a "5xx" page listed before a "503" page would take 503
                // responses.
                matcherListBuilder.addMatchers(fieldMatcher);
            }
            final CustomResponse customResponse = CustomResponse.newBuilder()
                    .setCustomResponseMatcher(Matcher.newBuilder()
                            .setMatcherList(matcherListBuilder.build())
                    ).build();
            // The filter goes at the end of the given list; its place relative to other filters
            // depends on what the caller added before.
            httpFilters.add(HttpFilter.newBuilder()
                    .setName(ENVOY_FILTERS_HTTP_ERROR_PAGES_NAME)
                    .setTypedConfig(Any.pack(customResponse))
                    .build());
        }
    }

    /**
     * Picks the match input from the status text. A code ending in "xx" such as "5xx" uses the
     * status-class input, which yields strings like "5xx"; any other value such as "404" uses the
     * exact status-code input. The page key becomes the extension name.
     */
    private static TypedExtensionConfig getTypedExtensionConfig(WaapErrorPage errorPage) {
        final String statusCode = errorPage.getStatusCode();
        Message message;
        if (statusCode.endsWith("xx")) {
            message = HttpResponseStatusCodeClassMatchInput.newBuilder().build();
        } else {
            message = HttpResponseStatusCodeMatchInput.newBuilder().build();
        }
        return TypedExtensionConfig.newBuilder()
                .setName(errorPage.getKey())
                .setTypedConfig(Any.pack(message))
                .build();
    }

}
