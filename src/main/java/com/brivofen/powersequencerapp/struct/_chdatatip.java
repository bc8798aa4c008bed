/*
 * Packs an on tip and an off tip into an 8-byte block, on in bytes 0–3 and off in bytes 4–7, each
 * read and written by _cycletip.
 */
package com.brivofen.powersequencerapp.struct;

@SuppressWarnings("unused")
class _chdatatip {
    public final static int Lenchdatatip = 8;
    public _cycletip on = new _cycletip();
    public _cycletip off = new _cycletip();

    public void ByteArrayToChdatatip(byte[] data) {

        byte[] Don = new byte[4];
        System.arraycopy(data, 0, Don, 0, 4);
        on.ByteArrayToCycetip(Don);

        byte[] Doff = new byte[4];
        // The off tip is read from index 4, so the input needs at least 8 bytes.
        System.arraycopy(data, 4, Doff, 0, 4);
        off.ByteArrayToCycetip(Doff);

    }

    public byte[] ChdatatipToByteArray() {
        byte[] re = new byte[Lenchdatatip];

        byte[] Don = on.CycetipToByteArray();
        System.arraycopy(Don, 0, re, 0, Don.length);

        byte[] Doff = off.CycetipToByteArray();
        // Off is placed right after however many bytes on produced, which is 4 for a _cycletip.
        System.arraycopy(Doff, 0, re, Don.length, Doff.length);

        return re;
    }

}
