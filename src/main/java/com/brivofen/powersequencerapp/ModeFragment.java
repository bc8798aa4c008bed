/*
 * Shows ten mode buttons and a power button for the connected sequencer. It shades the button of
 * the currently loaded mode and shows the power state and a voltage reading, all taken from
 * DefData.SysData. onActivityCreated finds the views, sets their text, then paints the state, in
 * that order because the later steps read the fields the first step fills. Each click checks the
 * shared ManageClientConServer client and then stages a request header in the shared
 * ManageClientConServer.msg. A mode load also shows a loading dialog, which a delayed handler
 * message closes after eight seconds and closeLoading can close sooner.
 */
package com.brivofen.powersequencerapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;
import com.brivofen.powersequencerapp.struct.DefData;

public class ModeFragment extends Fragment {
    /**
     * Number of mode buttons; InitData loops over exactly this many entries of rbtnMode, so the
     * array size and the ten lookups in InitControl must stay in step with it.
     */
    private static final int MAX_MODE = 10;
    private RelativeLayout Relative = null;
    private TextView txttitle = null;
    /**
     * Index 0 to 9 holds btnmode1 to btnmode10. Each click listener passes the same index to
     * LoadMode.
     */
    private Button rbtnMode[] = new Button[MAX_MODE];
    private TextView txtValtage = null;
    private ImageButton imgbtnmodepower = null;
    /**
     * Loading dialog from the latest LoadMode call; closeLoading and mHandler both close whatever
     * it holds at that moment.
     */
    private Dialog mWeiboDialog = null;
    public static ModeFragment newInstance() {
        ModeFragment fragment = new ModeFragment();

        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tab_mode_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitControl must run first: InitText and InitData dereference the view fields it fills,
        // and InitData returns early while imgbtnmodepower is still null.
        InitControl();
        InitText();
        InitData();
    }
    public void InitControl(){
        // Each lookup searches the activity's whole layout, so every id must be unique there; a
        // missing id yields null, and the setOnClickListener call that follows would then throw.
        Relative = getActivity().findViewById(R.id.Relativemode);
        txttitle = getActivity().findViewById(R.id.txttitle);
        rbtnMode[0] = getActivity().findViewById(R.id.btnmode1);
        rbtnMode[0].setOnClickListener(new ClickListenerMode1());
        rbtnMode[1] = getActivity().findViewById(R.id.btnmode2);
        rbtnMode[1].setOnClickListener(new ClickListenerMode2());
        rbtnMode[2] = getActivity().findViewById(R.id.btnmode3);
        rbtnMode[2].setOnClickListener(new ClickListenerMode3());
        rbtnMode[3] = getActivity().findViewById(R.id.btnmode4);
        rbtnMode[3].setOnClickListener(new ClickListenerMode4());
        rbtnMode[4] = getActivity().findViewById(R.id.btnmode5);
        rbtnMode[4].setOnClickListener(new ClickListenerMode5());
        rbtnMode[5] = getActivity().findViewById(R.id.btnmode6);
        rbtnMode[5].setOnClickListener(new ClickListenerMode6());
        rbtnMode[6] = getActivity().findViewById(R.id.btnmode7);
        rbtnMode[6].setOnClickListener(new ClickListenerMode7());
        rbtnMode[7] = getActivity().findViewById(R.id.btnmode8);
        rbtnMode[7].setOnClickListener(new ClickListenerMode8());
        rbtnMode[8] = getActivity().findViewById(R.id.btnmode9);
        rbtnMode[8].setOnClickListener(new ClickListenerMode9());
        rbtnMode[9] = getActivity().findViewById(R.id.btnmode10);
        rbtnMode[9].setOnClickListener(new ClickListenerMode10());
        txtValtage= getActivity().findViewById(R.id.txtvaltage);
        imgbtnmodepower = getActivity().findViewById(R.id.btnmodepower);
        imgbtnmodepower.setOnClickListener(new ClickListenerModePower());
        // DefData.nProducttype picks the background: values 1, 2 and 3 each have their own image,
        // and any other value, including 0, falls back to totallbg1.
        if(1==DefData.nProducttype){
            Relative.setBackgroundResource(R.mipmap.totallbg1_hmaudio);
        }else if(2==DefData.nProducttype){
            Relative.setBackgroundResource(R.mipmap.totallbg1_koer);
        }else if(3==DefData.nProducttype){
            Relative.setBackgroundResource(R.mipmap.totallbg1_tkt);
        }else{
            Relative.setBackgroundResource(R.mipmap.totallbg1);
        }
    }
    public void InitText(){
        byte language = DefData.SysData.getLanguage();
        // Both branches set the same resource IDs, so the language byte does not change which
        // strings are used here.
        if(language ==0) {
            txttitle.setText(R.string.load_mode_str);
            rbtnMode[0].setText(R.string.mode_one_str);
            rbtnMode[1].setText(R.string.mode_two_str);
            rbtnMode[2].setText(R.string.mode_three_str);
            rbtnMode[3].setText(R.string.mode_four_str);
            rbtnMode[4].setText(R.string.mode_five_str);
            rbtnMode[5].setText(R.string.mode_six_str);
            rbtnMode[6].setText(R.string.mode_seven_str);
            rbtnMode[7].setText(R.string.mode_eight_str);
            rbtnMode[8].setText(R.string.mode_nine_str);
            rbtnMode[9].setText(R.string.mode_ten_str);
        } else {
            txttitle.setText(R.string.load_mode_str);
            rbtnMode[0].setText(R.string.mode_one_str);
            rbtnMode[1].setText(R.string.mode_two_str);
            rbtnMode[2].setText(R.string.mode_three_str);
            rbtnMode[3].setText(R.string.mode_four_str);
            rbtnMode[4].setText(R.string.mode_five_str);
            rbtnMode[5].setText(R.string.mode_six_str);
            rbtnMode[6].setText(R.string.mode_seven_str);
            rbtnMode[7].setText(R.string.mode_eight_str);
            rbtnMode[8].setText(R.string.mode_nine_str);
            rbtnMode[9].setText(R.string.mode_ten_str);
        }

    }
    public void InitData(){
        // Returns without painting anything when InitControl has not yet found the power button,
        // so calling this before the views exist does no harm.
        if(imgbtnmodepower==null) return;
        // The load id is 1-based: a value of 3 gives rbtnMode[2] the modalbtn image and resets the
        // other nine to modebtn, while 0 or anything above MAX_MODE leaves every button on
        // modebtn.
        int sequence = DefData.SysData.getLoadid();
        for (int i=0;i<MAX_MODE;i++) {
            if (i+1 == sequence) {
                rbtnMode[i].setBackgroundResource(R.mipmap.modalbtn);
            } else {
                rbtnMode[i].setBackgroundResource(R.mipmap.modebtn);
            }
        }

        byte onoffstatue = DefData.SysData.getOnoffstatue();
        // Any nonzero on/off byte is shown as on.
        if(onoffstatue == 0){
            imgbtnmodepower.setImageResource(R.mipmap.power_off);
        }
        else
        {
            imgbtnmodepower.setImageResource(R.mipmap.power_on);
        }
        Update_valtage();
    }
    class ClickListenerModePower implements View.OnClickListener{
        public void onClick(View v) {
            // With no client, or with a dropped connection, only a warning dialog appears and
            // nothing is staged in msg.
            if(ManageClientConServer.clent==null || false == ManageClientConServer.clent.IsConnect())
            {
                String str_warnning =getString(R.string.warnning_str);
                String str_txt =getString(R.string.network_failed_str);
                String str_ok =getString(R.string.ok_str);
                new AlertDialog.Builder(getActivity()).setTitle(str_warnning ).setMessage(str_txt ).setPositiveButton(str_ok ,null).show();
                return;
            }

            byte device=DefData.SysData.getDeviceid();

            byte frametype=MsgData.PC_WRITE_ID;
            byte datatype=MsgData.DATA_TYPE_SYSTEM;
            byte user=0;
            byte ch=0;
            byte id=MsgData.SYS_DATA_ONOFFSTATUS;
            // WriteData only stores this header in the shared MsgData and sets its sendStatus to
            // 1. Because it forces product to S214, WriteDataEx later turns SYS_DATA_ONOFFSTATUS
            // into a one-byte payload opposite to the current state: 1 when the status is 0, else
            // 0.
            ManageClientConServer.msg.WriteData(device,frametype,datatype,user,ch,id);
        }
    }
    public void Update_valtage(){
        // Shows the measured voltage plus the calibration offset; for example, 220 and 3 give
        // "~223V".
        String str = String.format("~%dV", DefData.SysData.getGetvoltage()+DefData.SysData.getVoltagecal());
        txtValtage.setText(str);

    }
    class ClickListenerMode1 implements View.OnClickListener{
        public void onClick(View v) {
           LoadMode(0,v);
        }
    }
    class ClickListenerMode2 implements View.OnClickListener{
        public void onClick(View v) {
           LoadMode(1,v);
        }
    }
    class ClickListenerMode3 implements View.OnClickListener{
        public void onClick(View v) {
           LoadMode(2,v);
        }
    }
    class ClickListenerMode4 implements View.OnClickListener{
        public void onClick(View v) {
           LoadMode(3,v);
        }
    }
    class ClickListenerMode5 implements View.OnClickListener{
        public void onClick(View v) {
           LoadMode(4,v);
        }
    }
    class ClickListenerMode6 implements View.OnClickListener{
        public void onClick(View v) {
           LoadMode(5,v);
        }
    }
    class ClickListenerMode7 implements View.OnClickListener{
        public void onClick(View v) {
           LoadMode(6,v);
        }
    }
    class ClickListenerMode8 implements View.OnClickListener{
        public void onClick(View v) {
           LoadMode(7,v);
        }
    }
    class ClickListenerMode9 implements View.OnClickListener{
        public void onClick(View v) {
           LoadMode(8,v);
        }
    }
    class ClickListenerMode10 implements View.OnClickListener{
        public void onClick(View v) {
           LoadMode(9,v);
        }
    }

    /**
     * Requests mode group nMode+1 with PC_READ_GROUP, carrying the group number in the user byte:
     * button index 0 asks for group 1 and index 9 for group 10.
     */
    private void LoadMode(int nMode,View v){
        if(ManageClientConServer.clent==null || false == ManageClientConServer.clent.IsConnect())
        {
            String str_warnning =getString(R.string.warnning_str);
            String str_txt =getString(R.string.network_failed_str);
            String str_ok =getString(R.string.ok_str);
            new AlertDialog.Builder(v.getContext()).setTitle(str_warnning ).setMessage(str_txt ).setPositiveButton(str_ok ,null).show();
            return;
        }

        byte device=DefData.SysData.getDeviceid();

        byte frametype=MsgData.PC_READ_GROUP;
        byte datatype=0;
        byte user=(byte)(nMode+1);
        byte ch=0;
        byte id=0;
        ManageClientConServer.msg.WriteData(device,frametype,datatype,user,ch,id);
        String str_loading =getString(R.string.loading_str);
        // Each call replaces mWeiboDialog, so the timeout and closeLoading only reach the newest
        // dialog.
        mWeiboDialog = WeiboDialogUtils.createLoadingDialog(v.getContext(), str_loading);
        // Message code 1 fires after 8000 ms and closes the dialog even if no reply has come;
        // every click queues its own timeout message.
        mHandler.sendEmptyMessageDelayed(1, 8000);
    }
    /**
     * Before any mode click mWeiboDialog is null, so the call does nothing.
     */
    public  void closeLoading(){
        if(mWeiboDialog!=null)
            WeiboDialogUtils.closeDialog(mWeiboDialog);
    }
    /**
     * A Handler built without an explicit Looper runs on the Looper of the thread that constructs
     * the fragment.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 1, which LoadMode sends, is acted on; other codes are ignored.
            if(msg.what==1){
                WeiboDialogUtils.closeDialog(mWeiboDialog);
            }
        }
    };

}
