/*
 * Serializes an 83-byte device description: factory, name and class byte fields, an embedded
 * CONFIG_MSG network block, a device ID, a two-byte port converted through MsgData.Transform, a
 * device type byte and an eight-byte path field. ByteArryToMachineInfo and MachineInfoToByteArry
 * walk the same offsets with a running index j, so a new field must go into both at the same
 * position.
 */
package com.brivofen.powersequencerapp.struct;

import com.brivofen.powersequencerapp.MsgData;

public class MachineInfo {

	private byte[]	    Factory;
	private byte [] 	DevName;
	private byte [] 	DevClass;
	private CONFIG_MSG 	MyNetInfo;
	private byte 		DevID;
	private short 		NetPort;
	
	private byte	 	cDeviceType;
	private byte[]   	szComPath;

	/**
	 * 20 + 8 + 20 + 23 + 1 + 2 + 1 + 8 = 83.
	 */
	public final static int LenMachineInfo = 83;

	public MachineInfo()
	{
		Factory = new byte[20];
		DevName = new byte[8];
		DevClass = new byte[20];
		MyNetInfo = new CONFIG_MSG();
		DevID = 0;
		NetPort =0;

		cDeviceType=0;
		szComPath = new byte[8];

		for(int i = 0 ; i < 20 ; i++)
			this.Factory[i] = 0;

		for(int i = 0 ; i < 8 ; i++)
			this.DevName[i] = 0;

		for(int i = 0 ; i < 20 ; i++)
			this.DevClass[i] = 0;

		for(int i = 0 ; i < 8 ; i++)
			this.szComPath[i] = 0;
	}

	/**
	 * Returns the field itself, so writes into the result change this object.
	 */
	public byte[] getDevName()
	{
		return DevName;
	}

	public short getNetPort()
	{
		return NetPort;
	}

	public  void ByteArryToMachineInfo(byte[] Buffer)
	{
		int i,j;
		for(i = 0, j = 0; i < 20; i++, j++)
			Factory[i] = Buffer[j];
		for(i = 0; i < 8; i++, j++)
			DevName[i] = Buffer[j];
		for(i = 0; i < 20; i++, j++)
			DevClass[i] = Buffer[j];

		// The network block starts at offset 48 (20 + 8 + 20) and is copied out so CONFIG_MSG can
		// read it from index 0.
		byte[] temp = new byte[CONFIG_MSG.LenConfigMsg];
		System.arraycopy(Buffer, j, temp, 0, CONFIG_MSG.LenConfigMsg);
		MyNetInfo.ByteArrayToConfigMsg(temp);
		j += CONFIG_MSG.LenConfigMsg;
		
		DevID = Buffer[j++];
		
		// The port sits at offset 72 (48 + 23 + 1), in whatever byte order MsgData.Transform uses;
		// the writer uses the matching ShortToByteArray.
		temp = new byte[2];
		System.arraycopy(Buffer, j, temp, 0, 2);		
		NetPort = MsgData.Transform.ByteArrayToShort(temp);
		j += temp.length;
		
		// The device type is at 74 and the path bytes at 75 through 82.
		cDeviceType = Buffer[j++];
		
		for(i = 0; i < 8; i++, j++)
			szComPath[i] = Buffer[j];
	}


	public byte[] MachineInfoToByteArry()
	{
		int i,j;
		byte[] Buffer =  new byte[LenMachineInfo];

		for(i = 0, j = 0; i < 20; i++, j++)
			Buffer[j] = Factory[i];
		for(i = 0; i < 8; i++, j++)
			Buffer[j] = DevName[i];
		for(i = 0; i < 20; i++, j++)
			Buffer[j] = DevClass[i];

		byte[] temp = MyNetInfo.ConfigMsgToByteArray();
        System.arraycopy(temp, 0, Buffer, j, temp.length);
        j += temp.length;
        
        Buffer[j] = DevID;
		j++;

        temp = MsgData.Transform.ShortToByteArray(NetPort);
        System.arraycopy(temp, 0, Buffer, j, temp.length);
        j+=temp.length;
        
		Buffer[j]=cDeviceType;
		j++;
		
		for(i=0;i<8;i++,j++)
		{
			Buffer[j]=szComPath[i];
		}
        
        return Buffer;
	}
}
