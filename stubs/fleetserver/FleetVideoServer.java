/*
 * Stand-in for the fleet video server, the outside host that FleetLive connects to. It listens on port
 * 8899 of this machine, reads a live request, prints what it was asked for, answers four zero bytes, a
 * 4-byte little-endian length and that many bytes of device info, then streams an H.264 Annex B file one
 * access unit per packet ("V", 4-byte little-endian length, 4-byte time, 10 reserved bytes, data), paced,
 * looping while the client stays. It serves one client at a time and takes the next after one leaves.
 *
 * Run: java -cp target/classes fleetserver.FleetVideoServer stubs/sample/bars-320x240.h264
 */
package fleetserver;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FleetVideoServer implements Closeable {

    public static final int PORT = 8899;
    /** version 3, vehicle id 32, channel 2, type 1, playback start 14 and end 14, type 1, speed 1 and 3, reserve 10 */
    private static final int REQUEST_LENGTH = 81;
    /** the client reads 10 bytes of device info */
    private static final int DEVICE_INFO_LENGTH = 10;
    private static final int FRAME_MILLIS = 100;

    private final List<byte[]> accessUnits;
    private final ServerSocket serverSocket;
    private final Thread thread;
    private volatile Socket client;
    private volatile String lastRequest;

    public FleetVideoServer(String clipFile) throws IOException {
        accessUnits = accessUnits(Files.readAllBytes(Paths.get(clipFile)));
        serverSocket = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "fleet-video-server");
        thread.start();
    }

    /** What the last client asked for, as printed. */
    public String lastRequest() {
        return lastRequest;
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                client = socket;
                stream(socket);
            } catch (IOException | InterruptedException e) {
                // the client left or the server was closed
            }
        }
    }

    private void stream(Socket socket) throws IOException, InterruptedException {
        byte[] request = new byte[REQUEST_LENGTH];
        new DataInputStream(socket.getInputStream()).readFully(request);
        String vehicleId = text(request, 3, 32);
        lastRequest = "version " + text(request, 0, 3) + ", vehicle " + vehicleId + ", channel "
                + text(request, 35, 2) + ", type " + text(request, 37, 1);
        System.out.println("request: " + lastRequest);

        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        out.write(ByteBuffer.allocate(8 + DEVICE_INFO_LENGTH).order(ByteOrder.LITTLE_ENDIAN).putInt(0)
                .putInt(DEVICE_INFO_LENGTH)
                .put(Arrays.copyOf(vehicleId.getBytes(StandardCharsets.US_ASCII), DEVICE_INFO_LENGTH))
                .array());
        for (int frame = 0; !serverSocket.isClosed(); frame++) {
            byte[] unit = accessUnits.get(frame % accessUnits.size());
            out.write(ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put((byte) 'V')
                    .putInt(unit.length).putInt(frame * FRAME_MILLIS).array());
            out.write(unit);
            out.flush();
            Thread.sleep(FRAME_MILLIS);
        }
    }

    private static String text(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.US_ASCII).replace("\0", "");
    }

    /** Splits Annex B H.264 where a picture's NAL units end: before a parameter set, SEI or delimiter
     * that follows a slice, and before a slice that starts a new picture (first_mb_in_slice 0). */
    static List<byte[]> accessUnits(byte[] stream) {
        List<byte[]> units = new ArrayList<>();
        int start = 0;
        boolean hasSlice = false;
        for (int p = 0; p + 4 < stream.length; p++) {
            if (stream[p] != 0 || stream[p + 1] != 0 || stream[p + 2] != 1) {
                continue;
            }
            int type = stream[p + 3] & 0x1F;
            boolean slice = type >= 1 && type <= 5;
            if (hasSlice && (!slice || (stream[p + 4] & 0x80) != 0)) {
                int end = p > 0 && stream[p - 1] == 0 ? p - 1 : p;
                units.add(Arrays.copyOfRange(stream, start, end));
                start = end;
                hasSlice = false;
            }
            hasSlice |= slice;
            p += 2;
        }
        units.add(Arrays.copyOfRange(stream, start, stream.length));
        return units;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        Socket socket = client;
        if (socket != null) {
            socket.close();
        }
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: FleetVideoServer CLIP.h264");
            System.exit(2);
        }
        new FleetVideoServer(args[0]);
        System.out.println("listening on port " + PORT);
    }
}
