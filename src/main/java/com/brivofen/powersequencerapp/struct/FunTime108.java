/*
 * Maps hour, minute and second to the first three bytes of a buffer and back, without the switch
 * byte that FunTime carries.
 */
package com.brivofen.powersequencerapp.struct;

class FunTime108
{
	private byte hour = 0;
	private byte min = 0;
	private byte sec = 0;
	
	public final static int LenFunTime = 3;
	
	public FunTime108()
	{
	}
	
	/**
	 * Buffer needs at least three bytes.
	 */
	public void ByteArrayToFunTime(byte[] Buffer)
	{
		hour = Buffer[0];
		min = Buffer[1];
		sec = Buffer[2];
	}
	
	public  byte[]  FunTimeToByteArray()
	{
		byte Buffer[] = new byte[4];
		Buffer[0] = hour;
		Buffer[1] = min;
		Buffer[2] = sec;
		
		return Buffer;
	}
}
