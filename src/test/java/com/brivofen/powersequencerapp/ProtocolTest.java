/*
 * JUnit tests of the byte rules under the screens: DataTypeTransform's little-endian numbers, hex
 * texts and remote-name check, MsgData's frame layout, and how WriteDataEx builds each command's
 * payload from the static DefData state. They also test how Sys, Sys108, Option, ModeData and
 * MachineInfo read the device's blocks. Expected bytes are built with a little-endian ByteBuffer,
 * so offsets and values follow the device layout. writeDataExFillsEachCommandFromTheState replaces
 * DefData's SysData, SysData108 and Mode and writes RelayStatus, and these changes stay visible to
 * later tests in the same JVM.
 */
package com.brivofen.powersequencerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brivofen.powersequencerapp.comunicate.DataTypeTransform;
import com.brivofen.powersequencerapp.struct.DefData;
import com.brivofen.powersequencerapp.struct.MachineInfo;
import com.brivofen.powersequencerapp.struct.ModeData;
import com.brivofen.powersequencerapp.struct.Option;
import com.brivofen.powersequencerapp.struct.Sys;
import com.brivofen.powersequencerapp.struct.Sys108;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The rules under the screens: conversions, names, frames and the device's byte layouts. */
public class ProtocolTest {
    /**
     * Instance conversions such as ShortToByteArray go through MsgData's shared Transform; the
     * float and double ones are static.
     */
    private final DataTypeTransform t = MsgData.Transform;

    /**
     * ByteBuffer.allocate zero-fills the buffer, so fields left unwritten read as 0, as in a
     * device block with only some fields set.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void numbersAreLittleEndian() {
        // 0x1234 goes low byte first, and {-2, -1} is 0xFFFE read back as the signed short -2.
        assertArrayEquals(new byte[] {0x34, 0x12}, t.ShortToByteArray((short) 0x1234));
        assertEquals((short) -2, t.ByteArrayToShort(new byte[] {-2, -1}));
        assertArrayEquals(le(4).putFloat(1.5f).array(), DataTypeTransform.FloatToByteArray(1.5f));
        assertEquals(1.5f, DataTypeTransform.getFloat(le(4).putFloat(1.5f).array()), 0);
        // The offset form reads the four bytes from index 2, where putFloat(2, …) placed -3.25.
        assertEquals(-3.25f, DataTypeTransform.ByteArrayToFloat(le(6).putFloat(2, -3.25f).array(), 2), 0);
        // 1.0 as an IEEE 754 double is 0x3FF0000000000000, so in little-endian order the bytes end
        // in F0 3F.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, (byte) 0xF0, 0x3F}, DataTypeTransform.DoubleToByteArray(1.0));
        assertEquals(220.5, DataTypeTransform.ByteArrayToDouble(DataTypeTransform.DoubleToByteArray(220.5)), 0);
    }

    @Test
    public void hexTextsAndRemoteNames() {
        // Two hex digits per byte: "80" becomes (byte) 0x80, which is -128.
        assertArrayEquals(new byte[] {0x10, (byte) 0x80, 0x20, 0x22, 0x0C, 0x4E}, t.StringToHex("108020220C4E"));
        // With 2 digits, StringToHex16 reads the leading product code: 60 hex is 96 and 5F is 95.
        assertEquals(96, t.StringToHex16("60108020220c02", 2));
        assertEquals(95, t.StringToHex16("5F108020220c02", 2));
        // Whatever StringToHex16 returns for "zz", as a byte it must differ from 94, 95 and 96, so
        // that a bad name picks no product.
        for (int product : new int[] {94, 95, 96}) {
            assertNotEquals(product, (byte) t.StringToHex16("zz108020220c02", 2));
        }
        // A valid name is exactly 14 hex digits, the product byte and a six-byte device id, in
        // either letter case; 13 or 15 digits, or a 'g', fail.
        assertTrue(t.IsVilableName("5f108020220C02"));
        assertFalse(t.IsVilableName("5f108020220c0"));
        assertFalse(t.IsVilableName("5f108020220c021"));
        assertFalse(t.IsVilableName("5f108020220g02"));
        // Reading stops at the first zero byte within the given length, so the 'x' after it is
        // dropped; a length of 2 reads only "S2".
        assertEquals("S214", t.ByteArraytoString(new byte[] {'S', '2', '1', '4', 0, 'x', 0, 0}, 8));
        assertEquals("S2", t.ByteArraytoString(new byte[] {'S', '2', '1', '4'}, 2));
    }

    @Test
    public void framesCarryHeaderLengthPayloadChecksumAndEnd() {
        MsgData msg = new MsgData();
        // The seven arguments land in bytes 3 to 9 after "ZZZ"; bytes 10 and 11 hold the payload
        // length 6 little-endian, then come the 6 payload bytes, the XOR of bytes 0 to 17 at 18
        // and 0xAA at 19: 12 + 6 + 2 = 20.
        msg.WriteData108((byte) 3, (byte) 95, (byte) 0xD0, (byte) 0, (byte) 0, (byte) 0, (byte) 1);
        msg.setBuf(t.StringToHex("108020220C4E"));
        byte[] frame = msg.getByteArray();
        assertEquals(20, frame.length);
        assertArrayEquals(new byte[] {'Z', 'Z', 'Z', 3, 95, (byte) 0xD0, 0, 0, 0, 1, 6, 0, 0x10, (byte) 0x80},
                java.util.Arrays.copyOf(frame, 14));
        byte sum = 0;
        for (int i = 0; i < 18; i++) {
            sum ^= frame[i];
        }
        assertEquals(sum, frame[18]);
        assertEquals((byte) 0xAA, frame[19]);

        // WriteData takes no product argument, yet its frame carries 96 in the product byte.
        msg.WriteData((byte) 1, (byte) 0xA9, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        msg.setBuf(new byte[0]);
        assertEquals(MsgData.MSGFILE_LEN, msg.getByteArray().length);
        assertEquals(96, msg.getByteArray()[4]);
    }

    /**
     * Builds the frame with WriteDataEx and returns only the payload, without the 12 header bytes
     * and the checksum and end bytes.
     */
    private byte[] sent(MsgData msg) {
        msg.WriteDataEx();
        assertEquals(1, msg.getSendStatus());
        byte[] frame = msg.getByteArray();
        return java.util.Arrays.copyOfRange(frame, 12, frame.length - 2);
    }

    @Test
    public void writeDataExFillsEachCommandFromTheState() {
        DefData.SysData = new Sys();
        DefData.SysData108 = new Sys108();
        DefData.Mode = new ModeData();
        MsgData msg = new MsgData();

        // Data 2 with ch 3 sends the inverse of RelayStatus[3]: 0 gives 1 and 1 gives 0.
        DefData.RelayStatus[3] = 0;
        msg.WriteData((byte) 1, (byte) 0xA1, (byte) 2, (byte) 0, (byte) 3, (byte) 0);
        assertArrayEquals(new byte[] {1}, sent(msg));
        DefData.RelayStatus[3] = 1;
        assertArrayEquals(new byte[] {0}, sent(msg));

        // Id 0x10 sends the inverse of SysData's on/off status (0 in a fresh Sys, so 1 here); id
        // 0x05 sends SysData's device id, 9.
        msg.WriteData((byte) 1, (byte) 0xA1, (byte) 6, (byte) 0, (byte) 0, (byte) 0x10);
        assertArrayEquals(new byte[] {1}, sent(msg));
        DefData.SysData.setDeviceid((byte) 9);
        msg.WriteData((byte) 9, (byte) 0xA1, (byte) 6, (byte) 0, (byte) 0, (byte) 0x05);
        assertArrayEquals(new byte[] {9}, sent(msg));

        // For the S108/S208 commands: B1 sends the inverse of SysData108's on/off status, B2 the
        // inverse of Mode's state for channel ch (5), and B0 with id 3 sends SysData108's device
        // id.
        DefData.SysData108.setOnoffstatue((byte) 1);
        msg.WriteData108((byte) 1, (byte) 95, (byte) 0xB1, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        assertArrayEquals(new byte[] {0}, sent(msg));
        DefData.Mode.setChannelStatue(5, (byte) 1);
        msg.WriteData108((byte) 1, (byte) 95, (byte) 0xB2, (byte) 0, (byte) 0, (byte) 5, (byte) 0);
        assertArrayEquals(new byte[] {0}, sent(msg));
        DefData.SysData108.setDeviceid((byte) 7);
        msg.WriteData108((byte) 1, (byte) 94, (byte) 0xB0, (byte) 0, (byte) 0, (byte) 0, (byte) 3);
        assertArrayEquals(new byte[] {7}, sent(msg));
        // a read request keeps the payload that the last command left
        msg.WriteData108((byte) 7, (byte) 94, (byte) 0xC0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        assertArrayEquals(new byte[] {7}, sent(msg));
    }

    @Test
    public void theS214BlocksAsTheDeviceSendsThem() {
        // The S214 block: language at 1, load id at 2, device id at 5, voltage as a short at 12,
        // calibration at 18 (read signed, hence -3), on/off at 19, total current as a float at 28
        // and the name from 192.
        ByteBuffer sys = le(240);
        sys.put(1, (byte) 1).put(2, (byte) 4).put(5, (byte) 12).putShort(12, (short) 230).put(18, (byte) -3).put(19, (byte) 1);
        sys.putFloat(28, 2.5f).position(192);
        sys.put("S214".getBytes());
        Sys s = new Sys();
        s.Byte2Sys(sys.array());
        assertEquals("1 4 12 230 -3 1 2.5 S214", s.getLanguage() + " " + s.getLoadid() + " " + s.getDeviceid() + " "
                + s.getGetvoltage() + " " + s.getVoltagecal() + " " + s.getOnoffstatue() + " " + s.getTotalCurrent() + " "
                + t.ByteArraytoString(s.getDevName(), 8));

        // A channel record is 72 bytes, and Option's status is its byte 0.
        byte[] record = new byte[72];
        record[0] = 1;
        Option option = new Option();
        option.ByteArrayToOption(record);
        assertEquals(1, option.getStatus());
    }

    @Test
    public void theS108BlocksAsTheDeviceSendsThem() {
        ByteBuffer sys = le(240);
        // The S108 block holds the same fields at other offsets: voltage at 20, adjust voltage at
        // 26, on/off at 27, current as an unaligned float at 97 and the name from 12.
        sys.put(1, (byte) 0).put(2, (byte) 3).put(5, (byte) 2).putShort(20, (short) 118).put(26, (byte) 2).put(27, (byte) 1);
        sys.putFloat(97, 0.5f).position(12);
        sys.put("S208".getBytes());
        Sys108 s = new Sys108();
        s.ByteToSys108(sys.array());
        assertEquals("0 3 2 118 2 1 0.5 S208", s.getLanguage() + " " + s.getLoadid() + " " + s.getDeviceid() + " "
                + s.getGetvoltage() + " " + s.getAdjustvoltage() + " " + s.getOnoffstatue() + " " + s.getTotalCurrent() + " "
                + t.ByteArraytoString(s.getDevName(), 8));

        // One state byte per channel from offset 0; converting back must give the same 60 bytes.
        byte[] mode = new byte[60];
        mode[1] = 1;
        mode[7] = 1;
        ModeData m = new ModeData();
        m.ByteArrayToModeData(mode);
        assertEquals("0 1 0 1", m.getChannelStatue(0) + " " + m.getChannelStatue(1) + " " + m.getChannelStatue(6) + " " + m.getChannelStatue(7));
        assertArrayEquals(mode, m.ModeDataToByteArry());

        // The 83-byte MachineInfo block holds the name from 20 and the port as a short at 72.
        ByteBuffer info = le(83);
        info.putShort(72, (short) 5500).position(20);
        info.put("S108".getBytes());
        MachineInfo machine = new MachineInfo();
        machine.ByteArryToMachineInfo(info.array());
        assertEquals("S108", t.ByteArraytoString(machine.getDevName(), 8));
        assertEquals(5500, machine.getNetPort());
    }
}
