/*
 * Packs a pair of FunTime values, an on time and an off time, into 8 bytes with 4 bytes for each.
 * Sys stores seven of these at consecutive offsets.
 */
package com.brivofen.powersequencerapp.struct;

class _GroupTime{
    public static final int LenGroupTime = 8;//字节个数
    //分时集合
    private FunTime OnTime=new FunTime();
    private FunTime OffTime=new FunTime();  
    //字节数组转分时集合
    public void ByteArrayToGroupTime(byte[] data) {
        byte[] tempbytes=new byte[4];
        System.arraycopy(data, 0, tempbytes, 0, 4);
        this.OnTime.ByteArrayToFunTime(tempbytes);
        tempbytes=new byte[4];
        System.arraycopy(data, 4, tempbytes, 0, 4);
        this.OffTime.ByteArrayToFunTime(tempbytes);
    }
    //分时集合转字节数组
    public byte[] GroupTimeToByteArray()
    {
        // The output size is fixed at 8 bytes. If FunTime returned more than 4 bytes, the second
        // copy would run past the end of the array.
        byte[] data=new byte[LenGroupTime];
        byte[] temp=this.OnTime.FunTimeToByteArray();
        int offset=0;
        System.arraycopy(temp,0, data, offset, temp.length);
        offset+=temp.length;
        temp=this.OffTime.FunTimeToByteArray();
        System.arraycopy(temp,0, data, offset, temp.length);
        offset+=temp.length;
        return data;
    }
}
