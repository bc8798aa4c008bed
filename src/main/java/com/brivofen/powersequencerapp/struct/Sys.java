/*
 * Holds a sequencer's settings and state and converts them to and from a flat byte block. Byte2Sys
 * reads every field from fixed offsets and Sys2Byte writes them back in the same order. Scalars
 * and byte arrays are copied directly. Shorts, floats and doubles go through the MsgData.Transform
 * and DataTypeTransform helpers. Group-time and _rtc entries are handled by their own classes, and
 * each is given an 8-byte slice. The constructor must run first because both conversions call into
 * the nested objects it allocates.
 */
package com.brivofen.powersequencerapp.struct;

import com.brivofen.powersequencerapp.MsgData;
import com.brivofen.powersequencerapp.comunicate.DataTypeTransform;

public class Sys {
	/**
	 * Number of bytes Byte2Sys consumes. The sizes add up as follows: 12 single bytes, 6 for three
	 * shorts, 6 more bytes, 8 for two floats, 64 for eight doubles, 8 for IP and flags, 56 for
	 * seven group times, 32 for four _rtc, 8+3+1 for name, reserve and flag, 4 for two shorts, 24
	 * for three passwords and 8 for realtime, giving 240.
	 */
	public static final int LenSys=240;
	/**
	 * Eight doubles stored back to back at bytes 32 to 95, 8 bytes each.
	 */
	private double[] Current=new double[8];
	private byte[] ipaddr={0,0,0,0};
	private byte[] bak1={0,1};
	/**
	 * Seven group-time entries at bytes 104 to 159. Byte2Sys fills the existing objects in place,
	 * so they must already exist.
	 */
	private _GroupTime[] MyGroupTime = new _GroupTime[7];	
	private byte[] DevName = new byte[8];
	private byte[] bak2={0,0,0};
	private byte[] syspassword=new byte[8];
	private byte[] panelpassword=new byte[8];
	private byte[] recoverpassword=new byte[8];
	private byte lock=0;
	private byte language =0;
	private byte loadid=0;
	private byte saveid=0;
	private byte baudrate=0;
	private byte deviceid=0;
	private byte cascade=0;
	private byte power_on=0;
	private byte backlight=0;
	private byte protectmode=0;
	private byte currentprotectmode=0;
	private byte TimeSwitchFlag=0;
	private short getvoltage=0;
	private short overvoltage=0;
	private short undervoltage=0;
	private byte voltagecal=0;
	private byte onoffstatue=0;
	private byte ac_f=0;
	private byte workmode=0;
	private byte rs485BaudRate=0;
	private byte onoffway=0;
	private float adjustcurrent = 0;  
	private float TotalCurrent = 0;  //4
	private byte ipconfig;
	private byte AllOnOffTimerSwitch ;
	private _rtc OnTimeAcylic;
	private _rtc OffTimeAcylic;
	private _rtc OnTimeCylic;
	private _rtc OffTimeCylic;
	private byte copyrightflag=0;
	private short poweroncnt=0;
	private short poweronset=0;
	private _rtc realtime;
	
	/**
	 * Allocates every nested group-time and _rtc object. Without them both Byte2Sys and Sys2Byte
	 * would hit a NullPointerException on the first entry.
	 */
	public Sys()
	{
		int i;
		for(i=0;i<4;i++)
		Current[i]=0;
		for(i=0;i<4;i++)
		ipaddr[i]=0;
		ipconfig=0;
		bak1[0] =0;
		bak1[1] =1; 
		AllOnOffTimerSwitch=0;
		for(i=0;i<7;i++) {
			MyGroupTime[i]=new _GroupTime();
		}
		OnTimeAcylic=new _rtc();
		OffTimeAcylic=new _rtc();
		OnTimeCylic=new _rtc();
		OffTimeCylic=new _rtc(); 
		for(i=0;i<8;i++) {
			DevName[i]=0;
		}
		for(i=0;i<3;i++) {
			bak2[i]=0;           
		}
		copyrightflag=0;
		poweroncnt=0;
		poweronset=0;
		for(i=0;i<8;i++) {
			syspassword[i]=0;           
		}
		for(i=0;i<8;i++) {
			panelpassword[i]=0;          
		}
		for(i=0;i<8;i++) {
			recoverpassword[i]=0;           
		}
		realtime=new _rtc();	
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
	public float getTotalCurrent() {
		return TotalCurrent;
	}
	public void setGetvoltage(short getvoltage) {
		this.getvoltage = getvoltage;
	}
	public short getGetvoltage() {
		return getvoltage;
	}
	public byte getVoltagecal() {
		return voltagecal;
	}
	public byte getPower_on() {
		return power_on;
	}
	public byte getLanguage() {
		return language;
	}
	public byte getDeviceid() {
		return deviceid;
	}
	/**
	 * Returns the internal array itself, so a caller writing into it changes what the next
	 * Sys2Byte emits.
	 */
	public byte[] getDevName(){
		return DevName;
	}
	public void setDeviceid(byte deviceid) {
		this.deviceid = deviceid;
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
	 * Needs at least 240 bytes. A shorter array throws an index exception partway through, and any
	 * fields assigned before that point keep their new values.
	 */
	public void Byte2Sys(byte[] data) {
		lock=data[0];
		language=data[1];
		loadid=data[2];	
		saveid=data[3];
		baudrate=data[4];
		deviceid=data[5];
		cascade=data[6];
		power_on=data[7];
		backlight=data[8];
		protectmode=data[9];
		currentprotectmode=data[10];
		TimeSwitchFlag=data[11];
		// One 2-byte buffer serves all three voltage shorts, because each arraycopy overwrites
		// both of its bytes before the conversion.
		byte []tempbytes=new byte[2];//2个字节表示short值
		System.arraycopy(data,12, tempbytes, 0, 2);
		getvoltage=MsgData.Transform.ByteArrayToShort(tempbytes);  
		System.arraycopy(data,14, tempbytes, 0, 2);
		overvoltage=MsgData.Transform.ByteArrayToShort(tempbytes);
		System.arraycopy(data,16, tempbytes, 0, 2);
		undervoltage=MsgData.Transform.ByteArrayToShort(tempbytes);
		voltagecal=data[18];
		onoffstatue=data[19];
		ac_f=data[20];
		workmode=data[21];
		rs485BaudRate=data[22];
		onoffway=data[23];
		//24+25+26+27
		tempbytes=new byte[4];
		System.arraycopy(data, 24, tempbytes, 0, 4);
		adjustcurrent=DataTypeTransform.getFloat(tempbytes);
		//28+29+30+31
		tempbytes=new byte[4];
		System.arraycopy(data, 28, tempbytes, 0, 4);
		TotalCurrent=DataTypeTransform.getFloat(tempbytes);
		tempbytes=new byte[8];
		// Doubles start right after the two floats (24+4+4=32). After the loop the offset is
		// 32+8×8=96, where the IP bytes begin.
		int offset=32;
		for(int i=0;i<8;i++)
		{
			System.arraycopy(data,offset, tempbytes, 0, 8);
			Current[i]=DataTypeTransform.ByteArrayToDouble(tempbytes);
			offset+=8;
		}
		for(int i=0;i<4;i++)
		{
			ipaddr[i]=data[offset];
			offset++;
		}
		ipconfig=data[offset];
		offset++;
		bak1[0]=data[offset];
		offset++;
		bak1[1]=data[offset];
		offset++;
		AllOnOffTimerSwitch=data[offset];
		offset++;
		// At this point the offset is 104 (96 + 4 IP bytes + ipconfig + two bak1 bytes + the timer
		// switch). The seven 8-byte entries end at 160.
		tempbytes=new byte[8];
		for(int i=0;i<7;i++)
		{
			System.arraycopy(data, offset, tempbytes, 0, 8);
			MyGroupTime[i].ByteArrayToGroupTime(tempbytes);
			offset+=8;
		}
		tempbytes=new byte[8];
		System.arraycopy(data, offset, tempbytes, 0, 8);
		OnTimeAcylic.ByteArrayTortc(tempbytes);
		offset+=8;
		System.arraycopy(data, offset, tempbytes, 0, 8);
		OffTimeAcylic.ByteArrayTortc(tempbytes);
		offset+=8;
		System.arraycopy(data, offset, tempbytes, 0, 8);
		OnTimeCylic.ByteArrayTortc(tempbytes);
		offset+=8;
		System.arraycopy(data, offset, tempbytes, 0, 8);
		OffTimeCylic.ByteArrayTortc(tempbytes);
		offset+=8;
		// The four _rtc slices cover 160 to 191, so the device name occupies 192 to 199.
		for(int i=0;i<8;i++)
		{
			DevName[i]=data[offset];
			offset++;
		}
		for(int i=0;i<3;i++)
		{
			bak2[i]=data[offset];             
			offset++;
		}
		copyrightflag=data[offset];
		offset++;
		tempbytes=new byte[2];
		System.arraycopy(data, offset, tempbytes, 0, 2);
		poweroncnt=MsgData.Transform.ByteArrayToShort(tempbytes);
		offset+=2;
		System.arraycopy(data, offset, tempbytes, 0, 2);
		poweronset=MsgData.Transform.ByteArrayToShort(tempbytes);
		offset+=2;
		// The three 8-byte passwords take 208 to 231 and realtime then reads 232 to 239, whose
		// last index is LenSys−1.
		for(int i=0;i<8;i++)
		{
			syspassword[i]=data[offset];			
			offset++;
		}
		for(int i=0;i<8;i++)
		{
			panelpassword[i]=data[offset];			
			offset++;
		}
		for(int i=0;i<8;i++)
		{
			recoverpassword[i]=data[offset];			
			offset++;
		}
		tempbytes=new byte[8];
		System.arraycopy(data, offset, tempbytes, 0, 8);
		realtime.ByteArrayTortc(tempbytes);
	}
	/**
	 * Fills a 256-byte buffer in the order Byte2Sys reads. Only the first 240 bytes are written
	 * and the rest stay zero. The tail advances by each helper's returned length, so the two
	 * methods agree only while those helpers return 2, 4 and 8 bytes and the nested conversions
	 * return 8.
	 */
	public byte[] Sys2Byte()
	{
		byte[] data=new byte[256];
		data[0]=lock;
		data[1]=language;
		data[2]=loadid;
		data[3]=saveid;
		data[4]=baudrate;
		data[5]=deviceid;
		data[6]=cascade;
		data[7]=power_on;
		data[8]=backlight;
		data[9]=protectmode;
		data[10]=currentprotectmode;
		data[11]=TimeSwitchFlag;
		byte []tempbytes=MsgData.Transform.ShortToByteArray(getvoltage);
		System.arraycopy(tempbytes,0,data,12,2);
		// With a 2-byte short the tail becomes 14, so the next two shorts land at 14 and 16 and
		// voltagecal at 18.
		int tail=12+tempbytes.length;
		tempbytes=MsgData.Transform.ShortToByteArray(overvoltage);
		System.arraycopy(tempbytes,0,data,tail,2);
		tail=tail+tempbytes.length;        
		tempbytes=MsgData.Transform.ShortToByteArray(undervoltage);
		System.arraycopy(tempbytes,0,data,tail,2);
		tail=tail+tempbytes.length;                     
		data[tail]=voltagecal;
		tail=tail+1;
		data[tail]=onoffstatue;
		tail=tail+1;
		data[tail]=ac_f;
		tail=tail+1;
		data[tail]=workmode;
		tail=tail+1;
		data[tail]=rs485BaudRate;
		tail=tail+1;
		data[tail]=onoffway;
		tail=tail+1;
		
		//24+25+26+27
		tempbytes=DataTypeTransform.FloatToByteArray(adjustcurrent);
		
		System.arraycopy(tempbytes, 0, data, tail, tempbytes.length);
		tail=tail+tempbytes.length;        
		
		//28+29+30+31
		tempbytes=DataTypeTransform.FloatToByteArray(TotalCurrent);
		System.arraycopy(tempbytes, 0, data, tail, tempbytes.length);
		tail=tail+tempbytes.length; 
		// Doubles are written from offset 32, just after adjustcurrent (24–27) and TotalCurrent
		// (28–31).
		for(int i=0;i<8;i++)
		{
			tempbytes=DataTypeTransform.DoubleToByteArray(Current[i]);
			System.arraycopy(tempbytes, 0, data, tail, tempbytes.length);
			tail+=tempbytes.length;
		}
		for(int i=0;i<4;i++)
		{
			data[tail]=ipaddr[i];
			tail++;
		}
		data[tail]=ipconfig;
		tail++;
		data[tail]=bak1[0];
		tail++;
		data[tail]=bak1[1];
		tail++;
		data[tail]=AllOnOffTimerSwitch;
		tail++;
		for(int i=0;i<7;i++)
		{
			tempbytes=MyGroupTime[i].GroupTimeToByteArray();
			System.arraycopy(tempbytes, 0, data, tail, tempbytes.length);
			tail+=tempbytes.length;
		}
		tempbytes=OnTimeAcylic.rtcToByteArray();
		System.arraycopy(tempbytes, 0, data, tail, tempbytes.length);
		tail+=tempbytes.length;
		
		tempbytes=OffTimeAcylic.rtcToByteArray();
		System.arraycopy(tempbytes, 0, data, tail, tempbytes.length);
		tail+=tempbytes.length;
		
		tempbytes=OnTimeCylic.rtcToByteArray();
		System.arraycopy(tempbytes, 0, data, tail, tempbytes.length);
		tail+=tempbytes.length;
		
		tempbytes=OffTimeCylic.rtcToByteArray();
		System.arraycopy(tempbytes, 0, data, tail, tempbytes.length);
		tail+=tempbytes.length;
		
		for(int i=0;i<8;i++)
		{
			data[tail]=DevName[i];
			tail++;
		}   
		for(int i=0;i<3;i++)       //保留3个字节
		{
			data[tail]=bak2[i];             
			tail++;
		}  
		data[tail]=copyrightflag;
		tail++;
		tempbytes=MsgData.Transform.ShortToByteArray(poweroncnt);
		System.arraycopy(tempbytes,0,data,tail,2);
		tail+=tempbytes.length;
		tempbytes=MsgData.Transform.ShortToByteArray(poweronset);
		System.arraycopy(tempbytes,0,data,tail,2);
		tail+=tempbytes.length;
		for(int i=0;i<8;i++)
		{
			data[tail]=syspassword[i];			
			tail++;
		}
		for(int i=0;i<8;i++)
		{
			data[tail]=panelpassword[i];			
			tail++;
		}
		for(int i=0;i<8;i++)
		{
			data[tail]=recoverpassword[i];			
			tail++;
		}
		// The realtime slice ends at offset 240. Bytes 240 to 255 of the returned array are left
		// at zero.
		tempbytes=realtime.rtcToByteArray();
		System.arraycopy(tempbytes, 0, data, tail, tempbytes.length);
		tail+=tempbytes.length;
		return data;
	}
}
