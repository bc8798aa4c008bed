/*
 * Packs and unpacks a fixed 23-byte network settings record: six hardware address bytes, four
 * four-byte address groups, then one DHCP flag byte. The constructor zero-fills every field.
 * ByteArrayToConfigMsg reads from the front of a buffer and ConfigMsgToByteArray writes the same
 * order back, so the two round-trip.
 */
package com.brivofen.powersequencerapp.struct;

class CONFIG_MSG{
	
	private byte [] Mac;
	private byte [] Lip;
	private byte [] Sub;
	private byte [] Gw;
	private byte [] DNS_Server_IP;
	private byte DHCP;
	
	/**
	 * 6 + 4 + 4 + 4 + 4 + 1 = 23, so resizing any field means changing this too.
	 */
	public final static int LenConfigMsg = 23;
	
	CONFIG_MSG()
	{
		Mac = new byte[6];
		Lip = new byte[4];
		Sub = new byte[4];
		Gw  = new byte[4];
		DNS_Server_IP = new byte[4];
		
		for(int i = 0 ; i < 6 ; i++)
			this.Mac[i] = 0;
		
		for(int i = 0 ; i < 4 ; i++)
			this.Lip[i] = 0;
		
		for(int i = 0 ; i < 4 ; i++)
			this.Sub[i] = 0;
		
		for(int i = 0 ; i < 4 ; i++)
			this.Gw[i] = 0;
		
		for(int i = 0 ; i < 4 ; i++)
			this.DNS_Server_IP[i] = 0;
		
		this.DHCP = 0;
	}
	
	/**
	 * Buffer needs at least 23 bytes, and j carries on across the loops so the DHCP byte comes
	 * from index 22. Shorter input throws ArrayIndexOutOfBoundsException partway, after earlier
	 * fields are already overwritten.
	 */
	public void ByteArrayToConfigMsg(byte[] Buffer)
	{
		int i,j;
		for(i = 0, j = 0; i < 6; i++, j++)
			Mac[i] = Buffer[j];
		for(i = 0; i < 4; i++, j++)
			Lip[i] = Buffer[j];
		for(i = 0; i < 4; i++, j++)
			Sub[i] = Buffer[j];
		for(i = 0; i < 4; i++, j++)
			Gw[i] = Buffer[j];
		for(i = 0; i < 4; i++, j++)
			DNS_Server_IP[i] = Buffer[j];
		DHCP = Buffer[j];
	}
	
	public byte[] ConfigMsgToByteArray()
	{
		int i,j;
		byte Buffer[] = new byte[LenConfigMsg];
		for(i = 0, j = 0; i < 6; i++, j++)
			Buffer[j] = Mac[i];
		for(i = 0; i < 4; i++, j++)
			Buffer[j] = Lip[i];
		for(i = 0; i < 4; i++, j++)
			Buffer[j] = Sub[i];
		for(i = 0; i < 4; i++, j++)
			Buffer[j] = Gw[i];
		for(i = 0; i < 4; i++, j++)
			Buffer[j] = DNS_Server_IP[i];
		Buffer[j] = DHCP;
		
		return Buffer;
	}

}
