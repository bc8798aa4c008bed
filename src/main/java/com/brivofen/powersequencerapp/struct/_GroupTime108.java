/*
 * Reads and writes a fixed 10-byte on/off schedule record: byte 0 is the on switch, byte 1 the off
 * switch, bytes 2–5 the on time and bytes 6–9 the off time, each time handled by its own
 * FunTime108. Parsing and serializing use the same offsets, so a record written here reads back
 * into the same field values.
 */
package com.brivofen.powersequencerapp.struct;

@SuppressWarnings("unused")
class _GroupTime108 {
    public final static int LenGroupTime = 10;
    private byte OnSwitch = 0;
    private byte OffSwitch = 0;
    private FunTime108 OnTime = new FunTime108();

    private FunTime108 OffTime = new FunTime108();

    public _GroupTime108() {

    }



    public void ByteArrayToGroupTime108(byte[] data) {

        // The data must hold at least 10 bytes or the copies throw; any bytes past index 9 are
        // ignored.
        OnSwitch = data[0];
        OffSwitch = data[1];

        byte[] bOnTime = new byte[4];
        System.arraycopy(data, 2, bOnTime, 0, 4);
        OnTime.ByteArrayToFunTime(bOnTime);

        byte[] bOffTime = new byte[4];
        // The off time starts at 2 + 4 = 6, directly after the on time's four bytes.
        System.arraycopy(data, 2 + 4, bOffTime, 0, 4);
        OffTime.ByteArrayToFunTime(bOffTime);

    }

    public byte[] GroupTime108ToByteArray() {
        byte[] re = new byte[LenGroupTime];
        re[0] = OnSwitch;
        re[1] = OffSwitch;

        byte[] bOnTime = OnTime.FunTimeToByteArray();
        System.arraycopy(bOnTime, 0, re, 2, bOnTime.length);

        // Offsets come from the returned array lengths, so both times must total at most 8 bytes
        // to fit in the 10-byte buffer.
        int offset = 2 + bOnTime.length;
        byte[] bOffTime = OffTime.FunTimeToByteArray();
        System.arraycopy(bOffTime, 0, re, offset, bOffTime.length);

        offset += bOffTime.length;

        return re;
    }
}
