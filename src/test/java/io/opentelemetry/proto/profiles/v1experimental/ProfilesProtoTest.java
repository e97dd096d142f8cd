/*
 * Checks that the profiles descriptor loads and declares exactly these four message types, in this
 * order.
 */
package io.opentelemetry.proto.profiles.v1experimental;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;

import org.junit.jupiter.api.Test;

class ProfilesProtoTest {

    @Test
    void descriptorBuildsWithItsFourMessageTypes() {
        // This call runs against an empty registry, and nothing about its result is checked.
        ProfilesProto.registerAllExtensions(ExtensionRegistry.newInstance());
        // List equality depends on order, so a reordered or added message type fails the test.
        assertEquals(
                java.util.List.of("ProfilesData", "ResourceProfiles", "ScopeProfiles", "ProfileContainer"),
                ProfilesProto.getDescriptor().getMessageTypes().stream().map(Descriptors.Descriptor::getName).toList());
    }
}
