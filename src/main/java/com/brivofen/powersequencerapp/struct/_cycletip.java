/*
 * Maps a 4-byte time tip in the order weekday, hour, minute, second to and from fields, with no
 * range checks on any value.
 */
package com.brivofen.powersequencerapp.struct;

@SuppressWarnings("unused")
class _cycletip {
    public final static int Lencycletip = 4;
    public byte weekday = 0;
    public byte hour = 0;
    public byte minute = 0;
    public byte second = 0;

    public void ByteArrayToCycetip(byte[] data) {

        // Needs at least 4 bytes; extra bytes are ignored.
        weekday = data[0];
        hour = data[1];
        minute = data[2];
        second = data[3];

    }

    public byte[] CycetipToByteArray() {
        byte[] re = new byte[Lencycletip];
        re[0] = weekday;
        re[1] = hour;
        re[2] = minute;
        re[3] = second;

        return re;
    }

}
