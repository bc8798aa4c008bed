/*
 * Runnable that opens a MINA TCP connection to HOST:PORT and sends string or byte messages through
 * one session held in a static field. run calls init, which builds a connector with codec and
 * logging filters, then blocks until the connect attempt ends. On failure it disposes the
 * connector and broadcasts a six-byte connection-status message to whichever of three app
 * activities is in front. CloseSession sends a product-specific exit command, waits briefly,
 * force-closes the session and clears the shared send flag. ManageClientConServer.msg must be
 * assigned before run, or init fails on its first line.
 */
package com.brivofen.powersequencerapp.comunicate;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivofen.powersequencerapp.MsgData;
import com.brivofen.powersequencerapp.struct.DefData;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaClientThread implements Runnable {
	/** 远程客户端 */
	public NioSocketConnector connector = null;
	private Context context;
    /** 跟远程服务器的IP，端口号 */
    public String HOST;
    public int PORT;
    /** 跟远程服务器的session */
    public static IoSession ioSession;
    
	/**
	 * Only stores the arguments; no connection exists until run or init is called.
	 */
	public MinaClientThread(Context context,String host, int port) {
		super();
		this.context = context;
		this.HOST = host;
		this.PORT = port;
	}
    
	public void run() {
		this.init();
	}
	
	/**
     * 初始化
     */
    public void init() {
    	
    	// Throws NullPointerException if ManageClientConServer.msg has not been assigned yet.
    	ManageClientConServer.msg.setSendStatus(0);
    	
        connector = new NioSocketConnector();
        // 设置编码
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MessageCodecFactory(context)));  
        
        // 日志
        LoggingFilter loggingFilter = new LoggingFilter();
        loggingFilter.setMessageReceivedLogLevel(LogLevel.INFO);
        loggingFilter.setMessageSentLogLevel(LogLevel.INFO);
        connector.getFilterChain().addLast("logger", loggingFilter);
        // 设置接收缓冲区大小为10M
        connector.getSessionConfig().setReceiveBufferSize(1024 * 1024 * 10);
        
        // handler
        connector.setConnectTimeoutMillis(10000);
        connector.setHandler(new ClientIoHandler(context,connector));
        
        connector.setDefaultRemoteAddress(new InetSocketAddress(HOST, PORT));
        try {
            ConnectFuture connFuture = connector.connect();
            connFuture.awaitUninterruptibly();
            // For a failed attempt MINA's getSession throws RuntimeIoException, which the catch
            // handles the same way as the else branch.
            ioSession = connFuture.getSession();
            if (ioSession.isConnected()){
        	    System.out.println("连接成功");
            }
            else{
        	    System.out.println("重连服务器登录失败,3秒再连接一次:");
        	    // A failed attempt has no session to close, so its connector is released here.
        	    connector.dispose();
        	    // 通知当前界面网络断开
        	    byte[] data = new byte[6];
        	    data[0] = MsgData.CMD_CONNECT_STATUS;
        		data[1] = 0x02;
        		SenUpdateACtivityMsg(data);
            }
        } catch (RuntimeIoException e) {
            System.err.println("Failed to connect.");
            connector.dispose();
            byte[] data = new byte[6];
    	    data[0] = MsgData.CMD_CONNECT_STATUS;
    		data[1] = 0x02;
    		SenUpdateACtivityMsg(data);
        }
    }
    
    /**
     * A null session makes this do nothing, and a disconnected one triggers reconnect; in neither
     * case is the message sent.
     */
    public void sendMessage(String message) {
        try {
            if (ioSession != null) {
                if (ioSession.isConnected()) {
                	ioSession.write(message);
                	System.out.println("send message "+message);
                } else {
                    // 重连机制
                    reconnect();
                }
            }
        } catch (RuntimeIoException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns 1 once the write is queued and 0 otherwise. Unlike the string version, a
     * disconnected session is closed here rather than reconnected.
     */
    public int sendMessage(byte[] data) {
        // CloseSession on another thread may clear the shared ioSession at any time.
        IoSession ioSession = MinaClientThread.ioSession;
        try {
            if (ioSession != null) {
                if (ioSession.isConnected())
                {
                	IoBuffer buf = IoBuffer.allocate(data.length);
                	buf.put(data);
                	// flip resets the position to 0 and caps the limit at the data length; for 10
                	// bytes, position 10 becomes position 0, limit 10, so the whole array is
                	// written.
                	buf.flip();
                	ioSession.write(buf);
                	System.out.println("send message succesful");
                	return 1;
                }else {
                	ioSession.close();
                	System.out.println("close ioSession");
                	return 0;
                }
            }
        } catch (RuntimeIoException e) {
            e.printStackTrace();
            System.out.println("send message throw Exception");
        }
        return 0;
    }
    
    public boolean IsConnect(){
    	IoSession ioSession = MinaClientThread.ioSession;
    	if(ioSession == null){
    		return false;
    	}else{
    		if(ioSession.isConnected()){
    			return true;
    		}else{
    			return false;
    		}
    	}
    }
    
    public void CloseSession() {
        if (ioSession != null) {
        	// S214 frames use WriteData with the SysData device id, while every other product uses
        	// WriteData108 with SysData108's id and the current product code.
        	if (MsgData.PRODUCT_S214 == DefData.CurProduct) {
        		MsgData msgData = new MsgData();
        		msgData.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_REMOTE_EXIT, (byte)0,(byte)0,(byte)0,(byte)1 );
        		msgData.setBuf(MsgData.Transform.StringToHex(DefData.ConnDevice));
        		sendMessage(msgData.getByteArray());
        	}else {
        		MsgData msgData = new MsgData();
        		msgData.WriteData108(DefData.SysData108.getDeviceid(), DefData.CurProduct, MsgData.PC_REMOTE_EXIT, (byte)0,(byte)0,(byte)0,(byte)1 );
        		msgData.setBuf(MsgData.Transform.StringToHex(DefData.ConnDevice));
        		sendMessage(msgData.getByteArray());
        	}
        	
        	try {
				// close(true) below drops pending writes, so this 200 ms pause gives the exit
				// message time to go out.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	ioSession.close(true);
            // Clearing the shared field makes IsConnect return false and both sendMessage methods
            // skip sending.
            ioSession = null;
            ManageClientConServer.lock.lock();
            ManageClientConServer.m_bSendStatus = false;
            ManageClientConServer.lock.unlock();
        }
    }
    
    /**
     * Reuses the connector, filters and default address from init, so init must have run first; if
     * getSession throws, ioSession keeps the old disconnected session.
     */
    private void reconnect() {
        try {
            ConnectFuture connFuture = connector.connect();
            connFuture.awaitUninterruptibly();
            ioSession = connFuture.getSession();
        } catch (RuntimeIoException e) {
            System.err.println("Failed to connect.");
            e.printStackTrace();
        }
    }
    
    /**
     * Only the top running task is checked. If there is none, or the foreground activity is none of
     * the three listed below, no broadcast is sent.
     */
    private void SenUpdateACtivityMsg(byte[] data){		
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return;
        }
        ActivityManager.RunningTaskInfo ar = tasks.get(0);
        // 当前前台activity
        ComponentName cn = ar.topActivity;
        Log.d("", "package:"+cn.getPackageName());
        Log.d("", "class:"+cn.getClassName());
		
		// The exact class name of the top activity selects the broadcast action, and the status
		// bytes travel in the "message" extra.
		if(cn.getClassName().equals("com.brivofen.powersequencerapp.MainActivity")){
			Intent intent = new Intent("com.brivofen.powersequencerapp.mainact");			
			intent.putExtra("message", data);
			context.sendBroadcast(intent);
		}else if (cn.getClassName().equals("com.brivofen.powersequencerapp.SettingActivity")) {
			Intent intent = new Intent("com.brivofen.powersequencerapp.settingact");			
			intent.putExtra("message", data);
			context.sendBroadcast(intent);
		}else if (cn.getClassName().equals("com.brivofen.powersequencerapp.Setting108Activity")) {
			Intent intent = new Intent("com.brivofen.powersequencerapp.setting108act");			
			intent.putExtra("message", data);
			context.sendBroadcast(intent);
		}
	}
}
