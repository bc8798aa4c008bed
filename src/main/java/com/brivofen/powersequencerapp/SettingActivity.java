/*
 * Shows a settings screen backed by DefData.SysData as three tabs: mode, channel and system, each
 * a fragment in one container. onCreate looks up the views and registers a receiver for this
 * screen's own broadcast action. onStart redraws the labels after a language change, fills the
 * header and opens the mode tab. selectTab records the open tab in nTable. The receiver decodes
 * device replies by command and data-type bytes and refreshes only the fragment that nTable marks
 * as visible. Refresh, wifi and back all go through the shared ManageClientConServer connection.
 */
package com.brivofen.powersequencerapp;

import android.app.AlertDialog;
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
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;
import com.brivofen.powersequencerapp.struct.DefData;

/**
 * Extending FragmentActivity provides getSupportFragmentManager, which selectTab uses to host the
 * tab fragments.
 */
public class SettingActivity extends FragmentActivity implements View.OnClickListener {

    private TextView txtdevicename = null;
    private ImageButton imgwifi = null;
    private ImageButton imgrefresh = null;
    private SettingBroadcastReceiver br;

    // tab button
    private Button mTabMode = null;
    private Button mTabChannel = null;
    private Button mTabSystem = null;

    /**
     * Index of the tab last passed to selectTab: 0 is mode, 1 is channel and 2 is system. The
     * receiver reads it to decide which fragment to redraw.
     */
    private int nTable = 0;
    /**
     * Created once by selectTab and reused afterwards. The receiver calls into these without null
     * checks, relying on selectTab having run in onStart.
     */
    private ModeFragment mFragMode;
    private ChannelFragment mFragChannel;
    private SystemFragment mFragSystem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        InitControl();

        // Only this app's broadcasts with this action reach the receiver, from onCreate to onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivofen.powersequencerapp.settingact");
        br = new SettingBroadcastReceiver();
        registerReceiver(br, filter, "com.brivofen.powersequencerapp.permission.SCREEN_UPDATE", null);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. A receiver still registered when the activity
        // is destroyed is reported by Android as leaked.
        unregisterReceiver(br);
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // m_Language is shared state holding the language the labels were last drawn in. When the
        // device reports a different one, each created fragment and the tab buttons reload their
        // strings. Storing the new value afterwards makes the next check pass until the language
        // changes again.
        if (DefData.m_Language != DefData.SysData.getLanguage())
        {
            if(mFragMode != null)
                mFragMode.InitText();
            if(mFragChannel != null)
                mFragChannel.InitText();
            if(mFragSystem != null)
                mFragSystem.InitText();
            InitText();
        }
        DefData.m_Language = DefData.SysData.getLanguage();

        InitData();
        // Runs on every start, so returning here always reopens the mode tab with fresh data.
        selectTab(0);
    }

    /**
     * Must run before InitText and InitData, which use the fields set here. Each tab button routes
     * to this activity's onClick.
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
        // imgwifi is only set by InitControl, so a non-null value means the views are already
        // looked up.
        if (imgwifi != null) {
            mTabMode.setText(R.string.mode_str);
            mTabChannel.setText(R.string.channel_str);
            mTabSystem.setText(R.string.system_str);
        }
    }

    private void InitData() {
        String strStr;
        if (imgwifi != null) {
            byte[] bName = DefData.SysData.getDevName();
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
        // Maps each tab button to its index; clicks from other views fall through and do nothing.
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

    /**
     * Rebuilds the tab state in a single transaction. It hides the existing fragments, creates any
     * missing ones, highlights the chosen button, then shows and refreshes the chosen fragment.
     */
    private void selectTab(int i) {
        nTable = i;
        // 获取一个Fragment支持包的管理器
        FragmentManager fm = getSupportFragmentManager();
        // 开启Fragment事务
        FragmentTransaction transaction = fm.beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);

        // The first call creates and adds all three fragments, whatever tab is asked for. After
        // that, the fields stay non-null and later calls only hide and show them.
        if (mFragSystem == null) {
            mFragSystem = new SystemFragment();
            transaction.add(R.id.id_content, mFragSystem);
        }


        if (mFragChannel == null) {
            mFragChannel = new ChannelFragment();
            transaction.add(R.id.id_content, mFragChannel);
        }

        if (mFragMode == null) {
            mFragMode = new ModeFragment();
            transaction.add(R.id.id_content, mFragMode);
        }
        // 设置选中的底部按钮，让它高亮显示
        switch (i) {
            // The chosen tab's button gets bottombtn2 and the others get bottombtn1. An index
            // outside 0 to 2 matches no case, so existing fragments stay hidden while nTable still
            // takes the value.
            case 0:
                mTabMode.setBackgroundResource(R.mipmap.bottombtn2);
                mTabChannel.setBackgroundResource(R.mipmap.bottombtn1);
                mTabSystem.setBackgroundResource(R.mipmap.bottombtn1);
                if (mFragMode == null) {
                    mFragMode = new ModeFragment();
                    transaction.add(R.id.id_content, mFragMode);
                }
                else
                {
                    transaction.show(mFragMode);
                }
                // InitData runs on every selection, so a tab is always redrawn from the current
                // DefData values when opened.
                mFragMode.InitData();
                break;
            case 1:
                mTabMode.setBackgroundResource(R.mipmap.bottombtn1);
                mTabChannel.setBackgroundResource(R.mipmap.bottombtn2);
                mTabSystem.setBackgroundResource(R.mipmap.bottombtn1);
                if (mFragChannel == null) {
                    mFragChannel = new ChannelFragment();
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
                    mFragSystem = new SystemFragment();
                    transaction.add(R.id.id_content, mFragSystem);
                }
                else
                {
                    transaction.show(mFragSystem);
                }
                mFragSystem.InitData();
                break;
        }
        // The hide, add and show steps queued above take effect together when the commit is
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
            returnIntent.setClass(SettingActivity.this, MainActivity.class);
            startActivity(returnIntent);
            SettingActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class ClickListenerRefresh implements View.OnClickListener {

        public void onClick(View v) {
            // The request is only sent over a live connection with a message sender. It uses
            // PC_READ_ID with DATA_TYPE_SYSTEM, the same pair the receiver answers by redrawing
            // the open tab. Without a connection, a warning dialog with a single OK button is
            // shown and nothing is sent.
            if (null != ManageClientConServer.clent && ManageClientConServer.clent.IsConnect()) {
                if (null != ManageClientConServer.msg)
                    ManageClientConServer.msg.WriteData(DefData.SysData.getDeviceid(), MsgData.PC_READ_ID, MsgData.DATA_TYPE_SYSTEM, (byte) 0, (byte) 0, (byte) 0);
            }
            else {
                String strTitle = getString(R.string.warnning_str);
                String strNet = getString(R.string.network_failed_str);
                String strOK = getString(R.string.ok_str);
                new AlertDialog.Builder(SettingActivity.this).setTitle(strTitle).setMessage(strNet).setPositiveButton(strOK, null).show();
            }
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
                ManageClientConServer.clent.CloseSession();
                ManageClientConServer.clent = null;
            }
            else
            {
                Intent in = new Intent();
                in.setClass(SettingActivity.this, MainActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(in);
            }

        }
    }


    // define broad cast receiver
    public class SettingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte cmd0, cmd1, cmd2, cmd3, cmd4;
            // Expects a "message" byte array of at least five bytes. A missing extra or a shorter
            // array throws here, before any branch runs. Bytes are signed, so codes are compared
            // against the byte constants of MsgData. For example, 0xa2 is 162 as an int but -94 as
            // a byte, so an uncast comparison would never match.
            byte[] Message = intent.getByteArrayExtra("message");
            cmd0 = Message[0];
            cmd1 = Message[1];
            cmd2 = Message[2];
            cmd3 = Message[3];
            cmd4 = Message[4];
            // The branches form one else-if chain on cmd0, so at most one runs per broadcast. For
            // connection status, cmd1 equal to 1 shows the connected icon, and anything else shows
            // the disconnected one.
            if (cmd0 == MsgData.CMD_CONNECT_STATUS) {
                if (1 == cmd1)
                    imgwifi.setImageResource(R.mipmap.connectbtn_on);
                else
                    imgwifi.setImageResource(R.mipmap.connectbtn_off);
            } else if (cmd0 == MsgData.PC_READ_ID)
            {
                // Replies to PC_READ_ID are split by cmd1. System data redraws the open tab and
                // repeats the language check from onStart. Channel relay data redraws only the
                // channel tab. Other types are ignored.
                if (cmd1 == MsgData.DATA_TYPE_SYSTEM)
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
                    if (DefData.m_Language != DefData.SysData.getLanguage())
                    {
                        if(mFragMode != null)
                            mFragMode.InitText();
                        if(mFragChannel != null)
                            mFragChannel.InitText();
                        if(mFragSystem != null)
                            mFragSystem.InitText();
                        InitText();
                    }
                    DefData.m_Language = DefData.SysData.getLanguage();
                }
                else if (cmd1 == MsgData.DATA_TYPE_CHRELAY)
                {
                    if (nTable == 1)
                    {
                        mFragChannel.InitData();
                    }
                }
            }
            else if (cmd0 == MsgData.PC_READ_GROUP)
            {
                // Group data is handled only while the mode tab is open, so closeLoading is gated
                // on it too. cmd2 must be 1 to 127 because bytes are signed; 0x80 reads as -128
                // and keeps the loading state.
                if (nTable == 0)
                {
                    mFragMode.InitData();
                    if (cmd2 > 0)
                    {
                        mFragMode.closeLoading();
                    }
                }
            } else if (cmd0 == MsgData.PC_AA)
            {
                // For PC_AA, system data only counts when cmd4 is SYS_DATA_ONOFFSTATUS, and then
                // redraws the mode or channel tab. Channel relay data redraws only the channel
                // tab. The system tab is never refreshed here.
                if (MsgData.DATA_TYPE_SYSTEM == cmd1)
                {
                    if (MsgData.SYS_DATA_ONOFFSTATUS == cmd4)
                    {
                        if (nTable == 0)
                        {
                            mFragMode.InitData();
                        }
                        if (nTable == 1)
                        {
                            mFragChannel.InitData();
                        }
                    }
                }
                else if (MsgData.DATA_TYPE_CHRELAY == cmd1)
                {
                    if (nTable == 1)
                    {
                        mFragChannel.InitData();
                    }
                }
            } else if (cmd0 == MsgData.PC_SHAKE_HANDS)
            {
                // Handshakes refresh the voltage shown on the mode or channel tab; the system tab
                // is left as it is.
                if (nTable == 0)
                {
                    mFragMode.Update_valtage();
                }
                if (1 == nTable)
                {
                    mFragChannel.Update_valtage();
                }
            }
        }

    }

}
