/*
 * Stand-in for the VPN's TUN device, which Robolectric lacks. Two DatagramChannels on 127.0.0.1,
 * connected to each other, keep packet boundaries as a TUN does (one read = one IP packet): the
 * service reads and writes the device end through this ParcelFileDescriptor, a run or test plays
 * the device's apps on the other end with write() and read().
 */
package com.github.pribevel.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

import sun.nio.ch.SelChImpl;

public class TunStandIn extends ParcelFileDescriptor {
    private static volatile TunStandIn latest;

    private final DatagramChannel device;
    private final DatagramChannel apps;

    private TunStandIn(DatagramChannel device, DatagramChannel apps) {
        super(((SelChImpl) device).getFD());
        this.device = device;
        this.apps = apps;
    }

    static TunStandIn open() throws IOException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel device = DatagramChannel.open().bind(loopback);
        DatagramChannel apps = DatagramChannel.open().bind(loopback);
        device.connect(apps.getLocalAddress());
        apps.connect(device.getLocalAddress());
        latest = new TunStandIn(device, apps);
        return latest;
    }

    /** The TUN that the last establish() handed out. */
    public static TunStandIn latest() {
        return latest;
    }

    /** Sends one IP packet into the TUN, as an app on the device would. */
    public void write(ByteBuffer packet) throws IOException {
        apps.write(packet);
    }

    /** The next IP packet the service wrote to the TUN, or null after timeoutMs. */
    public ByteBuffer read(int timeoutMs) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        apps.socket().setSoTimeout(timeoutMs);
        try {
            apps.socket().receive(packet);
        } catch (java.net.SocketTimeoutException e) {
            return null;
        }
        return ByteBuffer.wrap(Arrays.copyOf(packet.getData(), packet.getLength()));
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        return ((SelChImpl) device).getFD();
    }

    /** Really closes the device end; an empty packet first ends a read blocked on it. */
    @Override
    public void close() throws IOException {
        if (device.isOpen()) {
            // A real TUN never yields a zero-length packet; this one can.
            apps.write(ByteBuffer.allocate(0));
            device.close();
            apps.close();
        }
    }
}
