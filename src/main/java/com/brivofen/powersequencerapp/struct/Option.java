/*
 * Describes one output channel as a 72-byte record: status, timing mode, on and off delays as
 * shorts, an enable byte, a spare byte, then POINTNUM _chdatatip entries. ByteArrayToOption and
 * OptionToByteArray use the same offsets, so they round-trip.
 */
package com.brivofen.powersequencerapp.struct;

import com.brivofen.powersequencerapp.MsgData;

public class Option {
	public final static int POINTNUM=8;
	private byte status;
	private byte timingway;
	private short delayon;
	private short delayoff;
	private byte able;
	private byte bak;
	private _chdatatip[] CycleTip;
	
	/**
	 * 8 header bytes plus POINTNUM × 8 = 64 entry bytes gives 72.
	 */
	public final static int LenOption = 72;
	
	public Option() {
		status=0;
		timingway=0;
		delayon=0;
		delayoff=0;
		able=0;
		bak=0;
		CycleTip=new _chdatatip[POINTNUM];
		for(int i=0;i<POINTNUM;i++)
		{
			CycleTip[i]=new _chdatatip();
		}
	}
	
	public byte getStatus()
	{
		return status;
	}
	
	public void setStatus(byte Status)
	{
		status = Status;
	}
	
	/**
	 * Fixed offsets: status 0, timingway 1, delayon 2–3, delayoff 4–5, able 6, bak 7, entries from
	 * 8. Buffer needs 72 bytes.
	 */
	public void ByteArrayToOption(byte[] Buffer)
	{
		int i,j;
		status = Buffer[0];
		timingway=Buffer[1];
		byte temp[]=new byte[2];
		System.arraycopy(Buffer, 2, temp, 0, 2);
		delayon=MsgData.Transform.ByteArrayToShort(temp);
		
		System.arraycopy(Buffer, 4, temp, 0, 2);
		delayoff=MsgData.Transform.ByteArrayToShort(temp);
		
		able=Buffer[6];
		bak=Buffer[7];
		
		j=8;
		for(i=0;i<POINTNUM;i++)
		{
			// Each entry gets a new 8-byte slice; for example, entry 3 covers bytes 32–39.
			temp=new byte[8];
			System.arraycopy(Buffer, j, temp, 0, 8);
			CycleTip[i].ByteArrayToChdatatip(temp);
			j+=8;
		}
	}
	
	public byte[] OptionToByteArray() 
	{
		int i,j;
		byte[] Buffer= new byte[LenOption];
		j=0;
		
		Buffer[0] = status;
		j++;
		Buffer[1] = timingway;
		j++;
		
		byte[] temp = MsgData.Transform.ShortToByteArray(delayon);
		System.arraycopy(temp, 0, Buffer, j, temp.length);
		j += temp.length;
		
		temp = MsgData.Transform.ShortToByteArray(delayoff);
		System.arraycopy(temp, 0, Buffer, j, temp.length);
		j += temp.length;
		
		Buffer[j] = able;
		j++;
		Buffer[j] = bak;
		j++;
		
		// Entries are appended from j = 8. The 72-byte buffer holds them only if each
		// ChdatatipToByteArray result is 8 bytes.
		for(i=0;i<POINTNUM;i++)
		{
			temp = CycleTip[i].ChdatatipToByteArray();
			System.arraycopy(temp, 0, Buffer, j, temp.length);
			j += temp.length;
		}
       
        return Buffer;
	}
}
