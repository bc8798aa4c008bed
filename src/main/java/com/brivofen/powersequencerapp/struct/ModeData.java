/*
 * Holds a sequencer mode record: one status byte per channel, four OnOffTime stamps (on and off,
 * for acyclic and cyclic timing), and one OnOffDelayTime per channel. ModeDataToByteArry lays
 * these out in that order, and ByteArrayToModeData reads the same order back, parsing each
 * sub-record from a copied slice. The channel count is MsgData.CH_MAX_108_NUM throughout.
 */
package com.brivofen.powersequencerapp.struct;

import com.brivofen.powersequencerapp.MsgData;

public class ModeData {
 
	private byte[] ChannelStatue;
	OnOffTime OnTimeAcylic;
	OnOffTime OffTimeAcylic;
	OnOffTime OnTimeCylic;
	OnOffTime OffTimeCylic;
	OnOffDelayTime[] MyOnOffDelayTime;

	/**
	 * With N channels the layout takes N + 4 × 5 + N × 4 = 5N + 20 bytes, so 60 fits exactly only
	 * when N is 8. Otherwise the writer's copies overrun this buffer and throw, or they leave
	 * trailing zeros.
	 */
	public final static int LenModeData = 60;
	public ModeData()
	{
		ChannelStatue=new byte[MsgData.CH_MAX_108_NUM];
		// The array slots start null; each channel gets its own delay object in the loop below.
		MyOnOffDelayTime=new OnOffDelayTime[MsgData.CH_MAX_108_NUM];
		for(int i=0;i<MsgData.CH_MAX_108_NUM;i++)
		{
			ChannelStatue[i] = 0;
		}
		
		OnTimeAcylic = new OnOffTime();
		OffTimeAcylic = new OnOffTime();
		OnTimeCylic = new OnOffTime();
		OffTimeCylic = new OnOffTime();
		for(int i=0;i<MsgData.CH_MAX_108_NUM;i++)
		{
			MyOnOffDelayTime[i] = new OnOffDelayTime();
		}
	}
	
	/**
	 * nindex is not range-checked, so an index outside 0 to N-1 throws.
	 */
	public void setChannelStatue(int nindex,byte statue)
	{
		ChannelStatue[nindex] = statue;
	}
	
	public byte getChannelStatue(int nindex)
	{
		return ChannelStatue[nindex];
	}    

	public byte[]  ModeDataToByteArry()
	{
		int i,j;
		byte[] Buffer= new byte[LenModeData];
		for(i=0,j=0;i<MsgData.CH_MAX_108_NUM;i++,j++)
		{
			Buffer[j] = ChannelStatue[i];
		}
		byte[] temp = OnTimeAcylic.OnOffTimeToByteArray();
		System.arraycopy(temp, 0, Buffer, j, temp.length);
		j +=temp.length;
		
		temp = OffTimeAcylic.OnOffTimeToByteArray();
		System.arraycopy(temp, 0, Buffer, j, temp.length);
		j +=temp.length;
		
		temp = OnTimeCylic.OnOffTimeToByteArray();
		System.arraycopy(temp, 0, Buffer, j, temp.length);
		j +=temp.length;
		
		temp = OffTimeCylic.OnOffTimeToByteArray();
		System.arraycopy(temp, 0, Buffer, j, temp.length);
		j +=temp.length;
		
		for(i=0;i<MsgData.CH_MAX_108_NUM;i++)
		{
			temp = MyOnOffDelayTime[i].OnOffDelayTimeToByteArray();
			System.arraycopy(temp, 0, Buffer, j, temp.length);
			j +=temp.length;
		}
	
		return Buffer;
	}
	
	public void ByteArrayToModeData(byte[] Buffer)
	{
		int i,j;
		for(i=0,j=0;i<MsgData.CH_MAX_108_NUM;i++,j++)
		{
			ChannelStatue[i] = Buffer[j];
		}
		// The four timestamps begin at offsets N, N+5, N+10 and N+15, each copied into a fresh
		// five-byte slice.
		byte temp[] =new byte[OnOffTime.LenOnOffTime];
		System.arraycopy(Buffer, j, temp, 0, temp.length);
		OnTimeAcylic.ByteArrayToOnOffTime(temp);
		j += temp.length;
		
		temp =new byte[OnOffTime.LenOnOffTime];
		System.arraycopy(Buffer, j, temp, 0, temp.length);
		OffTimeAcylic.ByteArrayToOnOffTime(temp);
		j += temp.length;
		
		temp =new byte[OnOffTime.LenOnOffTime];
		System.arraycopy(Buffer, j, temp, 0, temp.length);
		OnTimeCylic.ByteArrayToOnOffTime(temp);
		j += temp.length;
		
		temp =new byte[OnOffTime.LenOnOffTime];
		System.arraycopy(Buffer, j, temp, 0, temp.length);
		OffTimeCylic.ByteArrayToOnOffTime(temp);
		j += temp.length;
		
		// One slice is reused for every channel because ByteArrayToOnOffDelayTime decodes it into
		// short fields at once. The delays start at N + 20, four bytes per channel.
		temp =new byte[OnOffDelayTime.LenOnOffDelayTime];
		for(i=0;i<MsgData.CH_MAX_108_NUM;i++)
		{
			System.arraycopy(Buffer, j, temp, 0, temp.length);
			MyOnOffDelayTime[i].ByteArrayToOnOffDelayTime(temp);
			j += temp.length;
		}
	}

}
