/*
 * Holds a clock reading as an 8-byte block: a two-byte year converted by MsgData.Transform, then
 * one byte each for month, date, hour, minute, second and week.
 */
package com.brivofen.powersequencerapp.struct;

import com.brivofen.powersequencerapp.MsgData;

@SuppressWarnings("unused")
class _rtc {
    public final static int LenRtc = 8;
    public short year = 0;
    public byte month = 0;
    public byte date = 0;
    public byte hour = 0;
    public byte minute = 0;
    public byte second = 0;
    public byte week = 0;

    public void ByteArrayTortc(byte[] data) {

        byte[] bdata = new byte[2];
        System.arraycopy(data, 0, bdata, 0, 2);
        // Byte order of the year is whatever MsgData.Transform uses; the writer calls the matching
        // conversion so values round-trip.
        year = MsgData.Transform.ByteArrayToShort(bdata);
        month = data[2];
        date = data[3];
        hour = data[4];
        minute = data[5];
        second = data[6];
        week = data[7];
    }

    public byte[] rtcToByteArray() {
        byte[] re = new byte[LenRtc];

        byte[] byear = MsgData.Transform.ShortToByteArray(year);
        System.arraycopy(byear, 0, re, 0, byear.length);
        // Starting after the year bytes with a post-increment puts month at index 2 and week at
        // index 7 when the year takes two bytes.
        int offset = byear.length;

        re[offset++] = month;
        re[offset++] = date;
        re[offset++] = hour;
        re[offset++] = minute;
        re[offset++] = second;
        re[offset++] = week;
        return re;
    }

}
