/*
 * Static registry that maps device ids to MinaClientThread instances and holds process-wide
 * connection state. MinaClientThread resets the shared msg before connecting, and clears
 * m_bSendStatus under lock when it closes a session.
 */
package com.brivofen.powersequencerapp.comunicate;

import com.brivofen.powersequencerapp.MsgData;
import com.brivofen.powersequencerapp.struct.DefData;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ManageClientConServer {
	/**
	 * Raw map keyed by device id; the getter must cast its values back to MinaClientThread.
	 */
	private static HashMap hm = new HashMap();
	public static int nScreenWidth = 0;
	public static int nScreeHeight = 0;
	public static int nDensity = 0;
	/** 客户端线程实例 */
	public static MinaClientThread clent = null;
	public static int nCount = 0;
	public static Lock lockCount = new ReentrantLock();
	/** 发送状态 true:发送  false:未发送*/
    public static boolean m_bSendStatus = false;
    /** 发送状态锁 */
    public static Lock lock = new ReentrantLock();
    public static MsgData msg = null;
	
	/**
	 * 添加在线客户线程
	 * 
	 * @param devicesId
	 *            设备id
	 * @param clientConServerThread
	 *            客户线程
	 */
	public static void addClientConServerThread(String devicesId,
			MinaClientThread clientConServerThread) {
		// Adding a second thread under an existing device id replaces the first one.
		hm.put(devicesId, clientConServerThread);
	}

	/**
	 * 通过设备id取到在线的线程
	 * @param devicesId 设备id
	 */
	public static MinaClientThread getClientConServerThread(String devicesId) {
		// Returns null when nothing was added under this id.
		return (MinaClientThread) hm.get(devicesId);
	}
	
	public void ByteArray2Sys(byte[] arr) {
		DefData.SysData.Byte2Sys(arr);
	}
}
