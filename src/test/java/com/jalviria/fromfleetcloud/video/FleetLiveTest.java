/*
 * Drives FleetLive end to end over loopback TCP on FleetVideoServer.PORT, either against
 * FleetVideoServer playing the colour-bar clip or against a hand-written server that sends the
 * same clip one NAL unit per packet in byte-sized pieces. Starts that may hang go through
 * startStoppedAfter, whose timer calls stop from another thread, so a start that would wait
 * forever returns null instead. Pictures are checked by sampling the middle of each colour bar on
 * one row against BARS, within a tolerance. Every test that binds the port closes it in tearDown
 * or a try block, so the next test can listen there.
 */
package com.jalviria.fromfleetcloud.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fleetserver.FleetVideoServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;

import org.jcodec.codecs.h264.H264Utils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs FleetLive as a caller does, against the stand-in fleet video server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FleetLiveTest {

    /**
     * The clip is read from this path, relative to the working directory, both by FleetVideoServer
     * and by serveNalUnitsInPieces.
     */
    static final String CLIP = "stubs/sample/bars-320x240.h264";
    /** the clip's top row of colour bars, left to right, at 75%: grey, yellow, cyan, green, magenta, red, blue */
    private static final int[][] BARS = { { 191, 191, 191 }, { 191, 191, 0 }, { 0, 191, 191 }, { 0, 191, 0 },
            { 191, 0, 191 }, { 191, 0, 0 }, { 0, 0, 191 } };

    private FleetVideoServer server;
    private FleetLive live;

    /**
     * Either field may be null, since some tests create neither a server nor a kept FleetLive;
     * closing the server frees the port for the next test.
     */
    @After
    public void tearDown() throws Exception {
        if (live != null) {
            live.stop();
        }
        if (server != null) {
            server.close();
        }
    }

    /** Starts, or gives up with stop() from another thread after the given time. */
    private static int[] startStoppedAfter(FleetLive live, long millis) {
        // A daemon timer never keeps the JVM alive; cancelling it in finally keeps a start that
        // returned in time from being stopped later, while the test still reads pictures.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                live.stop();
            }
        }, millis);
        try {
            return live.start();
        } finally {
            timer.cancel();
        }
    }

    /** Serves the clip once, one NAL unit a packet, writing the answer and each packet header a byte at a time. */
    private static ServerSocket serveNalUnitsInPieces() throws Exception {
        // Binds the same port as FleetVideoServer on loopback with a backlog of 1, so it cannot
        // run while a FleetVideoServer is open.
        ServerSocket listener = new ServerSocket(FleetVideoServer.PORT, 1, InetAddress.getLoopbackAddress());
        ByteBuffer clip = ByteBuffer.wrap(Files.readAllBytes(Paths.get(CLIP)));
        new Thread(() -> {
            try (Socket client = listener.accept()) {
                client.setTcpNoDelay(true);
                // The 81-byte live request is read and dropped.
                client.getInputStream().readNBytes(81);
                OutputStream out = client.getOutputStream();
                // Four zero bytes, a little-endian length of 10, then 10 bytes of device info: 4 +
                // 4 + 10 = 18 bytes.
                writeByteByByte(out, new byte[] { 0, 0, 0, 0, 10, 0, 0, 0, 'T', 'R', 'U', 'C', 'K', 0, 0, 0, 0, 0 });
                // Each NAL unit comes without its start code, which the header below supplies, so
                // SPS and PPS each get a packet of their own.
                for (ByteBuffer nal; (nal = H264Utils.nextNALUnit(clip)) != null;) {
                    // A 23-byte header: 'V', a payload length that counts the 4-byte start code,
                    // time 0 and 10 reserved bytes, then 0x01000000 written little-endian, which
                    // gives the bytes 00 00 00 01. That is the start code itself, so each payload
                    // is split between this header and the write below.
                    writeByteByByte(out, ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN).put((byte) 'V')
                            .putInt(4 + nal.remaining()).putInt(0).put(new byte[10]).putInt(0x01000000).array());
                    out.write(nal.array(), nal.arrayOffset() + nal.position(), nal.remaining());
                }
            } catch (Exception e) {
                // the client left
            }
        }).start();
        return listener;
    }

    /**
     * With Nagle off, each byte is flushed and followed by a 1 ms pause, so the client's reads
     * tend to see fields split across several segments.
     */
    private static void writeByteByByte(OutputStream out, byte[] bytes) throws Exception {
        for (byte b : bytes) {
            out.write(b);
            out.flush();
            Thread.sleep(1);
        }
    }

    @Test
    public void startSendsTheLiveRequestAndReturnsTheStreamSize() throws Exception {
        server = new FleetVideoServer(CLIP);
        live = new FleetLive("TRUCK-07", 3, "127.0.0.1", "user", "secret", "L");

        // start gives {width, height} once the stream's SPS arrives; the 10 s timer only ends a
        // start that hangs.
        assertArrayEquals(new int[] { 320, 240 }, startStoppedAfter(live, 10000));
        // The server strips NUL padding, and the channel comes out as two digits, so 3 becomes
        // "03".
        assertEquals("version 001, vehicle TRUCK-07, channel 03, type L", server.lastRequest());
    }

    @Test
    public void picturesAreTheDecodedColourBars() throws Exception {
        server = new FleetVideoServer(CLIP);
        live = new FleetLive("TRUCK-07", 1, "127.0.0.1", "user", "secret", "L");
        assertArrayEquals(new int[] { 320, 240 }, startStoppedAfter(live, 10000));

        for (int picture = 0; picture < 2; picture++) {
            assertColourBars(live.getVideoImage());
        }
    }

    private static void assertColourBars(int[] pixels) {
        assertEquals(320 * 240, pixels.length);
        for (int pixel : pixels) {
            // Every pixel must be fully opaque.
            assertEquals(0xFF, pixel >>> 24);
        }
        for (int bar = 0; bar < BARS.length; bar++) {
            // Row 40 is sampled at the centre of each of the seven bars, at column 320 * (2 * bar
            // + 1) / 14: bar 0 at 22, bar 3 at 160, bar 6 at 297. Each channel may differ from
            // BARS by at most 8.
            int pixel = pixels[40 * 320 + 320 * (2 * bar + 1) / 14];
            int[] rgb = { (pixel >> 16) & 0xFF, (pixel >> 8) & 0xFF, pixel & 0xFF };
            for (int c = 0; c < 3; c++) {
                assertTrue("bar " + bar + " channel " + c + " is " + rgb[c], Math.abs(rgb[c] - BARS[bar][c]) <= 8);
            }
        }
    }

    @Test
    public void stopEndsTheStreamAndGetVideoImageNoLongerWaits() throws Exception {
        // A FleetLive that was never started has no picture and gives null rather than waiting.
        assertNull(new FleetLive("TRUCK-07", 1, "127.0.0.1", "user", "secret", "L").getVideoImage());
        server = new FleetVideoServer(CLIP);
        live = new FleetLive("TRUCK-07", 1, "127.0.0.1", "user", "secret", "L");
        startStoppedAfter(live, 10000);
        int[] last = live.getVideoImage();

        live.stop();
        long begin = System.nanoTime();
        // After stop, getVideoImage returns the very same array within 50 ms, rather than waiting
        // for a new picture.
        assertSame(last, live.getVideoImage());
        assertTrue(System.nanoTime() - begin < 50_000_000L);

        // the server takes one client at a time: a second one is served only once the first has left
        FleetLive next = new FleetLive("TRUCK-08", 1, "127.0.0.1", "user", "secret", "L");
        assertArrayEquals(new int[] { 320, 240 }, startStoppedAfter(next, 10000));
        assertEquals("version 001, vehicle TRUCK-08, channel 01, type L", server.lastRequest());
        next.stop();

        // a second start on the same object waits for its own stream, which is gone
        server.close();
        // Only the 300 ms timer ends this start; null means no size ever came.
        assertNull(startStoppedAfter(next, 300));
    }

    @Test
    public void fieldsInPiecesAndParameterSetsInTheirOwnPacketsStillGivePictures() throws Exception {
        // Closing the listener at the end of the try frees the port for later tests.
        try (ServerSocket listener = serveNalUnitsInPieces()) {
            live = new FleetLive("TRUCK-07", 1, "127.0.0.1", "user", "secret", "L");
            assertArrayEquals(new int[] { 320, 240 }, startStoppedAfter(live, 10000));

            for (int picture = 0; picture < 2; picture++) {
                assertColourBars(live.getVideoImage());
            }
        }
    }

    @Test
    public void startGivesNullAtOnceWithoutVehicleIdOrServer() {
        long begin = System.nanoTime();
        // An empty or null vehicle id, or an empty server address, gives null in well under a
        // second.
        assertNull(new FleetLive("", 1, "127.0.0.1", "user", "secret", "L").start());
        assertNull(new FleetLive(null, 1, "127.0.0.1", "user", "secret", "L").start());
        assertNull(new FleetLive("TRUCK-07", 1, "", "user", "secret", "L").start());
        assertTrue(System.nanoTime() - begin < 1_000_000_000L);
    }

    @Test
    public void startGivesNullWhenNoServerListensOrStopEndsTheWait() throws Exception {
        live = new FleetLive("TRUCK-07", 1, "127.0.0.1", "user", "secret", "L");
        long begin = System.nanoTime();
        // Nothing listens, so the connection is refused and start returns null long before the 10
        // s timer would stop it.
        assertNull(startStoppedAfter(live, 10000));
        assertTrue(System.nanoTime() - begin < 2_000_000_000L);

        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(FleetVideoServer.PORT, 1, InetAddress.getLoopbackAddress())) {
            begin = System.nanoTime();
            assertNull(startStoppedAfter(live, 300));
            assertTrue(System.nanoTime() - begin < 5_000_000_000L);
        }
    }
}
