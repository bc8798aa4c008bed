/*
 * Feeds DataDecoderEx by hand with frames built by MsgData, cut apart and joined together as TCP
 * may deliver them. It then checks the static state the decoder writes: DefData's relay status and
 * settings, and ManageClientConServer's queued message, answer flag and counter. The decoder gets
 * the started activity as its context. The session is a bare ProtocolCodecSession given
 * connection-oriented, fragmenting transport metadata, like a TCP socket.
 */
package com.brivofen.powersequencerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivofen.powersequencerapp.comunicate.DataDecoderEx;
import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;
import com.brivofen.powersequencerapp.struct.DefData;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Arrays;

/** DataDecoderEx on the byte stream as TCP hands it over: split, joined and short frames. */
public class DecoderTest extends AppTestBase {
    private DataDecoderEx decoder;
    private ProtocolCodecSession session;

    @Before
    public void startDecoder() throws Exception {
        host.start();
        decoder = new DataDecoderEx(host.front());
        session = new ProtocolCodecSession();
        session.setTransportMetadata(new DefaultTransportMetadata("nio", "socket", false, true,
                InetSocketAddress.class, SocketSessionConfig.class, Object.class));
    }

    /**
     * WriteData108 fills the header fields, setBuf sets the payload, and getByteArray returns the
     * whole frame as it goes on the wire.
     */
    private static byte[] frame(int product, int type, int data, byte[] payload) {
        MsgData msg = new MsgData();
        msg.WriteData108((byte) 1, (byte) product, (byte) type, (byte) data, (byte) 0, (byte) 0, (byte) 0);
        msg.setBuf(payload);
        return msg.getByteArray();
    }

    /**
     * Every call uses the same decoder and session, so a frame split across calls can only be
     * decoded if the partial bytes are kept between calls.
     */
    private void feed(byte[] bytes) throws Exception {
        decoder.decode(session, IoBuffer.wrap(bytes), session.getDecoderOutput());
    }

    /**
     * Fourteen relay states with channels 2 and 13 on, so a decoded frame shows up as a change
     * from all zeros.
     */
    private static byte[] relays() {
        byte[] relays = new byte[14];
        relays[2] = 1;
        relays[13] = 1;
        return relays;
    }

    @Test
    public void aSplitFrameIsDecodedOnceItIsWhole() throws Exception {
        byte[] frame = frame(96, 0xA2, 2, relays());
        // After bytes 0 to 19 the frame is still incomplete and RelayStatus[2] must still be 0;
        // the third piece completes it.
        feed(Arrays.copyOfRange(frame, 0, 5));
        feed(Arrays.copyOfRange(frame, 5, 20));
        assertEquals(0, DefData.RelayStatus[2]);
        feed(Arrays.copyOfRange(frame, 20, frame.length));
        assertTrue(Arrays.equals(relays(), DefData.RelayStatus));
    }

    @Test
    public void joinedFramesAreAllDecoded() throws Exception {
        // A 9-byte heartbeat whose byte 5 is 225 sets SysData108's voltage, so each of the two
        // frames in one buffer is checked by its own effect.
        byte[] heartbeat = new byte[9];
        heartbeat[5] = (byte) 225;
        byte[] first = frame(96, 0xA2, 2, relays());
        byte[] second = frame(95, 0xA9, 0, heartbeat);
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        feed(both);
        assertEquals(1, DefData.RelayStatus[13]);
        assertEquals(225, DefData.SysData108.getGetvoltage());
    }

    @Test
    public void shortPayloadsAreSkippedButStillCountAsAnAnswer() throws Exception {
        // The flag is cleared and the counter set to 40, so a reset of both proves that the short
        // frames were still taken as answers.
        ManageClientConServer.m_bSendStatus = false;
        ManageClientConServer.nCount = 40;
        feed(frame(96, 0xA9, 0, new byte[] {0, 0, 0, 0, 0, 99}));
        feed(frame(96, 0xA2, 2, new byte[] {1, 1}));
        assertEquals(0, DefData.SysData.getGetvoltage());
        assertEquals(0, DefData.RelayStatus[0]);
        assertTrue(ManageClientConServer.m_bSendStatus);
        assertEquals(0, ManageClientConServer.nCount);
    }

    @Test
    public void theHeartbeatsFlagsQueueTheReadsTheyAskFor() throws Exception {
        // Bytes 0 and 9 of a 12-byte heartbeat choose the read queued in msg, whose bytes 5 and 6
        // are its type and data. Values 1 and 1 give a2 with 2, 1 and 0 give a2 with 6, and byte 0
        // set to 2 in a product-95 heartbeat gives c1.
        byte[] heartbeat = new byte[12];
        heartbeat[0] = 1;
        heartbeat[9] = 1;
        feed(frame(96, 0xA9, 0, heartbeat));
        byte[] pending = ManageClientConServer.msg.getByteArray();
        assertEquals("a2 2", String.format("%02x %d", pending[5], pending[6]));
        heartbeat[9] = 0;
        feed(frame(96, 0xA9, 0, heartbeat));
        pending = ManageClientConServer.msg.getByteArray();
        assertEquals("a2 6", String.format("%02x %d", pending[5], pending[6]));
        heartbeat[0] = 2;
        feed(frame(95, 0xA9, 0, Arrays.copyOf(heartbeat, 9)));
        pending = ManageClientConServer.msg.getByteArray();
        assertEquals("c1", String.format("%02x", pending[5]));
    }

    @Test
    public void relayEchoesToggleOnlyChannelsThatExist() throws Exception {
        MsgData echo = new MsgData();
        // Each AA echo for channel 3 flips RelayStatus[3]. Channel 14 lies past the 14 entries, 0
        // to 13, so RelayStatus[13] stays 0.
        echo.WriteData((byte) 1, (byte) 0xAA, (byte) 2, (byte) 0, (byte) 3, (byte) 0);
        feed(echo.getByteArray());
        assertEquals(1, DefData.RelayStatus[3]);
        feed(echo.getByteArray());
        assertEquals(0, DefData.RelayStatus[3]);
        echo.WriteData((byte) 1, (byte) 0xAA, (byte) 2, (byte) 0, (byte) 14, (byte) 0);
        feed(echo.getByteArray());
        assertEquals(0, DefData.RelayStatus[13]);
    }
}
