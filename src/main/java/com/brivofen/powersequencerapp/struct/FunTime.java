/*
 * Maps a four-byte record of switch flag, hour, minute and second to fields and back, in that byte
 * order; ByteArrayToFunTime needs at least four input bytes.
 */
package com.brivofen.powersequencerapp.struct;

class FunTime
{
	private byte cswitch = 0;
	private byte hour = 0;
	private byte min = 0;
	private byte sec = 0;
	
	public final static int LenFunTime = 4;
	
	public void ByteArrayToFunTime(byte[] Buffer)
	{
		cswitch = Buffer[0];
		hour = Buffer[1];
		min = Buffer[2];
		sec = Buffer[3];
	}
	
	public  byte[]  FunTimeToByteArray()
	{
		byte Buffer[] = new byte[LenFunTime];
		Buffer[0] = cswitch;
		Buffer[1] = hour;
		Buffer[2] = min;
		Buffer[3] = sec;
		
		return Buffer;
	}
}
