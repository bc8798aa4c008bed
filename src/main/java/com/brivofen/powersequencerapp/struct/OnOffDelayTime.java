/*
 * Holds a channel's power-on and power-off delays as two shorts and converts them to and from four
 * bytes, on delay first, with each half passed through MsgData.Transform.
 */
package com.brivofen.powersequencerapp.struct;

import com.brivofen.powersequencerapp.MsgData;

class OnOffDelayTime {
	private short PowerOnDelayS;
	private short PowerOffDelayS;
	
	public final static int LenOnOffDelayTime=4;
	
	OnOffDelayTime()
	{
		PowerOnDelayS=0;
		PowerOffDelayS=0;
	}
	
	/**
	 * Reads bytes 0–1, then 2–3. temp can be reused because the first short is stored before the
	 * second copy.
	 */
	public void ByteArrayToOnOffDelayTime(byte[] Buffer)
	{
		byte temp[] = new byte[2];		
		System.arraycopy(Buffer, 0, temp, 0, 2);
		PowerOnDelayS = MsgData.Transform.ByteArrayToShort(temp);
		
		System.arraycopy(Buffer, 2, temp, 0, 2);
		PowerOffDelayS = MsgData.Transform.ByteArrayToShort(temp);
	}
	
	public byte[] OnOffDelayTimeToByteArray()
	{
		int j=0;
		byte[] Buffer =  new byte[LenOnOffDelayTime];
		// Only two bytes of each conversion are copied, which keeps the record at four bytes.
		byte[] temp = MsgData.Transform.ShortToByteArray(PowerOnDelayS);
		System.arraycopy(temp, 0, Buffer, j, 2);
		j += temp.length;
		
		temp = MsgData.Transform.ShortToByteArray(PowerOffDelayS);
		System.arraycopy(temp, 0, Buffer, j, 2);
		j += temp.length;
        
        return Buffer;
	}
}
