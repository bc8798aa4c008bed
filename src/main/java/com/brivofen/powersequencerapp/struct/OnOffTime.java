/*
 * Stores a timestamp as month, date, hour, minute and second, one byte each in that order, with no
 * range checks on the values.
 */
package com.brivofen.powersequencerapp.struct;

class OnOffTime {
	private byte month;
	private byte date;
	private byte hour;
	private byte minute;
	private byte second;
	
	public final static int LenOnOffTime = 5;
	
	OnOffTime()
	{
		month = 0;
		date = 0;
		hour = 0;
		minute = 0;
		second = 0;
	}
	
	/**
	 * Buffer needs at least five bytes, and only the first five are read.
	 */
	public void ByteArrayToOnOffTime(byte[] Buffer)
	{
		month = Buffer[0];
		date = Buffer[1];
		hour = Buffer[2];
		minute = Buffer[3];
		second = Buffer[4];
	}
	
	public byte[] OnOffTimeToByteArray() 
	{
		byte[] Buffer= new byte[LenOnOffTime];
		
		Buffer[0] = month;
		Buffer[1] = date;
		Buffer[2] = hour;
		Buffer[3] = minute;
		Buffer[4] = second;
		
       
        return Buffer;
	}
}
