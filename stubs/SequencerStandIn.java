/*
 * Stand-in for a power sequencer (S214, S108 or S208) and for the remote relay in front of it,
 * on loopback only, since no machine here has either. Not part of the app.
 *
 *   java stubs/SequencerStandIn.java PRODUCT ADDRESS PORT [NAME] [DEVICE_ID_HEX] [DEVICE_NUMBER]
 *
 * PRODUCT is 96 (S214), 94 (S108) or 95 (S208); ADDRESS a loopback address (127.0.0.x) for its own
 * UDP answers and its TCP port. It answers the app's UDP search on port 6001 (listening on
 * 127.255.255.255, the broadcast address of 127.255.255.x, with address reuse so that several run
 * at once), and on TCP every request the app sends, from its own state: power, relays, modes,
 * device number, voltage and current. A D0 frame with its device id opens a relay session.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SequencerStandIn {
    public static final int UDP_PORT = 6001;

    final int product;
    final boolean s214;
    final InetAddress address;
    final int port;
    final String name;
    final byte[] deviceId;
    final int channels;
    final int modeCount;

    // device state
    public byte deviceNumber;
    public byte power = 1;
    public byte loadedMode = 0;
    public final byte[] relays;
    final byte[][] modes;
    public short voltage = 220;
    // what the next heartbeat flags: 1 re-read the system block, 2 the channels or modes
    int readFlag = 0;
    boolean relayFlag = false;
    Socket relayHolder = null;

    private DatagramSocket udp;
    private ServerSocket server;

    public SequencerStandIn(int product, String address, int port, String name, String deviceIdHex, int deviceNumber)
            throws IOException {
        this.product = product;
        this.s214 = product == 96;
        this.address = InetAddress.getByName(address);
        this.port = port;
        this.name = name;
        this.deviceId = new byte[6];
        for (int i = 0; i < 6; i++) {
            deviceId[i] = (byte) Integer.parseInt(deviceIdHex.substring(2 * i, 2 * i + 2), 16);
        }
        this.deviceNumber = (byte) deviceNumber;
        this.channels = s214 ? 14 : 8;
        this.modeCount = s214 ? 10 : 8;
        this.relays = new byte[channels];
        this.modes = new byte[modeCount + 1][channels];
        for (int m = 1; m <= modeCount; m++) {
            // mode m switches on the first m channels
            for (int c = 0; c < channels && c < m; c++) {
                modes[m][c] = 1;
            }
        }
    }

    /** The name that the app's add-device dialog takes: product code and device id in hex. */
    public String remoteName() {
        StringBuilder sb = new StringBuilder(String.format("%02x", product));
        for (byte b : deviceId) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public void start() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress("127.255.255.255", UDP_PORT));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        thread(this::searchLoop);
        thread(this::acceptLoop);
    }

    public void stop() throws IOException {
        udp.close();
        server.close();
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void searchLoop() {
        try (DatagramSocket answer = new DatagramSocket(new InetSocketAddress(address, 0))) {
            byte[] buf = new byte[256];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] reply = null;
                if (s214 && new String(buf, 0, Math.min(7, p.getLength()), StandardCharsets.US_ASCII).equals("HMAUDIO")) {
                    reply = searchAnswer214();
                } else if (!s214 && p.getLength() >= 14 && buf[0] == 'Z' && buf[5] == (byte) 0xC2) {
                    reply = frame((byte) 0xC2, 0, 0, 0, 0, machineInfo());
                }
                if (reply != null) {
                    answer.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private byte[] searchAnswer214() {
        ByteBuffer b = le(45);
        b.put("HMAUDIO".getBytes(StandardCharsets.US_ASCII));
        b.put(Arrays.copyOf(deviceId, 6)).put(address.getAddress()).put(new byte[] {-1, -1, -1, 0});
        b.put(Arrays.copyOfRange(deviceId, 2, 6)).putShort((short) port);
        b.put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 16));
        b.put((byte) product).put(deviceNumber);
        return b.array();
    }

    private byte[] machineInfo() {
        ByteBuffer b = le(83);
        b.position(20);
        b.put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 8));
        b.position(48);
        b.put(deviceId).put(address.getAddress());
        b.position(71);
        b.put(deviceNumber).putShort((short) port);
        return b.array();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = server.accept();
                thread(() -> session(s));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void session(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[12];
            while (true) {
                in.readFully(head);
                int len = (head[10] & 0xFF) | (head[11] & 0xFF) << 8;
                byte[] rest = new byte[len + 2];
                in.readFully(rest);
                byte[] reply;
                synchronized (this) {
                    reply = answer(socket, head[5], head[6], head[7], head[8], head[9], Arrays.copyOf(rest, len));
                }
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the app closed the session
        } finally {
            synchronized (this) {
                if (relayHolder == s) {
                    relayHolder = null;
                }
            }
        }
    }

    /** The reply to one request, after the state change that it asks for. */
    byte[] answer(Socket client, byte type, byte data, byte user, byte ch, byte id, byte[] payload) {
        switch (type & 0xFF) {
            case 0xD0:
                byte status;
                if (!Arrays.equals(Arrays.copyOf(payload, 6), deviceId)) {
                    status = 0;
                } else if (relayHolder != null && relayHolder != client) {
                    status = 2;
                } else {
                    relayHolder = client;
                    status = 1;
                }
                byte[] d0 = Arrays.copyOf(deviceId, 7);
                d0[6] = status;
                return frame(type, 0, 0, 0, 0, d0);
            case 0xD1:
                if (relayHolder == client) {
                    relayHolder = null;
                }
                return null;
            case 0xA9:
                return heartbeat();
        }
        return s214 ? answer214(type, data, user, ch, id, payload) : answer108(type, user, ch, id, payload);
    }

    private byte[] answer214(byte type, byte data, byte user, byte ch, byte id, byte[] payload) {
        switch (type & 0xFF) {
            case 0xA2:
                return data == 2 ? frame(type, data, 0, 0, 0, relays.clone()) : frame(type, 6, 0, 0, 0, systemBlock());
            case 0xA6:
                if (user > 0 && user <= modeCount) {
                    loadMode(user);
                }
                return frame(type, 0, loadedMode, 0, 0, channels214());
            case 0xA1:
                if (data == 2 && ch >= 0 && ch < channels && payload.length > 0) {
                    relays[ch] = payload[0];
                } else if (data == 6 && id == 0x10 && payload.length > 0) {
                    power = payload[0];
                } else if (data == 6 && id == 0x05 && payload.length > 0) {
                    deviceNumber = payload[0];
                    readFlag = 1;
                }
                return frame((byte) 0xAA, data, user, ch, id, payload);
        }
        return frame(type, data, user, ch, id, new byte[0]);
    }

    private byte[] answer108(byte type, byte user, byte ch, byte id, byte[] payload) {
        switch (type & 0xFF) {
            case 0xC0:
                return frame(type, 0, 0, 0, 0, systemBlock());
            case 0xC1:
                return frame(type, 0, loadedMode, 0, 0, mode108());
            case 0xB0:
                if (id == 1 && user > 0 && user <= modeCount) {
                    loadMode(user);
                    return frame(type, 0, user, 0, 1, mode108());
                }
                if (id == 3 && payload.length > 0) {
                    deviceNumber = payload[0];
                    readFlag = 1;
                }
                break;
            case 0xB1:
                if (payload.length > 0) {
                    power = payload[0];
                    readFlag = 1;
                }
                break;
            case 0xB2:
                if (ch >= 0 && ch < channels && payload.length > 0) {
                    relays[ch] = payload[0];
                    return frame(type, 0, 0, ch, 0, new byte[] {relays[ch]});
                }
                break;
        }
        return frame(type, 0, user, ch, id, new byte[0]);
    }

    private void loadMode(byte mode) {
        loadedMode = mode;
        System.arraycopy(modes[mode], 0, relays, 0, channels);
        relayFlag = true;
    }

    private float current() {
        int on = 0;
        for (byte r : relays) {
            on += r != 0 && power != 0 ? 1 : 0;
        }
        return on * 0.5f;
    }

    private byte[] heartbeat() {
        ByteBuffer b = le(s214 ? 12 : 9);
        b.put((byte) readFlag).putFloat(current()).putShort(voltage).put((byte) 0).put((byte) 0);
        if (s214) {
            b.put((byte) (relayFlag ? 1 : 0)).put(power).put((byte) 0);
            relayFlag = false;
        }
        readFlag = 0;
        return frame((byte) 0xA9, 0, 0, 0, 0, b.array());
    }

    /** The 240-byte system block in the layout of the app's Sys (S214) or Sys108. */
    private byte[] systemBlock() {
        ByteBuffer b = le(240);
        b.put(2, loadedMode).put(5, deviceNumber).put(s214 ? 19 : 27, power);
        b.putShort(s214 ? 12 : 20, voltage).putFloat(s214 ? 28 : 97, current());
        b.position(s214 ? 192 : 12);
        b.put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 8));
        return b.array();
    }

    /** 14 channel records of 72 bytes in the layout of the app's Option. */
    private byte[] channels214() {
        ByteBuffer b = le(channels * 72);
        for (int c = 0; c < channels; c++) {
            b.put(c * 72, relays[c]).putShort(c * 72 + 2, (short) c).putShort(c * 72 + 4, (short) c).put(c * 72 + 6, (byte) 1);
        }
        return b.array();
    }

    /** The 60-byte mode block in the layout of the app's ModeData: channel states first. */
    private byte[] mode108() {
        return Arrays.copyOf(relays, 60);
    }

    byte[] frame(byte type, int data, int user, int ch, int id, byte[] payload) {
        ByteBuffer b = le(14 + payload.length);
        b.put(new byte[] {'Z', 'Z', 'Z', deviceNumber, (byte) product, type, (byte) data, (byte) user, (byte) ch, (byte) id});
        b.putShort((short) payload.length).put(payload);
        byte sum = 0;
        for (int i = 0; i < b.position(); i++) {
            sum ^= b.get(i);
        }
        return b.put(sum).put((byte) 0xAA).array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static void main(String[] args) throws Exception {
        int product = Integer.parseInt(args[0]);
        String address = args[1];
        String name = args.length > 3 ? args[3] : product == 96 ? "S214" : product == 95 ? "S208" : "S108";
        String id = args.length > 4 ? args[4]
                : String.format("108020220C%02X", InetAddress.getByName(address).getAddress()[3] & 0xFF);
        int number = args.length > 5 ? Integer.parseInt(args[5]) : 1;
        SequencerStandIn standIn = new SequencerStandIn(product, address, Integer.parseInt(args[2]), name, id, number);
        standIn.start();
        System.out.println(name + " on " + address + ":" + args[2] + ", remote name " + standIn.remoteName());
        Thread.currentThread().join();
    }
}
