/*
 * Renders the eight-channel relay panel and turns taps into device commands. Views are bound from
 * the host activity once it is created, then labels, icons and readouts are filled from the shared
 * DefData state. The views change only when InitData or Update_valtage runs. Each channel button
 * maps to a fixed zero-based index passed to ClickedChannel, and the power button sends a main
 * power switch command; both go out through ManageClientConServer.msg.
 */
package com.brivofen.powersequencerapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;
import com.brivofen.powersequencerapp.struct.DefData;

public class Channel108Fragment extends Fragment {
    private RelativeLayout Relative = null;
    private TextView txttchitle = null;
    /**
     * Both arrays are sized by CH_MAX_108_NUM, but InitControl fills exactly eight slots, so the
     * loop in InitData relies on that constant matching the eight buttons in the layout.
     */
    private ImageButton[] btnChannel = new ImageButton[MsgData.CH_MAX_108_NUM];
    private TextView[] txtch = new TextView[MsgData.CH_MAX_108_NUM];
    private ImageButton imgbtnChPower = null;
    private TextView txtChValtage = null;
    private TextView txtchcurrent = null;

    public static Channel108Fragment newInstance() {
        return new Channel108Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_channel108_fragment, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitControl must run first because the other two dereference the fields it assigns.
        // Views are found through getActivity() rather than the inflated view, which needs the
        // fragment's layout to already be in the activity's hierarchy.
        InitControl();
        InitText();
        InitData();
    }

    @SuppressLint("ResourceType")
    public void InitControl() {
        Relative = getActivity().findViewById(R.id.Relativechannel108);
        txttchitle = getActivity().findViewById(R.id.txttchitle);

        btnChannel[0] = getActivity().findViewById(R.id.btnchannel1);
        btnChannel[0].setOnClickListener(new ClickListenerChannel1());
        btnChannel[1] = getActivity().findViewById(R.id.btnchannel2);
        btnChannel[1].setOnClickListener(new ClickListenerChannel2());
        btnChannel[2] = getActivity().findViewById(R.id.btnchannel3);
        btnChannel[2].setOnClickListener(new ClickListenerChannel3());
        btnChannel[3] = getActivity().findViewById(R.id.btnchannel4);
        btnChannel[3].setOnClickListener(new ClickListenerChannel4());
        btnChannel[4] = getActivity().findViewById(R.id.btnchannel5);
        btnChannel[4].setOnClickListener(new ClickListenerChannel5());
        btnChannel[5] = getActivity().findViewById(R.id.btnchannel6);
        btnChannel[5].setOnClickListener(new ClickListenerChannel6());
        btnChannel[6] = getActivity().findViewById(R.id.btnchannel7);
        btnChannel[6].setOnClickListener(new ClickListenerChannel7());
        btnChannel[7] = getActivity().findViewById(R.id.btnchannel8);
        btnChannel[7].setOnClickListener(new ClickListenerChannel8());

        txtch[0] = getActivity().findViewById(R.id.txtch1);
        txtch[1] = getActivity().findViewById(R.id.txtch2);
        txtch[2] = getActivity().findViewById(R.id.txtch3);
        txtch[3] = getActivity().findViewById(R.id.txtch4);
        txtch[4] = getActivity().findViewById(R.id.txtch5);
        txtch[5] = getActivity().findViewById(R.id.txtch6);
        txtch[6] = getActivity().findViewById(R.id.txtch7);
        txtch[7] = getActivity().findViewById(R.id.txtch8);

        txtChValtage = getActivity().findViewById(R.id.txtchvaltage);
        txtchcurrent = getActivity().findViewById(R.id.txtchcurrent);
        // For products other than S208 the current readout is hidden rather than removed, so it
        // keeps its space and Update_valtage still writes text into it.
        if (MsgData.PRODUCT_S208 == DefData.CurProduct)
            txtchcurrent.setVisibility(View.VISIBLE);
        else
            txtchcurrent.setVisibility(View.INVISIBLE);
        imgbtnChPower = getActivity().findViewById(R.id.btnchpower);
        imgbtnChPower.setOnClickListener(new ClickListenerChPower());
        // nProducttype selects the background: 1, 2 and 3 each have their own image, and any other
        // value, including 0, falls back to the default.
        if (1 == DefData.nProducttype)
            Relative.setBackgroundResource(R.mipmap.totallbg1_hmaudio);
        else if (2 == DefData.nProducttype)
            Relative.setBackgroundResource(R.mipmap.totallbg1_koer);
        else if (3 == DefData.nProducttype)
            Relative.setBackgroundResource(R.mipmap.totallbg1_tkt);
        else
            Relative.setBackgroundResource(R.mipmap.totallbg1);
    }

    public void InitText() {
        // imgbtnChPower is the last view field InitControl assigns, so this null check stands in
        // for checking that the views were bound at all.
        if (null != imgbtnChPower) {
            txttchitle.setText(R.string.ch_switch_str);
            txtch[0].setText(R.string.ch_1_str);
            txtch[1].setText(R.string.ch_2_str);
            txtch[2].setText(R.string.ch_3_str);
            txtch[3].setText(R.string.ch_4_str);
            txtch[4].setText(R.string.ch_5_str);
            txtch[5].setText(R.string.ch_6_str);
            txtch[6].setText(R.string.ch_7_str);
            txtch[7].setText(R.string.ch_8_str);
        }
    }

    public void InitData() {
        if (null != imgbtnChPower) {
            for (int i = 0; i < MsgData.CH_MAX_108_NUM; i++) {
                // A status of 0 shows the disconnected icon; any non-zero status shows the
                // connected one.
                if (0 == DefData.Mode.getChannelStatue(i))
                    btnChannel[i].setImageResource(R.mipmap.disconnect);
                else
                    btnChannel[i].setImageResource(R.mipmap.connect1);
            }

            // Only the value 1 counts as on; any other on/off status shows the off image.
            if (1 == DefData.SysData108.getOnoffstatue())
                imgbtnChPower.setImageResource(R.mipmap.power_on);
            else
                imgbtnChPower.setImageResource(R.mipmap.power_off);

            Update_valtage();
        }
    }

    @SuppressLint("DefaultLocale")
    public void Update_valtage() {
        // The displayed voltage is the measured value plus the adjustment offset, e.g. 220 plus -5
        // gives ~215V.
        Integer iTmp = DefData.SysData108.getGetvoltage() + DefData.SysData108.getAdjustvoltage();
        String StrTxt = String.format("~%dV", iTmp);
        txtChValtage.setText(StrTxt);

        // The current is rounded to one decimal, e.g. 2.46 becomes ~2.5A; the default locale
        // decides the decimal mark.
        StrTxt = String.format("~%.1fA", DefData.SysData108.getTotalCurrent());
        txtchcurrent.setText(StrTxt);
    }

    private void ClickedChannel(int shiChannel) {
        // Taps are dropped silently when there is no client or it is not connected; nothing is
        // queued for later.
        if ((null == ManageClientConServer.clent) || (!ManageClientConServer.clent.IsConnect()))
            return;
        // The zero-based channel index goes in the third of the four trailing bytes. The icon is
        // not toggled here, so it changes only when InitData reads a new status.
        ManageClientConServer.msg.WriteData108(DefData.SysData108.getDeviceid(), DefData.CurProduct, MsgData.CMD_CH_RELAYSWITCH, (byte) 0x00, (byte) 0x00, (byte) shiChannel, (byte) 00);
    }

    /**
     * The eight listener classes differ only in the fixed index they pass, from 0 for the first
     * button through 7 for the eighth.
     */
    class ClickListenerChannel1 implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ClickedChannel(0);
        }
    }

    class ClickListenerChannel2 implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ClickedChannel(1);
        }
    }

    class ClickListenerChannel3 implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ClickedChannel(2);
        }
    }

    class ClickListenerChannel4 implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ClickedChannel(3);
        }
    }

    class ClickListenerChannel5 implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ClickedChannel(4);
        }
    }

    class ClickListenerChannel6 implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ClickedChannel(5);
        }
    }

    class ClickListenerChannel7 implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ClickedChannel(6);
        }
    }

    class ClickListenerChannel8 implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ClickedChannel(7);
        }
    }

    class ClickListenerChPower implements View.OnClickListener {
        @Override
        public void onClick(View view) //总开关短按
        {
            byte ShlDevId = DefData.SysData108.getDeviceid();
            // This path checks only that the message writer exists, not the client connection that
            // channel taps require.
            if (null == ManageClientConServer.msg)
                return;
            ManageClientConServer.msg.WriteData108(ShlDevId, DefData.CurProduct, MsgData.CMD_MAIN_POWER_SWITCH, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
        }
    }
}
