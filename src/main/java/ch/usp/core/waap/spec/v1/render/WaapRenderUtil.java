package ch.usp.core.waap.spec.v1.render;

import com.google.protobuf.Any;

import io.envoyproxy.envoy.config.route.v3.FilterConfig;
import io.envoyproxy.envoy.config.route.v3.Route;

public final class WaapRenderUtil {

    private WaapRenderUtil() {
        // utility
    }

    /**
     * Switches off the HTTP filter of the given name for the route.
     */
    public static void disableFilterInRoute(String filterName, Route.Builder routeBuilder) {
        routeBuilder.putTypedPerFilterConfig(filterName, Any.pack(FilterConfig.newBuilder().setDisabled(true).build()));
    }

}
