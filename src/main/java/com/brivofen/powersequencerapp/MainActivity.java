/*
 * Runs the device-picker screen. It finds sequencer devices on the local Wi-Fi by UDP broadcast,
 * lists them in a grid alongside relay entries kept in shared preferences, and opens a connection
 * to the one the user selects. The discovery thread adds to data_list and sends an in-app
 * broadcast; MainBroadcastReceiver handles that broadcast on the UI thread to redraw the grid,
 * report connection status and move on to a settings screen. The connect path starts a
 * MinaClientThread and shows a loading dialog, which a status dialog or a 10-second handler
 * message closes. A 100 ms timer task, created once and held in DefData, sends handshakes and
 * periodic PC_REMOTE frames and drops a silent session, sharing a flag and a counter with
 * ManageClientConServer under its locks.
 */
package com.brivofen.powersequencerapp;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;
import com.brivofen.powersequencerapp.comunicate.MinaClientThread;
import com.brivofen.powersequencerapp.struct.DefData;
import com.brivofen.powersequencerapp.struct.MachineInfo;
import com.brivofen.powersequencerapp.struct.ModeData;
import com.brivofen.powersequencerapp.struct.Option;
import com.brivofen.powersequencerapp.struct.Sys;
import com.brivofen.powersequencerapp.struct.Sys108;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds per-instance UI state only. Connection state lives in static fields of DefData and
 * ManageClientConServer, so it stays in place when SettingActivity or Setting108Activity takes
 * over from this screen.
 */
public class MainActivity extends AppCompatActivity 
{
	//控件
    private EditText edtIP = null;
    private Button btnSearch = null;
    private Button btnAddDevice = null;
    private Button btnDelDevice = null;
    private Button btnconnect = null;
    private Button btnDemo = null;

    //GridView值
    private GridView griddevice = null;
    // The search thread adds to it while the grid reads it on the UI thread.
    private List<Map<String, Object>> data_list = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private SimpleAdapter sim_adapter = null;
    /**
     * Index into data_list of the highlighted grid item, or -1 when nothing is selected. Search,
     * delete and add all reset it to -1 because each of them rebuilds the list.
     */
    private int nCurSelGview = -1;

    //添加对话框值
    Dialog SceneEditDialog = null;
    View viewSceneEdit = null;
    TextView txtSceneTitle = null;
    CheckBox checkdeviceName = null;
    EditText edtSceneName = null;
    TextView txtSceneTips = null;
    private Button btnSceneOK = null;
    private Button btnSceneCancel = null;
    
    private MulticastSocket ms = null;
    private DatagramPacket dataPacket = null;
    private MainBroadcastReceiver br = null;
    
    /**
     * Loading dialog shown while a connection is being attempted. It is closed by the handler
     * timeout, by the OK button of a status dialog, or by a data-ready branch of the receiver.
     */
    private Dialog mWeiboDialog = null;
    
    /**
     * The running discovery thread, if any. It is closed before a new search, a connect or the
     * demo, so its socket closes and its multicast lock is released.
     */
    private udpBroadCast udp = null;
    
    private boolean isFirstUse = true;
    
    /**
     * Default channel settings. onCreate decodes this same array into every Option in
     * DefData.ChData the first time DefData.SysData is created.
     */
    private byte[] byteOption = {1, 1, 1, 1,   1, 1, 1, 1,   
    							 13, 14, 15, 16, 
    							 13, 14, 15, 16, 
    							 13, 14, 15, 16, 
    							 13, 14, 15, 16, 
    							 13, 14, 15, 16,
    							 13, 14, 15, 16, 
    							 13, 14, 15, 16, 
    							 13, 14, 15, 16, 
    							 13, 14, 15, 16, 
    							 13, 14, 15, 16,
    							 13, 14, 15, 16, 
    							 13, 14, 15, 16,
    							 13, 14, 15, 16,
    							 13, 14, 15, 16,
    							 13, 14, 15, 16,
    							 13, 14, 15, 16};
    
    /**
     * Default mode data, decoded into DefData.Mode only while that field is null.
     */
    private byte[] szModeData = {1, 1, 1, 1,   1, 1, 1, 1,   
    							 8, 13, 14, 15, 16, 
    							 8, 13, 14, 15, 16, 
    							 8, 13, 14, 15, 16, 
    							 8, 13, 14, 15, 16,
    							 0, 0,  0,  0,
    							 0, 0,  0,  0,
    							 0, 0,  0,  0,
    							 0, 0,  0,  0,
    							 0, 0,  0,  0,
    							 0, 0,  0,  0,
    							 0, 0,  0,  0,
    							 0, 0,  0,  0};
    
    /**
     * Created during construction on the main thread, so messages run there. Message 1 is the
     * connect timeout posted 10 s after a connection starts; it closes the loading dialog unless a
     * failure status removed it first.
     */
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				WeiboDialogUtils.closeDialog(mWeiboDialog);
				break;
				
			default:
				break;
			}
		}
    };
    
    /**
     * Counts ticks only while DefData.nConnType is 2, because the && skips the increment for other
     * types. It resets to 0 after each PC_REMOTE send.
     */
    private int nTimerRemout = 0;
    
    /**
     * Scheduled by onCreate to run first after 6 s and then every 100 ms on the Timer thread. It
     * does nothing until a client exists and reports a connection.
     */
    private TimerTask task = new TimerTask() {
		
		@Override
		public void run() {
			if(null != ManageClientConServer.clent && ManageClientConServer.clent.IsConnect())
			{
				// For a relay connection this branch wins once every 151 ticks, since the counter
				// must pass 150. At 100 ms a tick that is about every 15.1 s; on every other tick
				// the handshake branch below runs instead.
				if(DefData.nConnType == 2 && ++nTimerRemout > 150)
				{
					nTimerRemout = 0;
					// S214 frames are built with WriteData, other products with WriteData108 plus
					// the product code. Both carry the remote id parsed from DefData.ConnDevice.
					if(MsgData.PRODUCT_S214 == DefData.CurProduct)
					{
						MsgData msg = new MsgData();
					    msg.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_REMOTE, (byte)0, (byte)0, (byte)0, (byte)1);
					    msg.setBuf(MsgData.Transform.StringToHex(DefData.ConnDevice));
					    msg.WriteDataEx();
					}
					else
					{
						MsgData msg = new MsgData();
						msg.WriteData108(DefData.SysData108.getDeviceid(), DefData.CurProduct, MsgData.PC_REMOTE, (byte)0, (byte)0, (byte)0, (byte)1);
					    msg.setBuf(MsgData.Transform.StringToHex(DefData.ConnDevice));
					    msg.WriteDataEx();
					}
				}
				else
				{
					// m_bSendStatus is shared with the client side, so it is read and cleared
					// under ManageClientConServer.lock. A tick sends at most one frame, and only
					// when the flag was set.
					ManageClientConServer.lock.lock();
					boolean bFlag = ManageClientConServer.m_bSendStatus;
					ManageClientConServer.lock.unlock();
					
					if(bFlag)
					{
						ManageClientConServer.lock.lock();
						ManageClientConServer.m_bSendStatus = false;
						ManageClientConServer.lock.unlock();
						
						// A pending shared message whose send status is 1 is sent again as it is.
						// Otherwise a fresh handshake frame for the current product is built and
						// sent.
						if(ManageClientConServer.msg.getSendStatus() == 1)
						{
							ManageClientConServer.msg.WriteDataEx();
						}
						else {
							MsgData msg = new MsgData();
							if(MsgData.PRODUCT_S214 == DefData.CurProduct)
							{
								msg.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_SHAKE_HANDS, (byte)0, (byte)0, (byte)0, (byte)0);
							}
							else {
								msg.WriteData108(DefData.SysData108.getDeviceid(), DefData.CurProduct, MsgData.PC_SHAKE_HANDS, (byte)0, (byte)0, (byte)0, (byte)0);
							}
							msg.WriteDataEx();
						}
					}
				}
				
				// nCount is post-incremented, so the value tested below is the one from before
				// this tick. In this task it only grows, by one per connected tick.
				ManageClientConServer.lockCount.lock();
				int nCount = ManageClientConServer.nCount++;
				ManageClientConServer.lockCount.unlock();
				
				// After more than 50 ticks, about 5 s, the send flag is raised here. The next tick
				// then sends a frame even if nothing else set the flag.
				if(nCount > 50)
				{
					ManageClientConServer.lock.lock();
					ManageClientConServer.m_bSendStatus = true;
					ManageClientConServer.lock.unlock();
				}
				
				System.out.println("==============count=" + nCount + "================\n");
				
				// Past 100 ticks, about 10 s at this rate, the count resets, the session closes,
				// the shared client is cleared and the connection type returns to 0. This task
				// then idles until a new client connects.
				if(nCount > 100)
				{
					ManageClientConServer.lockCount.lock();
					ManageClientConServer.nCount = 0;
					ManageClientConServer.lockCount.unlock();
					ManageClientConServer.clent.CloseSession();
					ManageClientConServer.clent = null;
					DefData.nConnType = 0;
					System.out.println("超时断开\n");
				}
			}
		}
	};
    
    AlertDialog dialog = null;
    
    /**
     * Caps the device-name field at 15 bytes in GB18030, where ASCII takes one byte and common
     * Chinese characters take two. With 7 Chinese characters (14 bytes), one ASCII letter still
     * fits but another Chinese character is refused.
     */
    InputFilter inputFilter = new InputFilter() {
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
				int dend) {
			// source是即将要输入的内容
			// dest是已经存在的内容
			try {
				// 按GB18030编码超过15字节时拒绝输入
				if ((dest.toString().getBytes("GB18030").length
						+ source.toString().getBytes("GB18030").length) > 15) {
					// The whole insertion is dropped, not trimmed to fit. dest is measured in
					// full, so text about to be replaced still counts toward the limit.
					return "";
				}

				// 删除时只删除最后一个字符
				if (source.length() < 1 && dend - dstart >= 1) {
					// Returning the deleted range minus its last character keeps those characters.
					// Deleting a selected abc therefore leaves ab.
					return dest.subSequence(dstart, dend - 1);
				}

				return source;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Reached only when the charset is unsupported; the empty result refuses the input.
			return "";
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //锁定竖屏
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Static defaults are built only while DefData.SysData is null, so coming back to this
        // screen keeps settings already loaded. Every channel from 0 to CH_MAX_214_NUM minus 1
        // gets the same defaults.
        if(null == DefData.SysData)
        {
        	DefData.SysData = new Sys();
        	for (int i = 0; i<MsgData.CH_MAX_214_NUM; i++) 
        	{
        		DefData.ChData[i] = new Option();
        		DefData.ChData[i].ByteArrayToOption(byteOption);
			}
        }
        
        if(null == DefData.SysData108)
        {
        	DefData.SysData108 = new Sys108();
        }
        
        if(null == DefData.Mode)
        {
        	DefData.Mode = new ModeData();
        	DefData.Mode.ByteArrayToModeData(szModeData);
        }
        
        // The version name is cached in DefData once. If the lookup fails it stays empty, and the
        // next creation tries again.
        if(DefData.strVersion.isEmpty())
        {
        	PackageManager packageManager = this.getPackageManager();
            // 获取当前应用的版本名
            PackageInfo packInfo;
            try {
                packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                DefData.strVersion = packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace(); 
            }
        }
        
        // The shared message that the timer task may resend must exist before the timer is
        // scheduled below.
        if(ManageClientConServer.msg == null)
        {
        	ManageClientConServer.msg = new MsgData();
        }

        //初始化控件
        InitControl();
        
        //注册广播
        if(br == null)
        {
	        IntentFilter filter = new IntentFilter();
	        //设置你要过滤的广播的Action代号
	        filter.addAction("com.brivofen.powersequencerapp.mainact");
	        // Only senders holding the SCREEN_UPDATE permission reach this receiver. It carries
	        // discovery refreshes, connection status and data-ready commands, and onDestroy
	        // unregisters it.
	        br = new MainBroadcastReceiver();
	         //接收广播
	        this.registerReceiver(br, filter, "com.brivofen.powersequencerapp.permission.SCREEN_UPDATE", null);
        }
        
        // The timer lives in DefData, so it is scheduled once per process. Later instances of this
        // activity neither reschedule it nor replace the first instance's task.
        if(DefData.timer == null)
        {
        	DefData.timer = new Timer();
        	DefData.timer.schedule(task, 6000, 100);
        }
        
        // This preference stays true until the agree button in the consent dialog writes false.
        SharedPreferences sharedPreferences = getSharedPreferences("isFirstUse", Context.MODE_PRIVATE);
        isFirstUse = sharedPreferences.getBoolean("isFirstUse", true);
        
        if(isFirstUse)
        {
        	showAgreementsTipsDialog();
        }
    }

    /**
     * Labels are reapplied from resources each time the screen starts, so they follow the current
     * resources whenever it becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //设置控件显示
        InitText();
    }

    /**
     * Pairs with the registration in onCreate, which always leaves br set.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(br);
        super.onDestroy();
    }

    private void InitControl()
    {
        // Every launch starts with this fixed default remote id. The connect handler replaces it
        // with the selected entry's name.
        DefData.ConnDevice = "108020220C4E";
    	MsgData.Transform.StringToHex(DefData.ConnDevice);
        if(edtIP == null)
        {
            edtIP = findViewById(R.id.editIP);
        }
        String strIP = "";
        edtIP.setText(strIP.toCharArray(), 0, strIP.length());

        if(griddevice == null)
        {
            // Each list map supplies image, text and ip to the three views of list_item. Its
            // product, port and conntype keys are read by the click and connect handlers.
            griddevice = findViewById(R.id.listdevice);
            //列表项显示的字段及对应控件
            String ss[] = {"image", "text", "ip"};
            int[] rr = {R.id.imgdevice, R.id.txtdevice, R.id.txtip};
            sim_adapter = new SimpleAdapter(this, data_list, R.layout.list_item, ss, rr);
            griddevice.setAdapter(sim_adapter);//配置适配器

            //添加GridView选项被点击的响应事件
            griddevice.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // The click sets DefData.CurProduct from the entry. That value later picks the
                    // frame format, the language source and which settings screen opens.
                    Map<String, Object> info = data_list.get(i);
                    String strip = (String) info.get("ip");
                    DefData.CurProduct = (Byte) info.get("product");
                    edtIP.setText(strip.toCharArray(), 0, strip.length());

                    setGridViewDeviceSel(i);
                }
            });
        }

        //查找设备按钮初始化
        btnSearch = findViewById(R.id.btnsearchdevice);
        btnSearch.setFocusable(true);
        btnSearch.setOnClickListener(new OnClickListenerSearchDevice());

        //添加对话框初始化
        LayoutInflater inflater = LayoutInflater.from(this);
        // The add-device dialog view is inflated once here and reused by OnClickListenerAddDevice
        // each time the dialog opens.
        viewSceneEdit = inflater.inflate(R.layout.scene_edit_dialog, null);
        txtSceneTitle = viewSceneEdit.findViewById(R.id.txtSceneTitle);
        checkdeviceName = viewSceneEdit.findViewById(R.id.checkdeviceName);
        checkdeviceName.setChecked(false);
        // The name field is editable only while the remote-id box is checked; the OK handler reads
        // the same box to choose its path.
        checkdeviceName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					edtSceneName.setEnabled(true);
				}
				else {
					edtSceneName.setEnabled(false);
				}
			}
		});

        edtSceneName = viewSceneEdit.findViewById(R.id.edtSceneName);
        edtSceneName.setEnabled(false);
        edtSceneName.setFilters(new InputFilter[] { inputFilter });
        edtSceneName.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(hasFocus)
				{
					DefData.ShowKeyboard(MainActivity.this, edtSceneName);
				}
				else {
					//隐藏软键盘  
					DefData.hideKeyboard(MainActivity.this, edtSceneName);
				}
			}
		});
        // Any edit clears the previous validation message that the OK handler wrote.
        edtSceneName.addTextChangedListener(new TextWatcher() 
        {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				txtSceneTips.setText("");
			}
			
			public void afterTextChanged(Editable s) {
			}
		});

        txtSceneTips = viewSceneEdit.findViewById(R.id.txtSceneTips);

        btnSceneOK = viewSceneEdit.findViewById(R.id.btnSceneOK);
        btnSceneOK.setOnClickListener(new OnClickListenerEditDialogOK());

        btnSceneCancel = viewSceneEdit.findViewById(R.id.btnSceneCancel);
        btnSceneCancel.setOnClickListener(new OnClickListenerEditDialogCancel());

        //添加设备按钮初始化
        btnAddDevice = findViewById(R.id.btnadddevice);
        btnAddDevice.setOnClickListener(new OnClickListenerAddDevice());

        //删除设备按钮初始化
        btnDelDevice = findViewById(R.id.btnDelDevice);
        btnDelDevice.setOnClickListener(new OnClickListenerDelDevice());
        
        //连接按钮初始化
        btnconnect = findViewById(R.id.btnconnectdevice);
        btnconnect.setOnClickListener(new OnClickListenerConnectDevice());
        
        //演示按钮初始化
        btnDemo = findViewById(R.id.btnDemo);
        btnDemo.setOnClickListener(new OnClickListenerDemo());
    }

    //设置Gridview的选标显示
    private void setGridViewDeviceSel(int nSelItem)
    {
        // getChildAt counts the views on screen only, from the first visible item; a scrolled-off
        // item has none.
        int nFirst = griddevice.getFirstVisiblePosition();
        // Restores the old item's white border and text, but only while its index is still in
        // range and its view is on screen.
        if(nCurSelGview >= 0 && nCurSelGview < data_list.size() && griddevice.getChildAt(nCurSelGview - nFirst) != null)
        {
            TextView txtboard = griddevice.getChildAt(nCurSelGview - nFirst).findViewById(R.id.txtborder);
            txtboard.setBackgroundResource(R.drawable.ctrl_border);
            TextView txtdevice = griddevice.getChildAt(nCurSelGview - nFirst).findViewById(R.id.txtdevice);
            txtdevice.setTextColor(Color.rgb(255, 255, 255));
            TextView txtip = griddevice.getChildAt(nCurSelGview - nFirst).findViewById(R.id.txtip);
            txtip.setTextColor(Color.rgb(255, 255, 255));
        }

        // Highlights the new item in blue. Passing -1 or an out-of-range index only clears the old
        // highlight.
        if(nSelItem >= 0 && nSelItem < griddevice.getCount())
        {
            TextView txtboard = griddevice.getChildAt(nSelItem - nFirst).findViewById(R.id.txtborder);
            txtboard.setBackgroundResource(R.drawable.ctrl_border_blue);
            TextView txtdevice = griddevice.getChildAt(nSelItem - nFirst).findViewById(R.id.txtdevice);
            txtdevice.setTextColor(Color.rgb(0, 0, 255));
            TextView txtip = griddevice.getChildAt(nSelItem - nFirst).findViewById(R.id.txtip);
            txtip.setTextColor(Color.rgb(0, 0, 255));
        }

        nCurSelGview = nSelItem;
    }

    /**
     * Returns the textual address for a host name or literal IP, or null when resolution fails. A
     * name may need a DNS lookup, which blocks the calling thread.
     */
    public String parseHostGetIPAddress(String host)
    {
        String ipAddr = null;

        try
        {
            InetAddress inetAddr=InetAddress.getByName(host);
            ipAddr = inetAddr.getHostAddress();
        }
        catch(UnknownHostException e)
        {
            e.printStackTrace();
        }

        return ipAddr;
    }

    public static boolean isRightIP(String strIp)
    {
        if(strIp == null || strIp.length() < 7 || strIp.length() > 15)
        {
            return false;
        }
        else if((strIp.charAt(0) == '.') || (strIp.charAt(strIp.length() - 1) == '.'))
        {
            return false;
        }

        String [] strAddr = strIp.split("\\.");
        if(strAddr.length != 4)
        {
            return false;
        }

        // Only digits pass, so signs and spaces are rejected before parseInt sees them.
        for(int i=0; i<4; i++)
        {
            for(int j=0; j<strAddr[i].length(); j++)
            {
                if(strAddr[i].charAt(j) < '0' || strAddr[i].charAt(j) > '9')
                {
                    return false;
                }
            }
        }

        for(int i=0; i<strAddr.length; i++)
        {
            int nData = 0;
            nData = Integer.parseInt(strAddr[i]);
            if(nData >= 0 && nData <= 255);
            else
            {
                return false;
            }
        }

        return true;
    }

    public boolean isIPAddress(String IPAddress)
    {
        String regex = "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b";
        Pattern patter = Pattern.compile(regex);
        Matcher matcher = patter.matcher(IPAddress);
        boolean isMatch = matcher.matches();
        return isMatch;
    }

    public boolean isIP(String str) {
        if(str.length() < 7 || str.length() > 15 || "".equals(str))
        {
            return false;
        }
        Pattern pattern =
                Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
        Matcher matcher = pattern.matcher(str);
        Boolean rs = matcher.find();
        if(rs)
        {
            String[] ips = str.split("\\.");
            if(ips.length == 4){
                try{
                    for(String ip : ips)
                    {
                        if(Integer.parseInt(ip)<0 || Integer.parseInt(ip)>255)
                        {
                            return false;
                        }
                    }
                }
                catch(Exception e){
                    return false;
                }
            }
            else
            {
                rs = false;
            }
        }
        return rs;
    }

    /**
     * Only btnSearch is checked, because InitControl creates all of these views together.
     */
    private void InitText()
    {
        if(btnSearch != null)
        {
            btnSearch.setText(R.string.search_device_str);
            btnAddDevice.setText(R.string.add_device_str);
            btnDelDevice.setText(R.string.remove_device_str);
            btnconnect.setText(R.string.connect_str);
            txtSceneTitle.setText(R.string.remote_connect_str);
            checkdeviceName.setText(R.string.enter_device_id_str);
            btnSceneOK.setText(R.string.confirm_str);
            btnSceneCancel.setText(R.string.cancel_stt);
        }
    }

    /**
     * Discovery thread; a new instance is made for each search. It ends when CloseBroadCast closes
     * its socket or when a send or receive fails.
     */
    private class udpBroadCast extends Thread
    {
        MulticastSocket sender = null;
        DatagramPacket dataPacket =null;
        InetAddress group = null;

        byte[] tag = new byte[256];
        byte[] probeData1 = new byte[256];
        byte[] probeData2 = new byte[256];
        /**
         * Prepares three probes: the ASCII tag, plus two WriteData108 device-data requests with
         * device id 0xFF, one with product 0 and one with S108.
         */
        public udpBroadCast(String strTag)
        {
            tag = strTag.getBytes();
            MsgData msg = new MsgData();
            msg.WriteData108((byte)0xFF, (byte)0x00, MsgData.CMD_DEVICE_DATA, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00);
            probeData1 = msg.getByteArray();
            msg.WriteData108((byte)0xFF, MsgData.PRODUCT_S108, MsgData.CMD_DEVICE_DATA, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00);
            probeData2 = msg.getByteArray();
        }

        /**
         * Closing the socket makes the blocked receive in run throw. That path releases the
         * multicast lock and returns, ending the thread.
         */
        public void CloseBroadCast() {
            if(sender != null){
                sender.close();
                sender = null;
            }
        }

        public void run()
        {
            //获取Wifi连接信息
            WifiManager wm=(WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifi=wm.getConnectionInfo();//初始化WifiInfo

            // Held while sending and receiving so Wi-Fi passes broadcast packets to this app. Both
            // return paths below release it.
            WifiManager.MulticastLock multicastLock = wm.createMulticastLock("test wifi");
            multicastLock.acquire();// 获取wifi的组播锁

            int nLocalIp=wifi.getIpAddress();//获取IP
            String ip=Formatter.formatIpAddress(nLocalIp);

            //本网段广播地址
            int ip3 = nLocalIp | (0xFF<<24);
            ip = Formatter.formatIpAddress(ip3);

            //建立用于侦测的MulticastSocket和DatagramPacket
            try {
                sender = new MulticastSocket();
                group = InetAddress.getByName(ip);

                // All three probes go to port 6001. A send failure ends the search before any
                // reply is read.
                dataPacket = new DatagramPacket(this.tag, this.tag.length, group, 6001);
                sender.send(dataPacket);

                dataPacket = new DatagramPacket(this.probeData1, this.probeData1.length, group, 6001);
                sender.send(dataPacket);

                dataPacket = new DatagramPacket(this.probeData2, this.probeData2.length, group, 6001);
                sender.send(dataPacket);

            } catch (IOException e) {
                e.printStackTrace();
                multicastLock.release();
                return;
            }

            byte[] data = new byte[256];
            Map<String, Object> mapDevice = null;

            //进入循环侦测
            while (true)
            {
                // A fresh 256-byte buffer each time keeps bytes from an earlier, longer reply out
                // of a short one.
                data = new byte[256];
                DatagramPacket resPacket = new DatagramPacket(data, 256);

                try {
                    sender.receive(resPacket);
                } catch (IOException e) {
                    e.printStackTrace();
                    multicastLock.release();
                    return;
                }

                // Tag replies start with HMAUDIO. nPos starts at 6 and is pre-incremented, so
                // fields run from index 7: name 7 to 12, address 13 to 16, mask 17 to 20, MAC 21
                // to 24, port 25 to 26, description 27 to 42, product 43 and device id 44.
                if(data[0] == 'H' && data[1] == 'M' && data[2] == 'A' && data[3] == 'U' && data[4] == 'D' && data[5] == 'I' && data[6] == 'O')//以tag开头
                {
                    int nPos = 6;
                    byte[] szDevName = new byte[6];
                    byte[] ipAddr = new byte[4];
                    byte[] ipMask = new byte[4];
                    byte[] Mac = new byte[4];
                    byte[] szDescript = new byte[16];
                    for(int n=0; n < szDevName.length; n++)
                    {
                        szDevName[n] = data[++nPos];
                    }


                    for(int n=0; n < ipAddr.length; n++)
                    {
                        ipAddr[n] = data[++nPos];
                    }


                    for(int n=0; n < ipMask.length; n++)
                    {
                        ipMask[n] = data[++nPos];
                    }


                    for(int n=0; n < Mac.length; n++)
                    {
                        Mac[n] = data[++nPos];
                    }

                    //端口，低字节在前
                    int n1 = 0x000000FF & data[++nPos];
                    int n2 = 0x0000FF00 & (data[++nPos] << 8);
                    int nPort = n1 | n2;


                    for(int n=0; n < szDescript.length; n++)
                    {
                        szDescript[n] = data[++nPos];
                    }

                    byte product = data[++nPos];
                    byte deviceid = data[++nPos];

                    // Only S214 replies of this format are listed. The displayed name comes from
                    // the description field, and the reply's device id is stored in
                    // DefData.SysData.
                    if(MsgData.PRODUCT_S214 == product)
                    {
                        String strDeviceName = MsgData.Transform.ByteArraytoString(szDescript, szDescript.length);

                        DefData.SysData.setDeviceid(deviceid);

                        String strIP = resPacket.getAddress().toString().replaceAll("/", "");

                        // Entries are unique by IP. The loop leaves i equal to size only when no
                        // entry matches, and holding the list's lock keeps the check and the add
                        // together.
                        synchronized (data_list) {
                        int i = 0;
                        for (i = 0; i < data_list.size(); i++)
                        {
                            mapDevice = data_list.get(i);
                            String s1 = (String) mapDevice.get("ip");
                            if(s1.equals(strIP))
                            {
                                break;
                            }
                        }

                        if(data_list.size() == i)
                        {
                            mapDevice = new HashMap<>();
	                        mapDevice.put("image", R.mipmap.s214);
	                        mapDevice.put("text", strDeviceName);
	                        mapDevice.put("ip", strIP);
	                        mapDevice.put("product", product);
	                        mapDevice.put("port", nPort);
	                        // Conntype 1 marks a LAN entry, as opposed to 2 for relay entries made
	                        // by the add dialog.
	                        mapDevice.put("conntype", 1);
	                        data_list.add(mapDevice);
                        }
                        }

                        // The grid is redrawn through the receiver, which runs on the UI thread,
                        // and only while this activity is on top. The 6-byte buffer meets the
                        // receiver's 5-byte minimum, with only the command byte set.
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;

                        byte[] buff = new byte[6];
                        buff[0] = MsgData.CMD_CONNECT_UDP;
                        if(cn.getClassName().equals("com.brivofen.powersequencerapp.MainActivity"))
                        {
                            Intent intent = new Intent("com.brivofen.powersequencerapp.mainact");
                            //把数据放进去
                            intent.putExtra("message", buff);
                            //发送广播
                            sendBroadcast(intent);
                        }
                    }
                }
                else if(data[0] == 'Z' && data[1] == 'Z' && data[2] == 'Z')//设备应答数据包
                {
                    // ZZZ replies carry their header from index 3: DeviceId, Product, then Sign at
                    // 5, which is compared with CMD_DEVICE_DATA, followed by CMD, PacketSeq,
                    // DataLen and SourcePort up to index 9.
                    byte DeviceId =   data[0 + 3];
                    byte Product =    data[1 + 3]; //产品码
                    byte Sign =       data[2 + 3]; //命令字
                    byte CMD =        data[3 + 3];
                    byte PacketSeq =  data[4 + 3];
                    byte DataLen =    data[5 + 3];
                    byte SourcePort = data[6 + 3];

                    if(MsgData.CMD_DEVICE_DATA == Sign)
                    {
                        byte[] PackQ_Data = new byte[83];
                        // The 83-byte machine-info block runs from index 12 to 94, inside the
                        // 256-byte buffer. Its name and network port fill the new entry.
                        System.arraycopy(data, 12, PackQ_Data, 0, PackQ_Data.length);
                        MachineInfo machinfo= new MachineInfo();
                        machinfo.ByteArryToMachineInfo(PackQ_Data);

                        byte szDevName[] = machinfo.getDevName();

                        String strDeviceName = MsgData.Transform.ByteArraytoString(szDevName, szDevName.length);

                        String strIP = resPacket.getAddress().toString().replaceAll("/", "");
                        synchronized (data_list) {
                        int i = 0;
                        for (i = 0; i < data_list.size(); i++)
                        {
                            mapDevice = data_list.get(i);
                            String s1 = (String) mapDevice.get("ip");
                            if(s1.equals(strIP))
                            {
                                break;
                            }
                        }

                        if(data_list.size() == i)
                        {
                            mapDevice = new HashMap<>();
                            // S208 gets its own icon; any other product code in this format is
                            // shown with the S108 icon.
                            if(MsgData.PRODUCT_S208 == Product)
                            {
                                mapDevice.put("image", R.mipmap.s208_80);
                            }
                            else {
                                mapDevice.put("image", R.mipmap.s108_80);
                            }
                            mapDevice.put("text", strDeviceName);
                            mapDevice.put("ip", strIP);
                            mapDevice.put("product", Product);
                            mapDevice.put("port", (int)machinfo.getNetPort());
                            mapDevice.put("conntype", 1);
                            data_list.add(mapDevice);
                        }
                        }

                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;

                        byte[] buff = new byte[6];
                        buff[0] = MsgData.CMD_CONNECT_UDP;
                        if(cn.getClassName().equals("com.brivofen.powersequencerapp.MainActivity"))//获取当前的Activity
                        {
                            Intent intent = new Intent("com.brivofen.powersequencerapp.mainact");
                            //把数据放进去
                            intent.putExtra("message", buff);
                            //发送广播
                            sendBroadcast(intent);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The first back press finishes and then ends the whole process with System.exit. That
    	// also stops the timer, discovery and client threads.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			this.finish();
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }

    class OnClickListenerConnectDevice implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // An empty address field means no device was chosen, because a grid click is what
            // fills it.
            String strIP = edtIP.getText().toString();
            if(strIP.isEmpty())
            {
                return;
            }
            
            // Connects using the selected entry's own ip and port, not the text in the field.
            if(nCurSelGview >= 0 && nCurSelGview < griddevice.getCount())
            {
            	Map<String, Object> mapDevice = data_list.get(nCurSelGview);
            	String ip = (String) mapDevice.get("ip");
            	int nport = (Integer) mapDevice.get("port");
            	String strDev = (String) mapDevice.get("text");
            	DefData.nConnType = (Integer) mapDevice.get("conntype");
            	// A relay entry starts its connection as type 0. The timer's PC_REMOTE branch runs
            	// only while the type is 2.
            	if(DefData.nConnType == 2){
            		DefData.nConnType = 0;
            	}
            	
            	if(!strDev.isEmpty())
            	{
            		// Drops the first two characters, which the add dialog reads as the product
            		// code. The rest becomes the remote id that the timer's PC_REMOTE frames send.
            		DefData.ConnDevice = strDev.substring(2, strDev.length());
            	}
            	
            	// Discovery is stopped first, so its socket and multicast lock do not stay open
            	// during the session.
            	if(udp != null)
            	{
            		udp.CloseBroadCast();
            	}
            	
	            if(isRightIP(ip))
	            {
	                // The client runs on its own thread and is published in ManageClientConServer,
	                // where the timer task finds it. Message 1 after 10 s closes the loading
	                // dialog unless a failure status removes it.
	                ManageClientConServer.clent = new MinaClientThread(MainActivity.this, ip, nport);
	                new Thread(ManageClientConServer.clent).start();
	                String message = getString(R.string.loading_str);
	                mWeiboDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, message);
	                mHandler.sendEmptyMessageDelayed(1, 10000);
	            }
	            else
	            {
	                String strTips = getString(R.string.warnning_str);
	                String strTips1 = getString(R.string.invalid_ip_str);
	                String strOK = getString(R.string.ok_str);
	                new AlertDialog.Builder(MainActivity.this)
	                                .setTitle(strTips)
	                                .setMessage(strTips1)
	                                .setPositiveButton(strOK, null).show();
	            }
            }
        }
    }

    class OnClickListenerSearchDevice implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
        	// Clearing the list and setting the adapter again empties the grid before a new
        	// discovery thread starts with the HMAUDIO tag.
        	edtIP.setText("");
            nCurSelGview = -1;
            data_list.clear();
            griddevice.setAdapter(sim_adapter);
            if(udp != null){
                udp.CloseBroadCast();
            }
            udp = new udpBroadCast("HMAUDIO");
            udp.start();
        }
    }

    class OnClickListenerDelDevice implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The language comes from the current product's settings: S214 shows Chinese unless
            // its language is 1, and other products show Chinese unless theirs is 0.
            if(nCurSelGview >= 0 && nCurSelGview < data_list.size())
            {
            	String strMessageTitle = "Tips";
        		String strMessageContent = "Do you want to delete the selected device";
        		String strcancel = "Cancel";
        		String strconfirm = "Confirm";
        		if(MsgData.PRODUCT_S214 == DefData.CurProduct)
            	{
            		if(DefData.SysData.getLanguage() != 1)
            		{
            			strMessageTitle = "提示";
                		strMessageContent = "是否刪除选择的设备";
                		strcancel = "取消";
                		strconfirm = "确定";
            		}
            	}
            	else {
            		if(DefData.SysData108.getLanguage() != 0)
            		{
            			strMessageTitle = "提示";
                		strMessageContent = "是否刪除选择的设备";
                		strcancel = "取消";
                		strconfirm = "确定";
            		}
				}
        		
                new AlertDialog.Builder(MainActivity.this)
                .setTitle(strMessageTitle)
                .setMessage(strMessageContent)
                .setNegativeButton(strconfirm, 
                		new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The remaining entries are saved as text,ip,port; records under key
						// device in devicelist, the format the add dialog parses back. LAN entries
						// saved this way come back with conntype 2 when reloaded.
						data_list.remove(nCurSelGview);
						String strSave = "";
			            for(int i=0; i<data_list.size(); i++)
			            {
			                Map<String, Object> mapDevice = data_list.get(i);
			                String strText = (String)mapDevice.get("text");
			                String strIP = (String)mapDevice.get("ip");
			                int nport = (Integer)mapDevice.get("port");
			                strSave += strText + "," + strIP + "," + nport + ";";
			            }

			            SharedPreferences sharedPreferences = getSharedPreferences("devicelist", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("device", strSave);
						editor.commit();
						nCurSelGview = -1;
						// Setting the adapter again redraws the grid without the removed entry and
						// drops any highlight.
						griddevice.setAdapter(sim_adapter);
						edtIP.setText("");
					}
				}).setPositiveButton(strcancel, 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
                .show();
            }
        }
    }

    class OnClickListenerAddDevice implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The dialog opens empty, with the remote-id box unchecked and therefore the name
            // field disabled.
            edtSceneName.setText("");
            checkdeviceName.setChecked(false);
            // The dialog is built on first use only. It takes 2/3 of the screen width and 1/3 of
            // the height, for example 720 by 640 pixels on a 1080 by 1920 screen.
            if(SceneEditDialog == null)
            {
                SceneEditDialog = new Dialog(MainActivity.this, R.style.MainScreenDialog);
                SceneEditDialog.setCanceledOnTouchOutside(false);
                SceneEditDialog.setContentView(viewSceneEdit);
                DisplayMetrics dm = getResources().getDisplayMetrics();  //为获取屏幕宽、高
                int nScreenWidth = dm.widthPixels;
                int nScreenHeight = dm.heightPixels;
                ViewGroup.LayoutParams params = viewSceneEdit.getLayoutParams();
                params.width = nScreenWidth * 2 / 3;
                params.height = nScreenHeight / 3;
                viewSceneEdit.setLayoutParams(params);
                Window dialogWindow = SceneEditDialog.getWindow();
                dialogWindow.setGravity(Gravity.CENTER);
            }

            SceneEditDialog.show();
        }
    }

    class OnClickListenerEditDialogCancel implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
        	DefData.hideKeyboard(MainActivity.this, edtSceneName);
        	SceneEditDialog.dismiss();
        }
    }

    class OnClickListenerEditDialogOK implements View.OnClickListener
    {
        @Override
        public void onClick(View view) 
        {
            // With the box checked, the name is validated and becomes a relay entry. Unchecked,
            // the list is simply rebuilt from the saved records.
            String strEdit = edtSceneName.getText().toString();
            if(checkdeviceName.isChecked())
            {
                if(strEdit.isEmpty())
                {
                	// Messages follow the same language rule as the delete dialog: English when
                	// S214's language is 1 or another product's is 0, Chinese otherwise.
                	if(MsgData.PRODUCT_S214 == DefData.CurProduct)
                	{
                		if(DefData.SysData.getLanguage() == 1)
                			txtSceneTips.setText("The device name cannot be empty");
                    	else
                    		txtSceneTips.setText("设备名称不能为空");
                	}
                	else {
                		if(DefData.SysData108.getLanguage() == 0)
                			txtSceneTips.setText("The device name cannot be empty");
                    	else
                    		txtSceneTips.setText("设备名称不能为空");
					}
                    return;
                }

                // The first two characters are read as a hex product code, which must be S214,
                // S108 or S208 before the full name check runs.
                byte product = (byte) MsgData.Transform.StringToHex16(strEdit, 2);
                if(product != MsgData.PRODUCT_S214 && product != MsgData.PRODUCT_S108 && product != MsgData.PRODUCT_S208)
                {
                	if(MsgData.PRODUCT_S214 == DefData.CurProduct)
                	{
                		if(DefData.SysData.getLanguage() == 1)
                			txtSceneTips.setText("The device name is incorrect");
                    	else
                    		txtSceneTips.setText("设备名称错误");
                	}
                	else{
                		if(DefData.SysData108.getLanguage() == 0)
                			txtSceneTips.setText("The device name is incorrect");
                    	else
                    		txtSceneTips.setText("设备名称错误");
					}
                	
                    return;
                }

                if(!MsgData.Transform.IsVilableName(strEdit))
                {
                	if(MsgData.PRODUCT_S214 == DefData.CurProduct)
                	{
                		if(DefData.SysData.getLanguage() == 1)
                			txtSceneTips.setText("The device name is incorrect");
                    	else
                    		txtSceneTips.setText("设备名称错误");
                	}
                	else {
                		if(DefData.SysData108.getLanguage() == 0)
                			txtSceneTips.setText("The device name is incorrect");
                    	else
                    		txtSceneTips.setText("设备名称错误");
					}
                	
                    return;
                }

                data_list.clear();

                // The relay address comes from the relay preference, falling back to a built-in
                // default. Relay entries always use port 5500 and conntype 2, and the stored name
                // is lower case.
                String strRelay = getSharedPreferences("devicelist", Context.MODE_PRIVATE).getString("relay", "203.0.113.10");
                strEdit = strEdit.toLowerCase();
                Map<String, Object> mapDevice = new HashMap<String, Object>();
                if(MsgData.PRODUCT_S214 == product)
                {
                    mapDevice.put("image", R.mipmap.s214);
                }
                else if(MsgData.PRODUCT_S208 == product)
                {
                    mapDevice.put("image", R.mipmap.s208_80);
                }
                else {
                    mapDevice.put("image", R.mipmap.s108_80);
                }

                mapDevice.put("text", strEdit);
                mapDevice.put("ip", strRelay);
                mapDevice.put("product", product);
                mapDevice.put("port", 5500);
                mapDevice.put("conntype", 2);
                data_list.add(mapDevice);
                // strEdit now holds the new record first, so it is saved ahead of the older ones.
                strEdit += "," + strRelay + ",5500;";
            }
            else
            {
                data_list.clear();
                strEdit = "";
            }

            SharedPreferences sharedPreferences = getSharedPreferences("devicelist", Context.MODE_PRIVATE);
            String strSave = sharedPreferences.getString("device", "");
            if(!strSave.isEmpty())
            {
                // Each saved record is name,address,port, and a name already in the list is
                // skipped. With a saved a,R,5500; plus a new b, the result is b,R,5500;a,R,5500;,
                // and re-adding a keeps only the new copy.
                String[] cop = strSave.split(";");
                for(int i=0; i<cop.length; i++)
                {
                    String[] info = cop[i].split(",");
                    // A record needs three fields with a numeric port. Its product again comes
                    // from the first two characters of its name.
                    int nPort = Integer.parseInt(info[2]);
                    byte product = (byte) MsgData.Transform.StringToHex16(info[0], 2);
                    int j = 0;
                    for(j=0; j<data_list.size(); j++)
                    {
                        Map<String, Object> mapDevice = data_list.get(j);
                        String s1 = (String)mapDevice.get("text");
                        if(s1.equals(info[0]))
                        {
                            break;
                        }
                    }

                    if(data_list.size() == j)
                    {
                        Map<String, Object> mapDevice = new HashMap<>();
                        if(MsgData.PRODUCT_S214 == product)
                        {
                            mapDevice.put("image", R.mipmap.s214);
                        }
                        else if(MsgData.PRODUCT_S208 == product)
                        {
                            mapDevice.put("image", R.mipmap.s208_80);
                        }
                        else {
                            mapDevice.put("image", R.mipmap.s108_80);
                        }

                        mapDevice.put("text", info[0]);
                        mapDevice.put("ip", info[1]);
                        mapDevice.put("product", product);
                        mapDevice.put("port", nPort);
                        mapDevice.put("conntype", 2);
                        data_list.add(mapDevice);
                        strEdit += info[0] + "," + info[1] + "," + nPort + ";";
                    }
                }
            }

            // Only a checked dialog writes the list back. Unchecked, the grid shows the saved
            // records and nothing is stored.
            if(checkdeviceName.isChecked())
            {
                sharedPreferences = getSharedPreferences("devicelist", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("device", strEdit);
                editor.commit();
            }
            
            edtIP.setText("");
            nCurSelGview = -1;
            griddevice.setAdapter(sim_adapter);
            //隐藏软键盘
            DefData.hideKeyboard(MainActivity.this, edtSceneName);
            SceneEditDialog.dismiss();
        }
    }
    
    /**
     * Opens the current product's settings screen without connecting, after stopping discovery,
     * and finishes this activity.
     */
    class OnClickListenerDemo implements View.OnClickListener
    {

		@Override
		public void onClick(View v) {
			if(udp != null)
			{
				udp.CloseBroadCast();
			}
			
			if(MsgData.PRODUCT_S214 == DefData.CurProduct)
			{
				Intent DemoIntent = new Intent(MainActivity.this, SettingActivity.class);
				MainActivity.this.startActivity(DemoIntent);
				MainActivity.this.finish();
			}
			else{
				Intent DemoIntent = new Intent(MainActivity.this, Setting108Activity.class);
				MainActivity.this.startActivity(DemoIntent);
				MainActivity.this.finish();
			}
		}
    }

    public class MainBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Needs at least five bytes: command, message, device id and two board bytes. Shorter
            // or missing buffers are ignored.
            byte[] buff = intent.getByteArrayExtra("message");
            if(buff == null || buff.length < 5)
            {
                return;
            }
            byte Msgcmd = buff[0];
            byte byteMsg = buff[1];
            byte Devicedid = buff[2];
            byte iBrd = buff[3];
            byte diBrd = buff[4];
            
            // Setting the adapter again makes the grid redraw from data_list after the discovery
            // thread has added to it.
            if(Msgcmd == MsgData.CMD_CONNECT_UDP)
            {
                //刷新设备列表
                griddevice.setAdapter(sim_adapter);
            }
            else if(Msgcmd == MsgData.CMD_CONNECT_STATUS)
            {
            	//连接状态
            	if(2 == byteMsg)
            	{
            		mHandler.removeMessages(1);
            		String strTips = getString(R.string.warnning_str);
                	String strConnectFailed = getString(R.string.network_failed_str);
                	String strok = getString(R.string.ok_str);
                	new AlertDialog.Builder(MainActivity.this)
	                    .setTitle(strTips)
	                    .setMessage(strConnectFailed)
	                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	                    	
	                    	@Override
	                    	public void onClick(DialogInterface dialog, int which) {
	                    		WeiboDialogUtils.closeDialog(mWeiboDialog);
	                    	}
	                    }).show();
            	}
            }
            else if(Msgcmd == MsgData.PC_REMOTE)
            {
            	String title;
            	String statusInfo;
            	String ok;
            	// A PC_REMOTE reply shows a warning. Status 2 says another terminal is already
            	// connected and any other value says the connection failed, in English or Chinese
            	// by the same language rule.
            	if(MsgData.PRODUCT_S214 == DefData.CurProduct)
            	{
            		if(DefData.SysData.getLanguage() == 1)
                	{
                		if(byteMsg == 2)
                		{
                			statusInfo="The device is already connected to another terminal.";
                		}
                		else {
                			statusInfo="Device connection failed.";
						}
                		title = "Warnning";
                		ok = "OK";
                	}
                	else {
                    	if(byteMsg == 2)
                    	{
                    		statusInfo = "已有终端连接";
                    	}
                    	else {
                    		statusInfo = "连接设备失败";
						}
                    	title = "警告";
                    	ok = "确定";
					}
            	}
            	else {
            		if(DefData.SysData108.getLanguage() == 0)
                	{
                		if(byteMsg == 2)
                		{
                			statusInfo="The device is already connected to another terminal.";
                		}
                		else {
                			statusInfo="Device connection failed.";
						}
                		title = "Warnning";
                		ok = "OK";
                	}
                	else {
                    	if(byteMsg == 2)
                    	{
                    		statusInfo = "已有终端连接";
                    	}
                    	else {
                    		statusInfo = "连接设备失败";
						}
                    	title = "警告";
                    	ok = "确定";
					}
				}
            	
		    	new AlertDialog.Builder(MainActivity.this)
	            .setTitle(title)
	            .setMessage(statusInfo)
	            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
	            	
	            	@Override
	            	public void onClick(DialogInterface dialog, int which) {
	            		WeiboDialogUtils.closeDialog(mWeiboDialog);
	            	}
            }).show();
            }
            else if(Msgcmd == MsgData.PC_READ_GROUP)
            {
            	// PC_READ_GROUP closes the loading dialog, sets DefData.m_Language to -1, and
            	// brings SettingActivity forward, reusing an existing instance if there is one.
            	WeiboDialogUtils.closeDialog(mWeiboDialog);
            	DefData.m_Language = -1;
    			Intent intent1 = new Intent();
                intent1.setClass(MainActivity.this, SettingActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                MainActivity.this.startActivity(intent1);
            }
            else if(Msgcmd == MsgData.CMD_MODE_DATA)
            {
            	// CMD_MODE_DATA does the same for Setting108Activity.
            	WeiboDialogUtils.closeDialog(mWeiboDialog);
            	DefData.m_Language = -1;
            	Intent intent1 = new Intent(MainActivity.this, Setting108Activity.class);
            	intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                MainActivity.this.startActivity(intent1);
            }
            
        }
    }
    
    /**
     * Sends a status buffer to whichever of the three screens is on top, each on its own broadcast
     * action. When another activity is on top, the buffer is not sent.
     */
    private void SenUpdateACtivityMsg(byte[] buff)
    {
    	//获取当前的Activity
    	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
    	Log.d("","package:" + cn.getPackageName());
    	Log.d("","class:" + cn.getClassName());
    	if(cn.getClassName().equals("com.brivofen.powersequencerapp.MainActivity"))
        {
            Intent intent = new Intent("com.brivofen.powersequencerapp.mainact");
            //把数据放进去
            intent.putExtra("message", buff);
            //发送广播
            sendBroadcast(intent);
        }
        else if(cn.getClassName().equals("com.brivofen.powersequencerapp.SettingActivity"))
        {
            Intent intent = new Intent("com.brivofen.powersequencerapp.settingact");
            //把数据放进去
            intent.putExtra("message", buff);
            //发送广播
            sendBroadcast(intent);
        }
    	else if(cn.getClassName().equals("com.brivofen.powersequencerapp.Setting108Activity"))
        {
            Intent intent = new Intent("com.brivofen.powersequencerapp.setting108act");
            //把数据放进去
            intent.putExtra("message", buff);
            //发送广播
            sendBroadcast(intent);
        }
    }
    
    /**
     * Copies a named asset to the root of external storage once and returns its path. Later calls
     * find the file and return the path without copying again.
     */
    public class AssertToSdcard
    {

		private InputStream input = null;
    	private OutputStream output = null;
        private File      mSdcardFile = null;
        private String    mSdcardFilePath = null;
        

        public String transFilePath(Context context, String FileName){
        	mSdcardFile = getSdcardPath();  
            // Returns null when external storage is not mounted.
            if (mSdcardFile == null) return null;
            
            mSdcardFilePath = mSdcardFile + File.separator + FileName ;

            Log.i("--->", "" + mSdcardFile.getAbsolutePath());

            if (new File(mSdcardFilePath).exists()) {
                return mSdcardFilePath;
            } else {
                try {
                    input = context.getAssets().open(FileName);
                    output = new FileOutputStream(mSdcardFilePath);

                    // Copies in 1 KB chunks until read reports end of stream, then closes both
                    // streams.
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = input.read(buffer)) > 0) {
                        output.write(buffer, 0, len);
                    }
                    output.close();
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy closes both streams and leaves no part file to be taken for a whole one.
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    new File(mSdcardFilePath).delete();
                    return null;
                }
                return mSdcardFilePath;
            }
        }
        private File getSdcardPath() {
        	File   sdcardFile = null;
        	boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {                               
            	sdcardFile = Environment.getExternalStorageDirectory();
            }
            
            return sdcardFile;
        }
    }
    
    /**
     * Link span for the service phrase: it sets AgreementsActivity.bFlag to true before starting
     * that activity, while the privacy-policy span sets it to false. Its text is drawn green.
     */
    private class TextClick extends ClickableSpan{
		@Override
		public void onClick(View widget) {
			AgreementsActivity.bFlag = true;
			Intent intent = new Intent(MainActivity.this, AgreementsActivity.class);
			MainActivity.this.startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(0xff00ff00);
		}
	}
    
    /**
     * Builds the consent dialog. Both link phrases are located inside privacy_content_str with
     * indexOf, so each one must appear in that text for its span to be set.
     */
    private void showAgreementsTipsDialog() {
    	byte btlan = 0;
		if(MsgData.PRODUCT_S214 == DefData.CurProduct)
    	{
			btlan = DefData.SysData.getLanguage();
    	}
    	else {
			btlan = DefData.SysData108.getLanguage();
		}
    	
    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_agreements_tips, null);

		TextView txtTitle = layout.findViewById(R.id.txtTitle);	
		
		TextView txtTips1 = layout.findViewById(R.id.txtTips1);
		
		String TipsString1 = getString(R.string.privacy_content_str);
		String TipsString2 = getString(R.string.service_str);
		String TipsString3 = getString(R.string.privacy_policy_str);
		txtTips1.setText(TipsString1);
		SpannableStringBuilder ssb1 = new SpannableStringBuilder(TipsString1);
		ForegroundColorSpan fcs1 = new ForegroundColorSpan(0xff00ff00);
		// s1 to s2 covers the service phrase; a phrase of length 6 found at index 10 spans 10 to
		// 16. EXCLUSIVE_EXCLUSIVE keeps text added at either edge out of the span.
		int s1=TipsString1.indexOf(TipsString2);
		int s2=TipsString2.length()+s1;
		ssb1.setSpan(fcs1, s1, s2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb1.setSpan(new TextClick(), s1, s2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		
		int s3=TipsString1.indexOf(TipsString3);
		int s4=TipsString3.length()+s3;
		ssb1.setSpan(new ForegroundColorSpan(0xff00ff00), s3, s4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb1.setSpan(new ClickableSpan() {  
	        @Override  
	        public void onClick(View widget) {  
	        	AgreementsActivity.bFlag = false;
	        	Intent intent = new Intent(MainActivity.this, AgreementsActivity.class);
				startActivity(intent);
	        }  
	  
	        public void updateDrawState(TextPaint ds) {  
	            ds.setUnderlineText(false);  
	        }  
	    }, s3, s4,  
	    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod is what lets taps on the ClickableSpans reach their onClick.
		txtTips1.setMovementMethod(LinkMovementMethod.getInstance());  
		txtTips1.setText(ssb1);

		Button btnDisagreen = layout.findViewById(R.id.btnDisagreen);
		btnDisagreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refusing closes the dialog and this activity. The first-use flag stays true, so
				// the dialog shows again on the next launch.
				dialog.dismiss();
				finish();
			}
		});

		Button btnAgreen = layout.findViewById(R.id.btnAgreen);
		btnAgreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Agreeing stores false under isFirstUse, which onCreate reads to skip this dialog
				// from then on.
				SharedPreferences sharedPreferences = getSharedPreferences("isFirstUse", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("isFirstUse", false);
				editor.commit();
				
				dialog.dismiss();
			}
		});

		txtTitle.setText(R.string.agreement_tips_str);
		btnDisagreen.setText(R.string.dis_str);
		btnAgreen.setText(R.string.agree_str);

		dialog = new AlertDialog.Builder(this).create();
		dialog.setView(layout);
		// Not cancelable, so back and outside taps cannot dismiss it; one of the two buttons must
		// be pressed.
		dialog.setCancelable(false);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);  //打开对话框时显示软键盘
		dialog.show();
		
	}
}
