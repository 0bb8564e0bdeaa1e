/*
 * Stand-in for VpnService.protect(DatagramSocket), which Robolectric lacks: there is no VPN route
 * here to keep a socket out of, so it only reports success as the device does.
 */
package com.github.pribevel.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    /**
     * Always true here; Android returns false on failure.
     */
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
