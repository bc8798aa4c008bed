/*
 * Handles Apache MINA session events for the client connection. When a session opens, it writes
 * one first message, chosen by DefData.nConnType and DefData.CurProduct. When a session closes, it
 * disposes the connector and broadcasts a connect-status frame to whichever of three activities is
 * on top. sessionCreated sets the idle time. The context serves both the activity lookup and the
 * broadcasts. The connector passed to the constructor is disposed here once its session closes.
 */
package com.brivofen.powersequencerapp.comunicate;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivofen.powersequencerapp.MsgData;
import com.brivofen.powersequencerapp.struct.DefData;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.util.List;

public class ClientIoHandler extends IoHandlerAdapter {
    public IoSession ioSession;
    private Context context;
    public NioSocketConnector connector;
    /**
     * The connector is kept so that sessionClosed can dispose it. The context must be able to
     * reach ActivityManager and send broadcasts.
     */
    public ClientIoHandler(Context context,NioSocketConnector connector){
        this.context=context;
        this.connector = connector;
    }

    public IoSession getIoSession(){return ioSession;}

    private void releaseSession(IoSession session) throws Exception{
        System.out.println("releaseSession");
        if (session.isConnected()){
            session.close(true);
        }
    }
    @Override
    public void messageSent(IoSession session, Object message)throws Exception{

    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        System.out.println("连接断开\n");
        if (session != null) {
            if (session.isConnected()) {
                // If the session still reports being connected, this blocks until its close future
                // completes, and only then makes the final close call.
                session.getCloseFuture().awaitUninterruptibly();// 等待连接断开
            }
            session.close(); // 最后确定关闭连接
        }
        // Each connect makes a new connector; this one has served its only session.
        connector.dispose();
        // Six bytes: CMD_CONNECT_STATUS in byte 0 and 0x00 in byte 1. Bytes 2 to 5 stay zero from
        // array initialisation. The frame reaches receivers as the "message" extra.
        byte[] err = new byte[6];
        err[0] = MsgData.CMD_CONNECT_STATUS;
        err[1] = 0x00;
        SenUpdateACtivityMsg(err);
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception{
        // When nConnType is 0, a PC_REMOTE command is sent with DefData.ConnDevice, converted by
        // StringToHex, as its payload. Any other value sends a read request instead: PC_READ_ID
        // for S214 and CMD_SYSTEM_DATA otherwise. S214 frames use WriteData with DefData.SysData's
        // id; every other product uses WriteData108 with DefData.SysData108's id and the product
        // code.
        if(DefData.nConnType == 0) {
            if(MsgData.PRODUCT_S214 == DefData.CurProduct) {
                MsgData msg = new MsgData();
                msg.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_REMOTE,(byte) 0x00 , (byte) 0x00, (byte) 0x00, (byte) 0x01);
                msg.setBuf(MsgData.Transform.StringToHex(DefData.ConnDevice));
                byte[] buf = msg.getByteArray();
                // The buffer is sized exactly to the frame. flip sets the limit to the bytes
                // written and the position to 0; without it, the buffer would have no remaining
                // bytes for MINA to write.
                IoBuffer ioBuffer = IoBuffer.allocate(buf.length);
                ioBuffer.put(buf);
                ioBuffer.flip();
                session.write(ioBuffer);
            }else {
                MsgData msg = new MsgData();
                msg.WriteData108(DefData.SysData108.getDeviceid(),DefData.CurProduct,MsgData.PC_REMOTE,(byte) 0x00 , (byte) 0x00, (byte) 0x00, (byte) 0x01);
                msg.setBuf(MsgData.Transform.StringToHex(DefData.ConnDevice));
                byte[] buf = msg.getByteArray();
                IoBuffer ioBuffer = IoBuffer.allocate(buf.length);
                ioBuffer.put(buf);
                ioBuffer.flip();
                session.write(ioBuffer);
            }
        }else {
            if(MsgData.PRODUCT_S214 == DefData.CurProduct) {
                MsgData msg = new MsgData();
                msg.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_READ_ID, MsgData.DATA_TYPE_SYSTEM, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                byte[] buf = msg.getByteArray();
                IoBuffer ioBuffer = IoBuffer.allocate(buf.length);
                ioBuffer.put(buf);
                ioBuffer.flip();
                session.write(ioBuffer);
            }else{
                MsgData msg = new MsgData();
                msg.WriteData108(DefData.SysData108.getDeviceid(),DefData.CurProduct,MsgData.CMD_SYSTEM_DATA,(byte) 0x00 , (byte) 0x00, (byte) 0x00, (byte) 0x00);
                byte[] buf = msg.getByteArray();
                IoBuffer ioBuffer = IoBuffer.allocate(buf.length);
                ioBuffer.put(buf);
                ioBuffer.flip();
                session.write(ioBuffer);
            }
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
            throws Exception {
        System.out.println("连接异常\n");
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception{
        // MINA idle times are given in seconds, so 60000 means a BOTH_IDLE event after about 16.7
        // hours with no reads or writes.
        session.getConfig().setIdleTime( IdleStatus.BOTH_IDLE, 60000 );
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status)throws Exception{
        if (status == IdleStatus.BOTH_IDLE){
        }
    }

    /**
     * Only the three listed activities get the broadcast; with any other activity on top, the
     * message is dropped, as it is with no task at all.
     */
    private void SenUpdateACtivityMsg( byte[] buf){
        // The top activity is looked up at broadcast time rather than recorded, so the status
        // follows whatever screen is in front when the session closes.
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获取正在运行的activity列表
        final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return;
        }
        // getRunningTasks(1) returns at most the frontmost task, and its topActivity names the
        // activity currently shown.
        final ComponentName cn = tasks.get(0).topActivity;
        // 显示正在活动的activity信息
        Log.d("","package:"+cn.getPackageName());
        Log.d("","class:"+cn.getClassName());
        // Each listed activity maps to its own broadcast action string; the frame travels as a
        // byte array in the "message" extra.
        if (cn.getClassName().equals("com.brivofen.powersequencerapp.MainActivity")) {
            Intent intent = new Intent("com.brivofen.powersequencerapp.mainact");
            intent.putExtra("message",buf);
            context.sendBroadcast(intent);
        }else if(cn.getClassName().equals("com.brivofen.powersequencerapp.SettingActivity")){
            Intent intent = new Intent("com.brivofen.powersequencerapp.settingact");
            intent.putExtra("message",buf);
            context.sendBroadcast(intent);
        }else if(cn.getClassName().equals("com.brivofen.powersequencerapp.Setting108Activity")){
            Intent intent = new Intent("com.brivofen.powersequencerapp.setting108act");
            intent.putExtra("message",buf);
            context.sendBroadcast(intent);
        }
    }
}
