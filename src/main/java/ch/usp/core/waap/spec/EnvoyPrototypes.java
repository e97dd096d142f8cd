package ch.usp.core.waap.spec;

import com.google.protobuf.Duration;

import io.envoyproxy.envoy.config.cluster.v3.Cluster;
import io.envoyproxy.envoy.config.core.v3.Address;
import io.envoyproxy.envoy.config.core.v3.SocketAddress;

/**
 * Shared starting points for generated Envoy config.
 */
public final class EnvoyPrototypes {

    /**
     * Starting cluster: the endpoint's hostname is resolved by DNS, connections time out after 5s.
     */
    public static final Cluster CLUSTER_PROTOTYPE = Cluster.newBuilder()
            .setConnectTimeout(Duration.newBuilder().setSeconds(5).build())
            .setType(Cluster.DiscoveryType.STRICT_DNS)
            .build();

    private EnvoyPrototypes() {
        // utility
    }

    public static Address newAddressFromSocketAddressAndPort(String socketAddress, int port) {
        return Address.newBuilder()
                .setSocketAddress(SocketAddress.newBuilder().setAddress(socketAddress).setPortValue(port).build())
                .build();
    }

}
