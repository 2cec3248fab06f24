/*
 * Stand-in for the TrueTime library (not served): a small SNTP client (RFC 4330) with the builder
 * members that the SDK calls. initialize() asks the NTP host once and keeps the clock's offset;
 * now() is the device time corrected by it. Where no NTP server can be reached, initialize() throws.
 */
package com.instacart.library.truetime;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;

public class TrueTime {

    private static final TrueTime INSTANCE = new TrueTime();
    private static final int NTP_PORT = 123;
    private static final long NTP_EPOCH_OFFSET_MILLIS = 2_208_988_800_000L; // 1900 to 1970

    private static volatile Long offsetMillis;

    private String ntpHost = "pool.ntp.org";
    private int connectionTimeoutMillis = 30_000;
    private int serverResponseDelayMaxMillis = 750;
    private float rootDelayMaxMillis = 100f;

    public static TrueTime build() {
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return offsetMillis != null;
    }

    public static Date now() {
        if (offsetMillis == null) {
            throw new IllegalStateException("TrueTime was not initialized successfully yet");
        }
        // Adds the offset to the wall clock, so changing the device clock after initialize() moves
        // now(); the library counts from SystemClock.elapsedRealtime() taken at the answer, which
        // such a change does not move.
        return new Date(System.currentTimeMillis() + offsetMillis);
    }

    public synchronized TrueTime withNtpHost(String host) {
        ntpHost = host;
        return this;
    }

    /**
     * The flag is ignored here; the library's builder uses it to turn its own logging on or off.
     */
    public synchronized TrueTime withLoggingEnabled(boolean enabled) {
        return this;
    }

    public synchronized TrueTime withConnectionTimeout(int timeoutMillis) {
        connectionTimeoutMillis = timeoutMillis;
        return this;
    }

    public synchronized TrueTime withServerResponseDelayMax(int delayMillis) {
        serverResponseDelayMaxMillis = delayMillis;
        return this;
    }

    public synchronized TrueTime withRootDelayMax(float delayMillis) {
        rootDelayMaxMillis = delayMillis;
        return this;
    }

    public synchronized void initialize() throws IOException {
        InetAddress address = InetAddress.getByName(ntpHost);
        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // no leap indicator, version 3, client mode
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(connectionTimeoutMillis);
            long t1 = System.currentTimeMillis();
            ByteBuffer.wrap(buffer).putLong(40, toNtp(t1));
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            long t4 = System.currentTimeMillis();

            ByteBuffer data = ByteBuffer.wrap(response.getData());
            float rootDelayMillis = data.getInt(4) / 65.536f; // seconds in 16.16 fixed point
            long t2 = fromNtp(data.getLong(32));
            long t3 = fromNtp(data.getLong(40));
            long responseDelay = (t4 - t1) - (t3 - t2);
            if ((data.get(0) & 0x7) != 4 || t3 == 0) {
                throw new IOException("Invalid NTP response from " + ntpHost);
            }
            if (rootDelayMillis > rootDelayMaxMillis || responseDelay > serverResponseDelayMaxMillis) {
                throw new IOException("NTP response from " + ntpHost + " came too late");
            }
            offsetMillis = ((t2 - t1) + (t3 - t4)) / 2;
        }
    }

    private static long toNtp(long millis) {
        long ntpMillis = millis + NTP_EPOCH_OFFSET_MILLIS;
        long seconds = ntpMillis / 1000;
        long fraction = (ntpMillis % 1000) * 0x100000000L / 1000;
        return (seconds << 32) | fraction;
    }

    private static long fromNtp(long timestamp) {
        long seconds = timestamp >>> 32;
        long fraction = timestamp & 0xFFFFFFFFL;
        return seconds * 1000 + fraction * 1000 / 0x100000000L - NTP_EPOCH_OFFSET_MILLIS;
    }
}
