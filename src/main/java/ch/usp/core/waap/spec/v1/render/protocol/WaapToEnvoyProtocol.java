/*
 * Sets an upstream cluster's TLS transport socket and its HTTP protocol options from the backend
 * protocol selection h1, h2 or auto. The two methods change the same cluster builder
 * independently; the auto case relies on TLS offering both ALPN protocols, so that the connection
 * can settle on HTTP/2 or HTTP/1.1. Certificate checking is optional: with it, Envoy verifies the
 * server against the pod's CA bundle and requires the host as subject alternative name.
 */
package ch.usp.core.waap.spec.v1.render.protocol;

import ch.usp.core.waap.spec.v1.spec.route.WaapRouteBackendProtocol;

import com.google.protobuf.Any;

import inet.ipaddr.IPAddressString;

import io.envoyproxy.envoy.config.cluster.v3.Cluster;
import io.envoyproxy.envoy.config.core.v3.DataSource;
import io.envoyproxy.envoy.config.core.v3.Http1ProtocolOptions;
import io.envoyproxy.envoy.config.core.v3.Http2ProtocolOptions;
import io.envoyproxy.envoy.config.core.v3.TransportSocket;
import io.envoyproxy.envoy.extensions.transport_sockets.tls.v3.CertificateValidationContext;
import io.envoyproxy.envoy.extensions.transport_sockets.tls.v3.CommonTlsContext;
import io.envoyproxy.envoy.extensions.transport_sockets.tls.v3.SubjectAltNameMatcher;
import io.envoyproxy.envoy.extensions.transport_sockets.tls.v3.UpstreamTlsContext;
import io.envoyproxy.envoy.extensions.upstreams.http.v3.HttpProtocolOptions;
import io.envoyproxy.envoy.type.matcher.v3.StringMatcher;

/**
 * Upstream TLS and HTTP protocol settings of a cluster.
 */
public final class WaapToEnvoyProtocol {

    /**
     * Where the CA certificates of the pod are mounted (see WaapOperation.caCertificates).
     */
    private static final String CA_CERTIFICATES_FILE = "/etc/ssl/certs/ca-certificates.crt";
    /**
     * Envoy finds a cluster's HttpProtocolOptions under this key in
     * typed_extension_protocol_options.
     */
    private static final String HTTP_PROTOCOL_OPTIONS_NAME = "envoy.extensions.upstreams.http.v3.HttpProtocolOptions";

    private WaapToEnvoyProtocol() {
        // utility
    }

    /**
     * TLS with SNI = host and ALPN by protocol selection; with checkCertificates, the server
     * certificate must be trusted by the pod's CA certificates and name the host as SAN.
     */
    public static void addClusterTlsSettings(Cluster.Builder clusterBuilder, String clusterName, String host,
                                             boolean checkCertificates, WaapRouteBackendProtocol.Selection selection) {
        // ALPN offers: h1 gives http/1.1, h2 gives h2, and auto gives both with h2 listed first,
        // so HTTP/2 is preferred when the server supports it.
        CommonTlsContext.Builder commonTlsContextBuilder = CommonTlsContext.newBuilder();
        switch (selection) {
            case h1 -> commonTlsContextBuilder.addAlpnProtocols("http/1.1");
            case h2 -> commonTlsContextBuilder.addAlpnProtocols("h2");
            case auto -> commonTlsContextBuilder.addAlpnProtocols("h2").addAlpnProtocols("http/1.1");
        }
        // Without a validation context Envoy does not verify the server certificate, so unchecked
        // backends accept any certificate.
        if (checkCertificates) {
            SubjectAltNameMatcher.SanType sanType = new IPAddressString(host).isIPAddress()
                    ? SubjectAltNameMatcher.SanType.IP_ADDRESS
                    : SubjectAltNameMatcher.SanType.DNS;
            commonTlsContextBuilder.setValidationContext(CertificateValidationContext.newBuilder()
                    .setTrustedCa(DataSource.newBuilder().setFilename(CA_CERTIFICATES_FILE).build())
                    .addMatchTypedSubjectAltNames(SubjectAltNameMatcher.newBuilder()
                            .setSanType(sanType)
                            .setMatcher(StringMatcher.newBuilder().setExact(host).build())
                            .build())
                    .build());
        }
        // SNI is always the configured host, whether or not certificates are checked.
        UpstreamTlsContext upstreamTlsContext = UpstreamTlsContext.newBuilder()
                .setSni(host)
                .setCommonTlsContext(commonTlsContextBuilder.build())
                .build();
        // setTransportSocket replaces any transport socket already on the builder.
        clusterBuilder.setTransportSocket(TransportSocket.newBuilder()
                .setName("envoy.transport_sockets.tls")
                .setTypedConfig(Any.pack(upstreamTlsContext))
                .build());
    }

    /**
     * HTTP/1.1 for h1, HTTP/2 for h2, and for auto whichever ALPN negotiates.
     */
    public static void addClusterProtocolSettings(Cluster.Builder clusterBuilder,
                                                  WaapRouteBackendProtocol.Selection selection) {
        HttpProtocolOptions.Builder optionsBuilder = HttpProtocolOptions.newBuilder();
        // h1 and h2 fix the upstream protocol; auto lets Envoy use whichever protocol ALPN
        // negotiates on each connection.
        switch (selection) {
            case h1 -> optionsBuilder.setExplicitHttpConfig(HttpProtocolOptions.ExplicitHttpConfig.newBuilder()
                    .setHttpProtocolOptions(Http1ProtocolOptions.getDefaultInstance()));
            case h2 -> optionsBuilder.setExplicitHttpConfig(HttpProtocolOptions.ExplicitHttpConfig.newBuilder()
                    .setHttp2ProtocolOptions(Http2ProtocolOptions.getDefaultInstance()));
            case auto -> optionsBuilder.setAutoConfig(HttpProtocolOptions.AutoHttpConfig.newBuilder()
                    .setHttpProtocolOptions(Http1ProtocolOptions.getDefaultInstance())
                    .setHttp2ProtocolOptions(Http2ProtocolOptions.getDefaultInstance()));
        }
        // A second call replaces the options stored under the same key.
        clusterBuilder.putTypedExtensionProtocolOptions(HTTP_PROTOCOL_OPTIONS_NAME, Any.pack(optionsBuilder.build()));
    }

}
