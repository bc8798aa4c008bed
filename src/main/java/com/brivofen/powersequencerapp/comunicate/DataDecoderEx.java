/*
 * Splits the incoming byte stream from a power sequencer into frames and updates the shared device
 * state in DefData. Each frame is a 12-byte header, a payload whose length sits in header bytes
 * 10–11, and two trailing check bytes. Frames whose cmd byte equals PRODUCT_S214 go to ProcData
 * and all others go to ProcData108. Both handlers copy reply fields into DefData, queue follow-up
 * requests through ManageClientConServer, and hand a 6-byte summary to SenUpdateACtivityMsg, which
 * broadcasts it only when one of three known activities is in front. MINA keeps unread bytes
 * between calls, so a partial frame is retried once more data arrives.
 */
package com.brivofen.powersequencerapp.comunicate;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivofen.powersequencerapp.MsgData;
import com.brivofen.powersequencerapp.struct.DefData;
import com.brivofen.powersequencerapp.struct.Option;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

import java.util.List;

/**
 *解析收到的字节流
 */
public class DataDecoderEx extends CumulativeProtocolDecoder{
	/**
	 * Used to look up the ActivityManager and to send the broadcasts in SenUpdateACtivityMsg.
	 */
	private Context context = null;
	
	public DataDecoderEx(Context c){
		context = c;
	}
	
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,ProtocolDecoderOutput out) throws Exception{
		int nLeft = 0;

		// A buffer of exactly 12 bytes is still too short, because even an empty payload is
		// followed by 2 check bytes.
		if(in.remaining()>12)
		{
			// The mark lets reset() rewind to the header start if the payload turns out to be
			// incomplete.
			in.mark(); 
			int intPositon = in.position();
			byte[] valid = new byte[12];     
			in.get(valid,0,12);
			
			// Every header read clears the shared nCount, and the write is held under lockCount.
			ManageClientConServer.lockCount.lock();
			ManageClientConServer.nCount = 0;
			ManageClientConServer.lockCount.unlock();
			
			byte header0 = valid[0];
			byte header1 = valid[1];
			byte header2 = valid[2];
			byte header3 = valid[3];
			
			byte cmd = valid[4];
			byte frametype = valid[5];
			byte subtype = valid[6];
			byte user = valid[7];
			byte param = valid[8];
			byte param1 = valid[9];
			
			byte[] lengthdata = new byte[2];
			System.arraycopy(valid,10,lengthdata,0,2);
			short length = MsgData.Transform.ByteArrayToShort(lengthdata);
			// A negative length describes no payload. The header stays consumed, and the call asks
			// to run again only if at least MSGFILE_LEN bytes remain.
			if(length < 0)
			{
				return in.remaining() >= MsgData.MSGFILE_LEN;
			}
			
			//拿出数据内容，不拿出12字节头
			nLeft = in.remaining();
			// The payload and its 2 check bytes must both be buffered. For example, length 9 needs
			// 11 bytes; with only 10 left, the buffer rewinds to the mark so the whole frame is
			// read again later.
			if(nLeft < length+2) 
			{
				in.reset();
				return false;
			}
			else
			{
				byte[] data = new byte[length+2];
				in.get(data,0,length+2);
				int nCurrPos = in.position();
				 
				//取出校验和
				byte xor0 = data[length];
				byte xor1 = data[length+1];
				
				System.out.println("收到回复frametype="+frametype+"user="+user+"\n");
				
				//结果None不改变发送状态
				if(frametype != MsgData.PC_REMOTE)
				{
					// Every reply except PC_REMOTE sets m_bSendStatus to true, and the write is
					// held under the shared lock.
					ManageClientConServer.lock.lock();
					ManageClientConServer.m_bSendStatus = true;
					ManageClientConServer.lock.unlock();
				}
				
				//通道控制协议
				if(MsgData.PRODUCT_S214 == cmd)
				{
					ProcData(frametype,subtype,user,param,param1,data);
				}
				else//108电源时控器
				{
					ProcData108(cmd,frametype,subtype,user,param,param1,length,data);
				}
				
				// Returning true makes MINA call doDecode again for the next frame. That happens
				// only when at least MSGFILE_LEN bytes are left; a smaller remainder waits for
				// more input.
				if(in.remaining()>0)
				{
					if(in.remaining() >= MsgData.MSGFILE_LEN)//可能还有数据
						return true;
					
					System.out.println("package notenough  left="+in.remaining()+" length="+length+"\n");
					return false;//数据不够
				}
				else//刚好
				{
					// This branch runs when the frame used up the buffer exactly.
					in.free();
				}
			}
		}
		return false;
	}
	
	//处理108设备的回复
	private boolean ProcData108(byte cmd,byte frametype,byte subtype,byte user,byte param,byte param1,short length,byte[] data)
	{
		// Dispatches on frametype. A frametype with no case changes nothing, and the true result
		// is ignored by doDecode.
		switch (frametype) 
		{
			case MsgData.CMD_SYSTEM_DATA:
				DefData.SysData108.ByteToSys108(data);
				
				byte[] a=new byte[6];
				a[0]=frametype;
				a[1]=subtype;
				SenUpdateACtivityMsg(a);
				// After system data arrives, a mode-data request is queued next on the shared msg.
				ManageClientConServer.msg.WriteData108(DefData.SysData108.getDeviceid(),cmd,MsgData.CMD_MODE_DATA, (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00);
				break; 
			case MsgData.PC_REMOTE:
				if(data.length < 7)
					break;
				// Status byte data[6] equal to 1 only matters while nConnType is 0. It switches
				// the type to 2 and sends a system-data request at once through clent; any other
				// status is forwarded to the screen.
				if(data[6]==0x01)
				{
					if(DefData.nConnType == 0)
					{
						DefData.nConnType = 2;
						MsgData msg=new MsgData();
						msg.WriteData108(DefData.SysData108.getDeviceid(),DefData.CurProduct, MsgData.CMD_SYSTEM_DATA, (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00);	
						byte buff[]=msg.getByteArray();
						ManageClientConServer.clent.sendMessage(buff);
					}
				}
				else
				{
					byte[] b=new byte[6];
					b[0]=frametype;
					b[1]=data[6];
					SenUpdateACtivityMsg(b);
				}
				break;
			case MsgData.CMD_CH_RELAYSWITCH:
					if(data.length < 1)
						break;
					// data[0] is stored as the state of the channel numbered by param.
					DefData.Mode.setChannelStatue(param, data[0]);
					
					byte[] b=new byte[6];
					b[0]=frametype;
					SenUpdateACtivityMsg(b);
				break;
			case MsgData.CMD_MODE_DATA://模式信息的回复
				if(data.length < 1)
					break;
				DefData.Mode.ByteArrayToModeData(data);
				
				byte[] d=new byte[6];
				d[0]=frametype;
				d[1]=data[0];
				SenUpdateACtivityMsg(d);
				break;
			case MsgData.PC_SHAKE_HANDS://心跳包
				// The heartbeat needs 9 bytes: data[1..4] hold the total current, data[5..6] the
				// voltage as a short, and data[7] and data[8] the over-current and over-voltage
				// protection flags.
				if(data.length < 9)
					break;
				byte[] g1=new byte[4];
				System.arraycopy(data, 1, g1, 0, 4);
				DefData.SysData108.setTotalCurrent(g1);
				
				byte[] g2=new byte[2];
				System.arraycopy(data, 5, g2, 0, 2);
				DefData.SysData108.setGetvoltage(MsgData.Transform.ByteArrayToShort(g2));
				
				DefData.g_cOverCurrentProtect=data[7];
				DefData.g_cOverVoltageProtect=data[8];
				
				byte[] c=new byte[6];
				c[0]=frametype;
				c[1]=data[0];
				SenUpdateACtivityMsg(c);
				
				// data[0] picks the follow-up request: 1 asks for system data, 2 for mode data and
				// 3 for a device refresh; other values ask for nothing.
				if(1 == data[0])
				{
					ManageClientConServer.msg.WriteData108(DefData.SysData108.getDeviceid(),cmd,MsgData.CMD_SYSTEM_DATA, (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00);
				}
				else if(2 == data[0])
				{
					ManageClientConServer.msg.WriteData108(DefData.SysData108.getDeviceid(),cmd,MsgData.CMD_MODE_DATA, (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00);
				}
				else if(3 == data[0])
				{
					ManageClientConServer.msg.WriteData108(DefData.SysData108.getDeviceid(),cmd,MsgData.CMD_DEVICE_FRESH, (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00);
				}
				
				break;
			case MsgData.CMD_SYSTEM_SETTING:
				// A scene-load reply sets the loaded id from user and parses the mode payload. A
				// reply with param1 of 0 is only forwarded.
				if(MsgData.DATA_ID_MODELOAD == param1)
				{
					System.out.println("场景调用"+user+"回复");
					DefData.SysData108.setLoadid(user);
					DefData.Mode.ByteArrayToModeData(data);
					byte[] f=new byte[6];
					f[0]=frametype;
					f[1]=subtype;
					f[2]=user;
					f[3]=param;
					f[4]=param1;
					SenUpdateACtivityMsg(f);
				}
				else if(param1 == 0x00)
				{
					byte[] e=new byte[6];
					e[0]=frametype;
					e[1]=subtype;
					e[2]=user;
					e[3]=param;
					e[4]=param1;
					SenUpdateACtivityMsg(e);
				}
				break;
		}
		return true;
	}
	
	//处理通道控制协议的回复
	private boolean ProcData(byte frametype,byte subtype,byte user,byte param,byte param1,byte[] data)
	{
		// Handles channel-control replies. The AA, system and relay replies flip the stored state
		// rather than reading a value from the payload.
		switch (frametype) {
		case MsgData.PC_AA:
			if((1 == subtype)&&(param1 == 0x00)&&(param >= 0)&&(param < DefData.ChData.length))//单通道控制
			{
				boolean bSend=false;//是否是发送的本机命令
				// Bit param of nSendChData marks a command sent from here. For example, param 3
				// with nSendChData 0b1000 finds the bit set, clears it to 0 and toggles channel 3;
				// a reply without the bit is ignored.
				short nShort=(short) (DefData.nSendChData >> param & 1);
				if(nShort>0)//发送的
				{
					DefData.nSendChData &= ~(1<<param);
					bSend = true;
				}
				if(bSend)
				{
					if(DefData.ChData[param].getStatus()==0)//根据回复的结果改变状态
						 DefData.ChData[param].setStatus((byte)0x01);
					else
						 DefData.ChData[param].setStatus((byte)0x00);
					byte[] e=new byte[6];
					e[0]=frametype;
					e[1]=subtype;
					e[2]=user;
					e[3]=param;
					e[4]=param1;
					SenUpdateACtivityMsg(e);
				}
			}
			else if(MsgData.DATA_TYPE_SYSTEM == subtype)
			{
				if(MsgData.SYS_DATA_ONOFFSTATUS == param1)
				{
					System.out.println("点击电源开关的回复\n");
					if(DefData.SysData.getOnoffstatue() == (byte)0x00)
						 DefData.SysData.setOnoffstatue((byte)0x01);
					else
						 DefData.SysData.setOnoffstatue((byte)0x00);
					byte[] e=new byte[6];
					e[0]=frametype;
					e[1]=subtype;
					e[2]=user;
					e[3]=param;
					e[4]=param1;
					SenUpdateACtivityMsg(e);
				}
				else if(MsgData.SYS_DATA_DEVICE_ID == param1)
				{
					byte[] e=new byte[6];
					e[0]=frametype;
					e[1]=subtype;
					e[2]=user;
					e[3]=param;
					e[4]=param1;
					SenUpdateACtivityMsg(e);
				}
			}
			else if((MsgData.DATA_TYPE_CHRELAY == subtype)&&(param >= 0)&&(param < DefData.RelayStatus.length))
			{
				System.out.println("点击单个通道状态的回复\n");
				// The reply only confirms the click, so the relay state is inverted locally.
				if(DefData.RelayStatus[param] == 0)
				{
					DefData.RelayStatus[param] = 1;
				}
				else
				{
					DefData.RelayStatus[param] = 0;
				}
				
				byte[] e=new byte[6];
				e[0]=frametype;
				e[1]=subtype;
				e[2]=user;
				e[3]=param;
				e[4]=param1;
				SenUpdateACtivityMsg(e);
			}
			break;
		case MsgData.PC_REMOTE:
			if(data.length < 7)
				break;
			if(data[6] == (byte)0x01)
			{
				// Same upgrade rule as the 108 handler, except it requests PC_READ_ID system data
				// through WriteData.
				if(DefData.nConnType == 0)
				{
					DefData.nConnType = 2;
					MsgData msg=new MsgData();
					msg.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_READ_ID, MsgData.DATA_TYPE_SYSTEM, (byte)0x00,(byte)0x00,(byte)0x00);	
					byte buff[]=msg.getByteArray();
					ManageClientConServer.clent.sendMessage(buff);
				}
			}
			else
			{
				{
					byte[] f=new byte[6];
					f[0]=frametype;
					f[1]=data[6];
					SenUpdateACtivityMsg(f);
				}
			}
			break;
		case MsgData.PC_READ_ID://回读系统信息
			System.out.println("回读系统信息\n");
			// Relay states are copied byte by byte for the first CH_MAX_214_NUM channels, and only
			// when the payload is at least that long.
			if((MsgData.DATA_TYPE_CHRELAY == subtype)&&(data.length >= MsgData.CH_MAX_214_NUM))
			{
				for(int x=0;x<MsgData.CH_MAX_214_NUM;x++)
					DefData.RelayStatus[x] = data[x];
				
				byte[] b=new byte[6];
				b[0]=frametype;
				b[1]=subtype;
				SenUpdateACtivityMsg(b);
			}
			else if(MsgData.DATA_TYPE_SYSTEM == subtype)
			{
				DefData.SysData.Byte2Sys(data);
				
				byte[] b=new byte[6];
				b[0]=frametype;
				b[1]=subtype;
				SenUpdateACtivityMsg(b);
				
				// After the system info arrives, a PC_READ_GROUP request is chained to fetch the
				// channel settings.
				ManageClientConServer.msg.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_READ_GROUP, (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00);
				System.out.println("回读通道信息");
			}
			break;
		case MsgData.PC_READ_GROUP:
			System.out.println("回读场景信息\n");
			if(data.length < MsgData.CH_MAX_214_NUM*Option.LenOption)
				break;
			// Each channel takes LenOption bytes in order, so channel x starts at offset
			// x*LenOption.
			for(int x=0,Position=0;x<MsgData.CH_MAX_214_NUM;x++,Position+=Option.LenOption)//数据依次拆为每个通道信息
			{
				byte[] b=new byte[Option.LenOption];
				System.arraycopy(data, Position, b, 0, Option.LenOption);
				DefData.ChData[x].ByteArrayToOption(b);
			}
			// A positive user byte is taken as the loaded scene id; 0 or a negative value keeps
			// the current one.
			if(user>0)//有效场景
			{
				DefData.SysData.setLoadid(user);
			}
			
			byte[] a=new byte[6];
			a[0]=frametype;
			a[1]=subtype;
			a[2]=user;
			a[3]=param;
			a[4]=param1;
			SenUpdateACtivityMsg(a);
			break;
		case MsgData.PC_SHAKE_HANDS://心跳包回复
				System.out.println("心跳回复\n");
				// This layout extends the 108 heartbeat: data[9] flags a relay re-read, data[10]
				// is the on/off state and data[11] the cascade value, so 12 bytes are needed.
				if(data.length < 12)
					break;
				
				byte[] c1=new byte[4];
				System.arraycopy(data, 1, c1, 0, 4);
				float m_current=DataTypeTransform.getFloat(c1);
				DefData.SysData.setTotalCurrent(m_current);
				
				byte[] c2=new byte[2];
				System.arraycopy(data, 5, c2, 0, 2);
				short m_volt=MsgData.Transform.ByteArrayToShort(c2);
				DefData.SysData.setGetvoltage(m_volt);
				
				DefData.g_cOverCurrentProtect=data[7];
				DefData.g_cOverVoltageProtect=data[8];
				
				byte b9=data[9];
				
				DefData.SysData.setOnoffstatue(data[10]);
				DefData.m_cCascade = data[11];
				
				byte[] b=new byte[6];
				b[0]=frametype;
				SenUpdateACtivityMsg(b);
				
				// A set relay flag takes priority; only when it is 0 or negative does data[0]
				// choose between a system read (1) and a group read (2).
				if(b9 > 0)
				{
					ManageClientConServer.msg.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_READ_ID,MsgData.DATA_TYPE_CHRELAY,(byte)0x00, (byte)0x00,(byte)0x00);
				}
				else if(1 == data[0])
				{
					ManageClientConServer.msg.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_READ_ID,MsgData.DATA_TYPE_SYSTEM,(byte)0x00, (byte)0x00,(byte)0x00);
				}
				else if(2 == data[0])
				{
					ManageClientConServer.msg.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_READ_GROUP,(byte)0x00,(byte)0x00, (byte)0x00,(byte)0x00);
				}
			break;
		}
		return true;
	}

	private void SenUpdateACtivityMsg(byte[] msg)
	{  
		//获取当前前台Activity  
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
		// Only the top task is checked; with no task left, no screen is there to tell.
		List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
		if(tasks.isEmpty())
			return;
		ComponentName cn = tasks.get(0).topActivity;  

		Log.d("", "package:" + cn.getPackageName());// 包名  
		Log.d("", "class:" + cn.getClassName());// 类名  
		// Only the three named activities receive the summary, each under its own action string
		// with the bytes in the "message" extra. Any other foreground screen gets nothing.
		if(cn.getClassName().equals("com.brivofen.powersequencerapp.MainActivity"))
		{  
			//发广播
			Intent intent =new Intent("com.brivofen.powersequencerapp.mainact"); 
			intent.putExtra("message", msg);
			context.sendBroadcast(intent);
		}
		else if(cn.getClassName().equals("com.brivofen.powersequencerapp.SettingActivity"))
		{  
			//发广播
			Intent intent =new Intent("com.brivofen.powersequencerapp.settingact"); 
			intent.putExtra("message", msg);    
			context.sendBroadcast(intent);
			
		}
		else if(cn.getClassName().equals("com.brivofen.powersequencerapp.Setting108Activity"))
		{  
			//发广播
			Intent intent =new Intent("com.brivofen.powersequencerapp.setting108act"); 
			intent.putExtra("message", msg);    
			context.sendBroadcast(intent);
		}     
	}  
	
}
