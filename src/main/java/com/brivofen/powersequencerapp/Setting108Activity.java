/*
 * Shows a settings screen backed by DefData.SysData108 as three tabs: mode, channel and system,
 * each a fragment in one container. onCreate looks up the views and registers a receiver for
 * screen-update broadcasts. onStart redraws the labels if the device language changed, fills the
 * header and opens the mode tab. selectTab stores the open tab in nTable, and the receiver uses
 * that index to refresh only the fragment being viewed when a device reply arrives. The wifi,
 * refresh and back controls all act on the shared ManageClientConServer connection.
 */
package com.brivofen.powersequencerapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;
import com.brivofen.powersequencerapp.struct.DefData;

public class Setting108Activity extends AppCompatActivity  implements View.OnClickListener {

    private RelativeLayout Relative = null;
    private TextView txtdevicename = null;
    private ImageButton imgwifi = null;
    private ImageButton imgrefresh = null;
    private Setting108BroadcastReceiver br;

    // tab button
    private Button mTabMode = null;
    private Button mTabChannel = null;
    private Button mTabSystem = null;

    /**
     * Index of the tab last passed to selectTab: 0 is mode, 1 is channel and 2 is system. The
     * receiver reads it to choose which fragment to redraw.
     */
    private int nTable = 0;
    /**
     * Created once by selectTab and reused afterwards. The receiver calls into these without null
     * checks, so it relies on selectTab having run in onStart.
     */
    private Mode108Fragment mFragMode;
    private Channel108Fragment mFragChannel;
    private System108Fragment mFragSystem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting108);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        InitControl();

        // Only this app's broadcasts with this action reach the receiver, from onCreate to onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivofen.powersequencerapp.setting108act");
        br = new Setting108BroadcastReceiver();
        registerReceiver(br, filter, "com.brivofen.powersequencerapp.permission.SCREEN_UPDATE", null);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Android reports a leaked receiver if it is
        // still registered when the activity is destroyed.
        unregisterReceiver(br);
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // m_Language is shared state holding the language the labels were last drawn in. When the
        // device reports a different one, every created fragment and the tab buttons reload their
        // strings. The new value is then stored, so the next check passes until the language
        // changes again.
        if (DefData.m_Language != DefData.SysData108.getLanguage())
        {
            if(mFragMode != null)
                mFragMode.InitText();
            if(mFragChannel != null)
                mFragChannel.InitText();
            if(mFragSystem != null)
                mFragSystem.InitText();
            InitText();
        }
        DefData.m_Language = DefData.SysData108.getLanguage();

        InitData();
        // Runs on every start, so coming back to this screen always reopens the mode tab with
        // fresh data.
        selectTab(0);
    }

    /**
     * Must run before InitText and InitData, which use the fields set here. All three tab buttons
     * route to this activity's onClick.
     */
    private void InitControl() {
        imgwifi = findViewById(R.id.imgwifi);
        imgwifi.setOnClickListener(new ClickListenerWifi());
        imgrefresh = findViewById(R.id.imgrefresh);
        imgrefresh.setOnClickListener(new ClickListenerRefresh());
        txtdevicename = findViewById(R.id.txtdevicename);
        mTabMode = findViewById(R.id.id_tab_mode);
        mTabChannel = findViewById(R.id.id_tab_channel);
        mTabSystem = findViewById(R.id.id_tab_system);
        mTabMode.setOnClickListener(this);
        mTabChannel.setOnClickListener(this);
        mTabSystem.setOnClickListener(this);
    }

    private void InitText() {
        // imgwifi is only set by InitControl, so a non-null value means the views have already
        // been looked up.
        if (imgwifi != null) {
            mTabMode.setText(R.string.mode_str);
            mTabChannel.setText(R.string.channel_str);
            mTabSystem.setText(R.string.system_str);
        }
    }

    private void InitData() {
        String strStr;
        if (imgwifi != null) {
            byte[] bName = DefData.SysData108.getDevName();
            int nLen = bName.length;
            strStr = MsgData.Transform.ByteArraytoString(bName, nLen);
            // Cascade suffix: 2 appends s_str, 1 appends m_str, and any other value leaves the
            // bare device name.
            if (DefData.m_cCascade == 2)
            {
                strStr = strStr + getString(R.string.s_str);
            }
            else
            {
                if (DefData.m_cCascade == 1)
                {
                    strStr = strStr + getString(R.string.m_str);
                }
            }

            txtdevicename.setText(strStr);
            // With no client object, the icon keeps whatever it showed before.
            if (null != ManageClientConServer.clent) {
                if (ManageClientConServer.clent.IsConnect()) imgwifi.setImageResource(R.mipmap.connectbtn_on);
                else imgwifi.setImageResource(R.mipmap.connectbtn_off);
            }
        }
    }


    public void onClick(View v) {
        // Maps each tab button to its index; clicks from any other view fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.id_tab_mode:
                selectTab(0);
                break;
            case R.id.id_tab_channel:
                selectTab(1);
                break;
            case R.id.id_tab_system:
                selectTab(2);
                break;

        }
    }
    private void selectTab(int i) {
        nTable = i;
        // 获取一个Fragment支持包的管理器
        FragmentManager fm = getSupportFragmentManager();
        // 开启Fragment事务
        FragmentTransaction transaction = fm.beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);

        // On the first call all three fragments are created and added, whatever tab is asked for.
        // After that, the fields stay non-null and later calls only hide and show them.
        if (mFragSystem == null) {
            mFragSystem = new System108Fragment();
            transaction.add(R.id.id_content, mFragSystem);
        }


        if (mFragChannel == null) {
            mFragChannel = new Channel108Fragment();
            transaction.add(R.id.id_content, mFragChannel);
        }

        if (mFragMode == null) {
            mFragMode = new Mode108Fragment();
            transaction.add(R.id.id_content, mFragMode);
        }
        // 设置选中的底部按钮，让它高亮显示
        switch (i) {
            // The chosen tab's button gets bottombtn2 and the other two get bottombtn1. For an
            // index outside 0 to 2 no case matches, so existing fragments stay hidden while nTable
            // still takes the value.
            case 0:
                mTabMode.setBackgroundResource(R.mipmap.bottombtn2);
                mTabChannel.setBackgroundResource(R.mipmap.bottombtn1);
                mTabSystem.setBackgroundResource(R.mipmap.bottombtn1);
                if (mFragMode == null) {
                    mFragMode = new Mode108Fragment();
                    transaction.add(R.id.id_content, mFragMode);
                }
                else
                {
                    transaction.show(mFragMode);
                }
                // InitData runs on every selection, so switching tabs redraws the fragment from
                // the current DefData values.
                mFragMode.InitData();
                break;
            case 1:
                mTabMode.setBackgroundResource(R.mipmap.bottombtn1);
                mTabChannel.setBackgroundResource(R.mipmap.bottombtn2);
                mTabSystem.setBackgroundResource(R.mipmap.bottombtn1);
                if (mFragChannel == null) {
                    mFragChannel = new Channel108Fragment();
                    transaction.add(R.id.id_content, mFragChannel);
                }
                else
                {
                    transaction.show(mFragChannel);
                }
                mFragChannel.InitData();
                break;
            case 2:
                mTabMode.setBackgroundResource(R.mipmap.bottombtn1);
                mTabChannel.setBackgroundResource(R.mipmap.bottombtn1);
                mTabSystem.setBackgroundResource(R.mipmap.bottombtn2);
                if (mFragSystem == null) {
                    mFragSystem = new System108Fragment();
                    transaction.add(R.id.id_content, mFragSystem);
                }
                else
                {
                    transaction.show(mFragSystem);
                }
                mFragSystem.InitData();
                break;
        }
        // The hide, add and show steps queued above take effect together once the commit is
        // processed.
        transaction.commit();
    }

    /**
     * The null checks let the first selectTab call run before any fragment exists.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (mFragMode != null) {
            transaction.hide(mFragMode);
        }
        if (mFragChannel != null) {
            transaction.hide(mFragChannel);
        }
        if (mFragSystem != null) {
            transaction.hide(mFragSystem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled here; held-key repeats go to the default handler. The
        // session is closed and the shared client cleared before MainActivity starts. Returning
        // true consumes the key, so the default back action does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (null != ManageClientConServer.clent)
            {
                ManageClientConServer.clent.CloseSession();
                ManageClientConServer.clent = null;
            }
            Intent returnIntent = new Intent();
            returnIntent.setClass(Setting108Activity.this, MainActivity.class);
            startActivity(returnIntent);
            Setting108Activity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class ClickListenerRefresh implements View.OnClickListener {

        public void onClick(View v) {
            // Requests system data with zero arguments, and only when a message sender exists;
            // there is no connection check here. The receiver handles CMD_SYSTEM_DATA broadcasts
            // by refreshing the open tab.
            if (null != ManageClientConServer.msg)
                ManageClientConServer.msg.WriteData108(DefData.SysData108.getDeviceid(), DefData.CurProduct, MsgData.CMD_SYSTEM_DATA, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        }
    }

    class ClickListenerWifi implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Works as a toggle. A live connection is closed and the shared client cleared.
            // Otherwise MainActivity is started with REORDER_TO_FRONT, which brings an existing
            // instance in the task to the top instead of creating a new one.
            if (null != ManageClientConServer.clent && ManageClientConServer.clent.IsConnect()) {
                imgwifi.setImageResource(R.mipmap.connectbtn_off);
                if (null != ManageClientConServer.clent) {
                    ManageClientConServer.clent.CloseSession();
                    ManageClientConServer.clent = null;
                }
            }
            else
            {
                Intent in = new Intent();
                in.setClass(Setting108Activity.this, MainActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(in);
            }

        }
    }


    // define broad cast receiver
    public class Setting108BroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte cmd0, cmd1, cmd2, cmd3, cmd4;
            // Expects a "message" byte array of at least five bytes. A missing extra or a shorter
            // array throws here, before any branch runs. Bytes are signed, so every code below is
            // compared against a byte constant of MsgData. For example, 0xe0 is 224 as an int but
            // -32 as a byte, and an uncast comparison would never match.
            byte[] Message = intent.getByteArrayExtra("message");
            cmd0 = Message[0];
            cmd1 = Message[1];
            cmd2 = Message[2];
            cmd3 = Message[3];
            cmd4 = Message[4];
            // Connection status: cmd1 equal to 1 shows the connected icon, and any other value
            // shows the disconnected one.
            if (cmd0 == MsgData.CMD_CONNECT_STATUS) {
                if (1 == cmd1)
                    imgwifi.setImageResource(R.mipmap.connectbtn_on);
                else
                    imgwifi.setImageResource(R.mipmap.connectbtn_off);
                return;
            }
            // System data redraws whichever tab is open, then repeats the language check from
            // onStart, because the reply may carry a new device language.
            if (cmd0 == MsgData.CMD_SYSTEM_DATA)
            {
                if (nTable == 0)
                {
                    mFragMode.InitData();
                }
                if (nTable == 1)
                {
                    mFragChannel.InitData();
                }
                if (nTable == 2)
                {
                    mFragSystem.InitData();
                }
                if (DefData.m_Language != DefData.SysData108.getLanguage())
                {
                    if(mFragMode != null)
                        mFragMode.InitText();
                    if(mFragChannel != null)
                        mFragChannel.InitText();
                    if(mFragSystem != null)
                        mFragSystem.InitText();
                    InitText();
                }
                DefData.m_Language = DefData.SysData108.getLanguage();
                return;
            }
            // Mode data only redraws the channel tab, and only while it is open.
            if (cmd0 == MsgData.CMD_MODE_DATA)
            {
                if (1 == nTable)
                {
                    mFragChannel.InitData();
                }
                return;
            }
            if (cmd0 == MsgData.CMD_CH_RELAYSWITCH)
            {
                if (nTable == 1)
                {
                    mFragChannel.InitData();
                }
                return;
            }
            if (cmd0 == MsgData.CMD_SYSTEM_SETTING)
            {
                // For a mode-load setting, identified by cmd4, the mode tab redraws if it is open.
                // A cmd2 above zero closes the loading state whatever tab is open. Because bytes
                // are signed, only 1 to 127 qualify; 0x80 reads as -128 and leaves it open.
                if (MsgData.DATA_ID_MODELOAD == cmd4)
                {
                    if (nTable == 0)
                    {
                        mFragMode.InitData();
                    }
                    if (cmd2 > 0)
                    {
                        mFragMode.closeLoading();
                    }
                }
                return;
            }
            // Handshakes refresh the voltage shown on the mode or channel tab; on the system tab
            // nothing happens.
            if (cmd0 == MsgData.PC_SHAKE_HANDS)
            {
                if (nTable == 0)
                {
                    mFragMode.Update_Valtage();
                }
                else
                {
                    if (1 == nTable)
                    {
                        mFragChannel.Update_valtage();
                    }
                }
            }
        }
    }

}
