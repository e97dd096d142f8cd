/*
 * Turns each authentication entry of the WAAP spec into Envoy configuration. For each entry it
 * builds an upstream cluster for the OP endpoint and a JWT authentication HTTP filter, plus an
 * OAuth2 filter when OAuth is enabled. It then disables, per route, the filters that route did not
 * select, and adds 404 routes for the OAuth technical paths. Every derived name comes from the
 * auth name, so the cluster that the filters call and the filter names that routes disable always
 * agree. Secrets go into the context, either as static secrets or as secret file mounts that Envoy
 * reads through path-based SDS.
 */
package ch.usp.core.waap.spec.v1.render.auth;

import ch.usp.core.waap.spec.EnvoyPrototypes;
import ch.usp.core.waap.spec.v1.render.EnvoyConfigData;
import ch.usp.core.waap.spec.v1.render.WaapRenderUtil;
import ch.usp.core.waap.spec.v1.render.WaapToEnvoyContext;
import ch.usp.core.waap.spec.v1.render.protocol.WaapToEnvoyProtocol;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.auth.WaapAuth;
import ch.usp.core.waap.spec.v1.spec.auth.WaapAuthJwtClaimToHeader;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteBackendProtocol;

import com.google.protobuf.Any;
import com.google.protobuf.BoolValue;
import com.google.protobuf.Duration;

import io.envoyproxy.envoy.config.cluster.v3.Cluster;
import io.envoyproxy.envoy.config.core.v3.ConfigSource;
import io.envoyproxy.envoy.config.core.v3.HttpUri;
import io.envoyproxy.envoy.config.core.v3.PathConfigSource;
import io.envoyproxy.envoy.config.endpoint.v3.ClusterLoadAssignment;
import io.envoyproxy.envoy.config.endpoint.v3.Endpoint;
import io.envoyproxy.envoy.config.endpoint.v3.LbEndpoint;
import io.envoyproxy.envoy.config.endpoint.v3.LocalityLbEndpoints;
import io.envoyproxy.envoy.config.route.v3.DirectResponseAction;
import io.envoyproxy.envoy.config.route.v3.Route;
import io.envoyproxy.envoy.config.route.v3.RouteMatch;
import io.envoyproxy.envoy.config.route.v3.VirtualHost;
import io.envoyproxy.envoy.extensions.filters.http.jwt_authn.v3.JwtAuthentication;
import io.envoyproxy.envoy.extensions.filters.http.jwt_authn.v3.JwtClaimToHeader;
import io.envoyproxy.envoy.extensions.filters.http.jwt_authn.v3.JwtProvider;
import io.envoyproxy.envoy.extensions.filters.http.jwt_authn.v3.JwtRequirement;
import io.envoyproxy.envoy.extensions.filters.http.jwt_authn.v3.RemoteJwks;
import io.envoyproxy.envoy.extensions.filters.http.jwt_authn.v3.RequirementRule;
import io.envoyproxy.envoy.extensions.filters.http.oauth2.v3.OAuth2;
import io.envoyproxy.envoy.extensions.filters.http.oauth2.v3.OAuth2Config;
import io.envoyproxy.envoy.extensions.filters.http.oauth2.v3.OAuth2Credentials;
import io.envoyproxy.envoy.extensions.filters.network.http_connection_manager.v3.HttpFilter;
import io.envoyproxy.envoy.extensions.transport_sockets.tls.v3.SdsSecretConfig;
import io.envoyproxy.envoy.type.matcher.v3.PathMatcher;
import io.envoyproxy.envoy.type.matcher.v3.StringMatcher;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class WaapToEnvoyAuth {

  /**
   * Prefix of the JWT provider key; the same string is built both for the providers map and for
   * the requirement rule, so each rule names its own provider.
   */
  private static final String JWT_PROVIDER_NAME_PREFIX = "provider-";

  /**
   * Builds one cluster per auth entry, in spec order, with a single endpoint taken from the OP
   * endpoint URI; the filters' token and JWKS URIs reach the provider through this cluster by
   * name.
   */
  public static List<Cluster> getClustersForAuthentication(WaapToEnvoyContext waapCtx) {
    var waapSpec = waapCtx.getWaapSpec();
    List<Cluster> clusters = new LinkedList<>();

    for (WaapAuth waapAuth : waapSpec.getAuthentications()) {

      String clusterName = getAuthClusterName(waapAuth);
      String opEndpointHost = getOpEndpointAddress(waapAuth);
      int opEndpointPort = getOpEndpointPort(waapAuth);
      boolean isOpEndpointHttps = isOpEndpointHttps(waapAuth);

      Cluster.Builder clusterBuilder = Cluster.newBuilder(EnvoyPrototypes.CLUSTER_PROTOTYPE)
          .setName(clusterName)
          .setLoadAssignment(ClusterLoadAssignment.newBuilder()
              .setClusterName(clusterName)
              .addEndpoints(
                  LocalityLbEndpoints.newBuilder()
                      .addLbEndpoints(
                          LbEndpoint.newBuilder()
                              .setEndpoint(
                                  Endpoint.newBuilder()
                                      .setAddress(
                                          EnvoyPrototypes.newAddressFromSocketAddressAndPort(
                                              opEndpointHost,
                                              opEndpointPort
                                          )
                                      ).build()
                              ).build()
                      )
              ).build()
          );

      // TLS settings are added only for an https OP endpoint and always with HTTP/1 selection;
      // plain http clusters keep the prototype's transport settings.
      var protocolSelection = WaapRouteBackendProtocol.Selection.h1;
      if (isOpEndpointHttps) {
        WaapToEnvoyProtocol.addClusterTlsSettings(clusterBuilder, clusterName, opEndpointHost, true, protocolSelection);
      }
      Cluster cluster = clusterBuilder.build();

      clusters.add(cluster);
    }

    return clusters;
  }

  /**
   * Appends filters to the caller's list for every auth entry; each entry's OAuth2 filter, when
   * present, comes directly before its JWT filter. The filters apply to all routes until
   * disableAuthFiltersIfNotConfigured turns them off per route.
   */
  public static void addAuthRelatedFilters(WaapToEnvoyContext waapCtx, List<HttpFilter> httpFilters) {
    var waapSpec = waapCtx.getWaapSpec();
    for (WaapAuth waapAuth : waapSpec.getAuthentications()) {
      if (waapAuth.isWithOAuth()) {
        httpFilters.add(getOAuth2HttpFilter(waapCtx, waapAuth));
      }
      httpFilters.add(getJwtHttpFilter(waapAuth));
    }
  }

  /**
   * Disables, on one route, the filters of every auth entry except the configured one, matching by
   * name. With null, every auth filter is disabled. Example: entries web (OAuth) and api (JWT
   * only), with web configured: the jwt and oauth2 filters of api are disabled, and both filters
   * of web stay on.
   */
  public static void disableAuthFiltersIfNotConfigured(WaapSpec waapSpec, @Nullable WaapAuth configuredWaapAuthOrNull, Route.Builder routeBuilder) {
    for (WaapAuth waapAuth : waapSpec.getAuthentications()) {

      String authName = waapAuth.getName();

      boolean jwtFilterEnabled = false;
      boolean oauth2FilterEnabled = false;

      if (configuredWaapAuthOrNull != null
          && authName.equals(configuredWaapAuthOrNull.getName())) {

        jwtFilterEnabled = true;
        // The configured auth keeps its OAuth2 filter only if it uses OAuth; otherwise that filter
        // name is disabled as well.
        oauth2FilterEnabled = waapAuth.isWithOAuth();
      }

      if (!jwtFilterEnabled) {
        WaapRenderUtil.disableFilterInRoute(getJwtFilterName(waapAuth), routeBuilder);
      }

      if (!oauth2FilterEnabled) {
        WaapRenderUtil.disableFilterInRoute(getOAuth2FilterName(waapAuth), routeBuilder);
      }
    }
  }

  /**
   * Adds one prefix route per OAuth entry, e.g. /core-waap/oauth/web/, with that entry's filters
   * left enabled. Its OAuth2 filter can then handle the callback and signout paths under the
   * prefix, and anything else under the prefix gets 404.
   */
  public static void addTechnicalLocationsRoutes(WaapSpec waapSpec, VirtualHost.Builder virtualHostBuilder) {
    for (WaapAuth waapAuth : waapSpec.getAuthentications()) {
      if (!waapAuth.isWithOAuth()) {
        continue;
      }

      Route.Builder routeBuilder =
          Route.newBuilder()
              .setMatch(
                  RouteMatch.newBuilder()
                      .setPrefix(getAuthTechLocationsPrefix(waapAuth))
                      .build()
              )
              .setDirectResponse(DirectResponseAction.newBuilder().setStatus(404).build());

      disableAuthFiltersIfNotConfigured(waapSpec, waapAuth, routeBuilder);

      Route route = routeBuilder.build();
      virtualHostBuilder.addRoutes(route);
    }
  }

  /**
   * Builds the OAuth2 filter; the client and HMAC secrets each come either from an inline value or
   * from a referenced Kubernetes secret.
   */
  private static HttpFilter getOAuth2HttpFilter(WaapToEnvoyContext waapCtx, WaapAuth waapAuth) {

    var waapAuthCredentials = waapAuth.getCredentials();

    OAuth2Credentials.Builder oAuth2CredentialsBuilder = OAuth2Credentials.newBuilder()
        .setClientId(waapAuthCredentials.getClientId());

    // An inline value is stored in the context's static secrets under an SDS name unique per auth
    // and key (e.g. oauth-web-clientSecret for auth web), and the filter refers to it by that
    // name.
    if (waapAuthCredentials.getClientSecret() != null) {
      String envoySecretName = "oauth-" + waapAuth.getName() + "-clientSecret";

      var secretValue = waapAuthCredentials.getClientSecret();
      waapCtx.getStaticSecrets().put(envoySecretName, secretValue);
      oAuth2CredentialsBuilder.setTokenSecret(SdsSecretConfig.newBuilder().setName(envoySecretName).build());
    }
    else {
      // Without an inline value, the secret reference is mounted as a file and read through a
      // path-based SDS config.
      String kubernetesSecretName = waapAuthCredentials.getClientSecretRef();
      String keyWithoutDotYaml = "clientSecret";

      oAuth2CredentialsBuilder.setTokenSecret(
          getOauthDynamicSecretConfig(waapCtx, waapAuth, kubernetesSecretName, keyWithoutDotYaml)
      );
    }

    if (waapAuthCredentials.getHmacSecret() != null) {
      String envoySecretName = "oauth-" + waapAuth.getName() + "-hmacSecret";

      var secretValue = waapAuthCredentials.getHmacSecret();
      waapCtx.getStaticSecrets().put(envoySecretName, secretValue);
      oAuth2CredentialsBuilder.setHmacSecret(SdsSecretConfig.newBuilder().setName(envoySecretName).build());
    }
    else {
      String kubernetesSecretName = waapAuthCredentials.getHmacSecretRef();
      String keyWithoutDotYaml = "hmacSecret";

      oAuth2CredentialsBuilder.setHmacSecret(
          getOauthDynamicSecretConfig(waapCtx, waapAuth, kubernetesSecretName, keyWithoutDotYaml)
      );
    }

    // The token endpoint is called through this auth's cluster with a 5 second timeout.
    OAuth2Config.Builder oAuth2ConfigBuilder =
        OAuth2Config.newBuilder()
            .setTokenEndpoint(
                HttpUri.newBuilder()
                    .setCluster(getAuthClusterName(waapAuth))
                    .setUri(waapAuth.getTokenEndpoint())
                    .setTimeout(Duration.newBuilder().setSeconds(5).build())
                    .build()
            )
            .setAuthorizationEndpoint(waapAuth.getAuthorizationEndpoint())
            .setAuthType(
                toEnvoyAuthType(
                    waapAuth.getTokenEndpointAuthType()
                )
            )
            .setUseRefreshToken(BoolValue.of(waapAuth.isUseRefreshToken()))
            .setRedirectUri("%REQ(x-forwarded-proto)%://%REQ(:authority)%" + getAuthCallbackLocation(waapAuth))
            .setForwardBearerToken(true)
            .setRedirectPathMatcher(
                PathMatcher.newBuilder()
                    .setPath(
                        StringMatcher.newBuilder()
                            .setExact(getAuthCallbackLocation(waapAuth))
                            .build()
                    )
                    .build()
            )
            .setSignoutPath(
                PathMatcher.newBuilder()
                    .setPath(
                        StringMatcher.newBuilder()
                            .setExact(getAuthSignoutLocation(waapAuth))
                            .build()
                    )
                    .build()
            )
            .setCredentials(oAuth2CredentialsBuilder.build());

    // Scopes are added in the spec's order.
    waapAuth.getScopes().forEach(oAuth2ConfigBuilder::addAuthScopes);

    return HttpFilter.newBuilder()
        .setName(getOAuth2FilterName(waapAuth))
        .setTypedConfig(
            Any.pack(
                OAuth2.newBuilder()
                    .setConfig(
                        oAuth2ConfigBuilder.build()
                    )
                    .build()
            )
        ).build();
  }

  /**
   * Only BASIC maps to HTTP basic auth; every other value falls back to credentials in a
   * URL-encoded body.
   */
  private static OAuth2Config.AuthType toEnvoyAuthType(WaapAuth.TokenEndpointAuthType type) {
    if (type == WaapAuth.TokenEndpointAuthType.BASIC) {
      return OAuth2Config.AuthType.BASIC_AUTH;
    }
    return OAuth2Config.AuthType.URL_ENCODED_BODY;
  }

  /**
   * Example for auth web and key clientSecret: mount path
   * /etc/envoy/secrets/oauth/web/clientSecret, file
   * /etc/envoy/secrets/oauth/web/clientSecret/clientSecret.yaml. The mount is registered under its
   * path, so a second call for the same auth and key replaces the earlier one. The SDS name is the
   * Kubernetes secret name.
   */
  private static SdsSecretConfig getOauthDynamicSecretConfig(WaapToEnvoyContext waapCtx, WaapAuth waapAuth, String kubernetesSecretName, String keyWithoutDotYaml) {
    String key = keyWithoutDotYaml + ".yaml";
    String secretMountPath = "/etc/envoy/secrets/oauth/" + waapAuth.getName() + "/" + keyWithoutDotYaml;
    String secretPath = secretMountPath + "/" + key;

    EnvoyConfigData.SecretFileMount secretFileMount =
        EnvoyConfigData.SecretFileMount.builder()
            .mount(secretMountPath)
            .name(kubernetesSecretName)
            .build();

    waapCtx
        .getSecretFileMounts()
        .put(secretMountPath, secretFileMount);

    return SdsSecretConfig.newBuilder()
        .setName(kubernetesSecretName)
        .setSdsConfig(
            ConfigSource.newBuilder().setPathConfigSource(
                PathConfigSource.newBuilder().setPath(secretPath).build()
            ).build()
        ).build();
  }

  /**
   * Builds one JWT filter per auth entry, holding a single provider and a rule that requires that
   * provider for every path under "/".
   */
  private static HttpFilter getJwtHttpFilter(WaapAuth waapAuth) {
    Map<String, JwtProvider> jwtProviderMap = new LinkedHashMap<>();

    JwtProvider.Builder jwtProviderBuilder = JwtProvider.newBuilder();

    // The issuer is set only when the spec gives one; otherwise the proto field keeps its default.
    if (waapAuth.getIssuer() != null) {
      jwtProviderBuilder.setIssuer(waapAuth.getIssuer());
    }

    List<WaapAuthJwtClaimToHeader> jwtClaimToHeaderList = waapAuth.getBackend().getJwtClaimToHeader();
    // A null claim-to-header list adds no header mappings.
    if (jwtClaimToHeaderList != null) {
      jwtClaimToHeaderList
          .forEach(
              waapAuthJwtClaimToHeader ->
                  jwtProviderBuilder
                      .addClaimToHeaders(JwtClaimToHeader.newBuilder()
                          .setHeaderName(waapAuthJwtClaimToHeader.getHeaderName())
                          .setClaimName(waapAuthJwtClaimToHeader.getClaim())
                          .build()
                      )
          );
    }

    // Keys are fetched from the JWKS endpoint through the same auth cluster, with a 5 second
    // timeout. The forward flag decides whether Envoy keeps the verified token in the request sent
    // upstream.
    jwtProviderBuilder
        .addAllAudiences(waapAuth.getAudiences())
        .setRemoteJwks(
            RemoteJwks.newBuilder()
                .setHttpUri(HttpUri.newBuilder()
                    .setUri(waapAuth.getJwksEndpoint())
                    .setCluster(getAuthClusterName(waapAuth))
                    .setTimeout(Duration.newBuilder().setSeconds(5).build())
                    .build()
                ).build()
        )
        .setForward(waapAuth.getBackend().isForwardJwt());

    if (waapAuth.isWithOAuth()) {
      // IdToken is the cookie name Envoy's OAuth2 filter uses for the ID token, so the token can
      // be read from that cookie.
      jwtProviderBuilder.addFromCookies("IdToken");
    }

    String authName = waapAuth.getName();

    jwtProviderMap.put(JWT_PROVIDER_NAME_PREFIX + authName, jwtProviderBuilder.build());

    return HttpFilter.newBuilder()
        .setName(getJwtFilterName(waapAuth))
        .setTypedConfig(
            Any.pack(
                JwtAuthentication.newBuilder()
                    .putAllProviders(jwtProviderMap)
                    .addRules(RequirementRule.newBuilder()
                        .setMatch(RouteMatch.newBuilder().setPrefix("/").build())
                        .setRequires(
                            JwtRequirement.newBuilder().setProviderName(JWT_PROVIDER_NAME_PREFIX + authName).build()
                        ).build()
                    )
                    .build()
            )
        ).build();
  }

  /**
   * Must stay in sync with the cluster built in getClustersForAuthentication, since the token and
   * JWKS URIs look the cluster up by this name.
   */
  private static String getAuthClusterName(WaapAuth waapAuth) {
    return "core.waap.cluster.auth-" + waapAuth.getName();
  }

  /**
   * The trailing slash keeps the prefix of auth web from also matching paths of an auth named
   * webx.
   */
  private static String getAuthTechLocationsPrefix(WaapAuth waapAuth) {
    return "/core-waap/oauth/" + waapAuth.getName() + "/";
  }

  private static String getAuthCallbackLocation(WaapAuth waapAuth) {
    return getAuthTechLocationsPrefix(waapAuth) + "callback";
  }

  private static String getAuthSignoutLocation(WaapAuth waapAuth) {
    return getAuthTechLocationsPrefix(waapAuth) + "signout";
  }

  /**
   * Filter names are unique per auth entry and must match those used when disabling filters on
   * routes.
   */
  private static String getOAuth2FilterName(WaapAuth waapAuth) {
    return "core.waap.listener.filters.http.httpFilter.oauth2.auth-" + waapAuth.getName();
  }

  private static String getJwtFilterName(WaapAuth waapAuth) {
    return "core.waap.listener.filters.http.httpFilter.jwt.auth-" + waapAuth.getName();
  }

  private static String getOpEndpointAddress(WaapAuth waapAuth) {
    return waapAuth.getOpEndpointUri().getHost();
  }

  /**
   * URI.getPort returns -1 when the URI has no port, which is the case that triggers the scheme
   * default.
   */
  private static int getOpEndpointPort(WaapAuth waapAuth) {
    int port = waapAuth.getOpEndpointUri().getPort();

    if (port >= 0) {
      return port;
    }

    return isOpEndpointHttps(waapAuth) ? 443 : 80;
  }

  private static boolean isOpEndpointHttps(WaapAuth waapAuth) {
    // Only the exact, lowercase scheme https selects TLS and port 443; any other scheme is handled
    // as plain HTTP.
    return waapAuth.getOpEndpointUri().getScheme().equals("https");
  }
}
