/*
 * Holds the settings of a different device layout and converts them to and from a byte block.
 * Compared with Sys, this layout places the device name right after the first twelve flag bytes
 * and has no IP, password or _rtc fields. ByteToSys108 reads fixed offsets up to the timer switch
 * at byte 101. Sys108ToByte writes the same fields in that order into a 256-byte buffer and then
 * appends the seven _GroupTime108 entries from byte 102 onward. The constructor allocates those
 * entries, which Sys108ToByte depends on.
 */
package com.brivofen.powersequencerapp.struct;

import com.brivofen.powersequencerapp.MsgData;
import com.brivofen.powersequencerapp.comunicate.DataTypeTransform;

public class Sys108 {
    public static final int LenSys=240;
    private byte[] DevName=new byte[8];
    private double[] Current=new double[8];
    /**
     * Seven group-time entries. Only Sys108ToByte touches them, so parsing leaves them as the
     * constructor or earlier code set them.
     */
    private _GroupTime108[] MyGroupTime = new _GroupTime108[7];   
    private byte lock=0;
    /**
     * Language starts at 1 here, whereas Sys starts it at 0.
     */
    private byte language =1;
    private byte loadid=0;
    private byte saveid=0;
    private byte baudrate=0;
    private byte id=0;
    private byte cascade=0;
    private byte AutoStart=0;
    private byte backlight=0;
    private byte protectmode=0;
    private byte currentprotectmode=0;
    private byte TimeSwitchFlag=0;
    private short getvoltage=0;
    private short OVL=0;
    private short UVL=0;
    private byte adjustvoltage=0;
    private byte onoffstatue=0;
    private byte bak=0;
    private float adjustcurrent = 0;  
    private float TotalCurrent = 0;  //4
    private byte AllOnOffTimerSwitch;
    
    
    /**
     * Allocates each _GroupTime108 entry. Sys108ToByte calls a method on every entry, so skipping
     * this step would throw a NullPointerException.
     */
    public Sys108()
    {
        int i;
        lock=0;
        language =1;
        loadid=0;
        saveid=0;
        baudrate=0;
        id=0;
        cascade=0;
        AutoStart=0;
        backlight=0;
        protectmode=0;
        currentprotectmode=0;
        TimeSwitchFlag=0;
        for(i=0;i<8;i++)
        {
            DevName[i]=0;
        }
        getvoltage=0;
        OVL=0;
        UVL=0;
        adjustvoltage=0;
        onoffstatue=0;
        bak=0;
        for(i=0;i<4;i++)
        Current[i]=0;
        adjustcurrent = 0;
        TotalCurrent = 0;        
        AllOnOffTimerSwitch=0;
        for(i=0;i<7;i++) {
            MyGroupTime[i]=new _GroupTime108();
        }
         
    }
    public void setLoadid(byte loadid) {
        this.loadid = loadid;
    }
    public byte getLoadid() {
        return loadid;
    }
    public void setOnoffstatue(byte onoffstatue) {
        this.onoffstatue = onoffstatue;
    }
    public byte getOnoffstatue() {
        return onoffstatue;
    }
    public void setTotalCurrent(float TotalCurrent) {
        this.TotalCurrent = TotalCurrent;
    }
    /**
     * Takes the float from the first four bytes of the given array through ByteArrayToFloat at
     * offset 0. The parser instead uses getFloat on a copied 4-byte slice.
     */
    public void setTotalCurrent(byte [] data) {
        this.TotalCurrent = DataTypeTransform.ByteArrayToFloat(data,0);   
    }
    public float getTotalCurrent() {
        return TotalCurrent;
    }
    public void setGetvoltage(short getvoltage) {
        this.getvoltage = getvoltage;
    }
    public short getGetvoltage() {
        return getvoltage;
    }
    public byte getAdjustvoltage() {
        return adjustvoltage;
    }
    public byte getAutoStart() {
        return AutoStart;
    }
    public byte getLanguage() {
        return language;
    }
    public byte getDeviceid() {
        return id;
    }
    public byte[] getDevName(){
        return DevName;
    }
    public void setDeviceid(byte deviceid) {
        this.id = deviceid;
    }
    public byte getCascade() {
        return cascade;
    }
    public byte getProtectmode() {
        return protectmode;
    }
    public byte getCurrentprotectmode() {
        return currentprotectmode;
    }
    public byte getTimeSwitchFlag() {
        return TimeSwitchFlag;
    }
    
    /**
     * Requires at least 102 bytes, because the last field read is at index 101. A shorter array
     * throws an index exception after the earlier fields have already been overwritten.
     */
    public void ByteToSys108(byte[] data) {
        lock=data[0];
        language=data[1];
        loadid=data[2];    
        saveid=data[3];
        baudrate=data[4];
        id=data[5];
        cascade=data[6];
        AutoStart=data[7];
        backlight=data[8];
        protectmode=data[9];
        currentprotectmode=data[10];
        TimeSwitchFlag=data[11];
        // The name takes bytes 12 to 19. The three voltage shorts follow at 20, 22 and 24, and the
        // three single bytes at 26, 27 and 28.
        int offset=12;
        for(int i=0;i<8;i++)
        {
            DevName[i]=data[offset];
            offset++;
        } 
        byte []tempbytes=new byte[2];
        System.arraycopy(data,offset, tempbytes, 0, 2);
        getvoltage=MsgData.Transform.ByteArrayToShort(tempbytes);  
        offset+=2;
        System.arraycopy(data,offset, tempbytes, 0, 2);
        OVL=MsgData.Transform.ByteArrayToShort(tempbytes);  
        offset+=2;
        System.arraycopy(data,offset, tempbytes, 0, 2);
        UVL=MsgData.Transform.ByteArrayToShort(tempbytes);  
        offset+=2;                         
        adjustvoltage=data[offset];
        offset++;
        onoffstatue=data[offset];
        offset++;
        bak=data[offset];
        offset++;
        // Doubles start at offset 29 and the loop ends at 29+64=93. The two floats then occupy 93
        // to 96 and 97 to 100.
        tempbytes=new byte[8];
        for(int i=0;i<8;i++)
        {
            System.arraycopy(data,offset, tempbytes, 0, 8);
            Current[i]=DataTypeTransform.ByteArrayToDouble(tempbytes);
            offset+=8;
        }
        tempbytes=new byte[4];
        System.arraycopy(data, offset, tempbytes, 0, 4);
        adjustcurrent=DataTypeTransform.getFloat(tempbytes);
        offset+=4;
        tempbytes=new byte[4];
        System.arraycopy(data, offset, tempbytes, 0, 4);
        TotalCurrent=DataTypeTransform.getFloat(tempbytes);
        offset+=4;
        // The timer switch sits at byte 101. Nothing after it is read.
        AllOnOffTimerSwitch=data[offset];
    }
    /**
     * Mirrors ByteToSys108 through byte 101. The unused tail of the 256-byte array stays zero.
     */
    public byte[] Sys108ToByte()
    {
        byte[] data=new byte[256];
        data[0]=lock;
        data[1]=language;
        data[2]=loadid;
        data[3]=saveid;
        data[4]=baudrate;
        data[5]=id;
        data[6]=cascade;
        data[7]=AutoStart;
        data[8]=backlight;
        data[9]=protectmode;
        data[10]=currentprotectmode;
        data[11]=TimeSwitchFlag;
        int offset=12;

        for(int i=0;i<8;i++)
        {
            data[offset]=DevName[i];
            offset++;
        } 
        byte []tempbytes=MsgData.Transform.ShortToByteArray(getvoltage);
        System.arraycopy(tempbytes,0,data,offset,2);
        offset+=tempbytes.length;
        
        tempbytes=MsgData.Transform.ShortToByteArray(OVL);
        System.arraycopy(tempbytes,0,data,offset,2);
        offset+=tempbytes.length;  
        
        tempbytes=MsgData.Transform.ShortToByteArray(UVL);
        System.arraycopy(tempbytes,0,data,offset,2);
        offset+=tempbytes.length;  
                          
        data[offset]=adjustvoltage;
        offset++;
        data[offset]=onoffstatue;
        offset++;
        data[offset]=bak;  //保留一个字节
        offset++;
        for(int i=0;i<8;i++)
        {
            tempbytes=DataTypeTransform.DoubleToByteArray(Current[i]);
            System.arraycopy(tempbytes, 0, data, offset, tempbytes.length);
            offset+=tempbytes.length;
        }
        tempbytes=DataTypeTransform.FloatToByteArray(adjustcurrent);
        System.arraycopy(tempbytes, 0, data, offset, tempbytes.length);
        offset+=tempbytes.length;
        tempbytes=DataTypeTransform.FloatToByteArray(TotalCurrent);
        System.arraycopy(tempbytes, 0, data, offset, tempbytes.length);
        offset+=tempbytes.length;
        data[offset]=AllOnOffTimerSwitch;
        offset++;
        // The entries start at offset 102, and their size comes from GroupTime108ToByteArray. All
        // seven fit in the remaining 154 bytes only if each is at most 22 bytes.
        for(int i=0;i<7;i++)
        {
            tempbytes=MyGroupTime[i].GroupTime108ToByteArray();
            System.arraycopy(tempbytes, 0, data, offset, tempbytes.length);
            offset+=tempbytes.length;
        }
        return data;
    }
}
