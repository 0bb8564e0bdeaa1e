/*
 * Stand-in for the device side of VpnService.Builder, which Robolectric lacks: addAddress and
 * addRoute only hand the builder on, and establish() returns a TunStandIn.
 */
package com.github.pribevel.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject
    private VpnService.Builder builder;

    /**
     * Argument ignored; Android throws IllegalArgumentException for an invalid address.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            return TunStandIn.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
