/*
 * Shows the state of 14 channel buttons and a main power button, and turns a tap on any of them
 * into a write request to the connected device. Once the activity exists, onActivityCreated binds
 * the views through the activity and sets their labels. It then paints each icon and the voltage
 * readout from the static state in DefData (RelayStatus and SysData). Each button has its own
 * listener class; the channel listeners go through ClickedChannel, and the power button uses
 * ClickListenerChPower. Both send through ManageClientConServer.msg only while
 * ManageClientConServer.clent reports a connection, and otherwise show a warning dialog. Sending a
 * request changes no icon here; icons follow DefData only when InitData runs again.
 */
package com.brivofen.powersequencerapp;

import android.app.AlertDialog;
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

public class ChannelFragment extends Fragment {

	private RelativeLayout Relative = null;
	private TextView txttchitle = null;
	/**
	 * Index i holds the button for channel i+1; InitControl binds indexes 0 to 13, and InitData
	 * walks the array up to MsgData.CH_MAX_214_NUM.
	 */
	private ImageButton btnChannel[] = new ImageButton[MsgData.CH_MAX_214_NUM] ;
	/**
	 * Label views, indexed the same way as btnChannel.
	 */
	private TextView txtch[] = new TextView[MsgData.CH_MAX_214_NUM];
	/**
	 * Also serves as the flag that InitText and InitData check to tell whether InitControl has
	 * bound the views.
	 */
	private ImageButton imgbtnChPower = null;
	private TextView txtChValtage = null;


	public ChannelFragment(){
	}

	public static ChannelFragment newInstance() {
		ChannelFragment fragment = new ChannelFragment();	
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 将tab_channel_fragment.xml文件转成View
		View rootView = inflater.inflate(R.layout.tab_channel_fragment, container, false);
		// Nothing is looked up in this view here; InitControl finds its children through the
		// activity once the view is attached.
		return rootView;
	}

	/**
	 * 要在该fragment里依附的activity已经生成后，才能获取activity里的控件，否则找不到
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// InitControl has to run first, because InitText and InitData use the views it binds, and
		// both do nothing while imgbtnChPower is still null.
		InitControl();
		InitText();
		InitData();
	}


	public void InitControl(){
		// Every lookup searches the whole activity's view tree, so if another view in the activity
		// shares one of these ids, findViewById may return that view instead.
		Relative = getActivity().findViewById(R.id.Relativechannel);
		txttchitle = getActivity(). findViewById(R.id.txttchitle);
		btnChannel[0] = getActivity(). findViewById(R.id.btnchannel1);
		// Each listener class only passes its zero-based index to ClickedChannel, so
		// ClickListenerChannel1 passes 0 and ClickListenerChannel14 passes 13.
		btnChannel[0].setOnClickListener(new ClickListenerChannel1());
		btnChannel[1] = getActivity(). findViewById(R.id.btnchannel2);
		btnChannel[1].setOnClickListener(new ClickListenerChannel2());
		btnChannel[2] = getActivity(). findViewById(R.id.btnchannel3);
		btnChannel[2].setOnClickListener(new ClickListenerChannel3());
		btnChannel[3] = getActivity(). findViewById(R.id.btnchannel4);
		btnChannel[3].setOnClickListener(new ClickListenerChannel4());
		btnChannel[4] = getActivity(). findViewById(R.id.btnchannel5);
		btnChannel[4].setOnClickListener(new ClickListenerChannel5());
		btnChannel[5] = getActivity(). findViewById(R.id.btnchannel6);
		btnChannel[5].setOnClickListener(new ClickListenerChannel6());
		btnChannel[6] = getActivity(). findViewById(R.id.btnchannel7);
		btnChannel[6].setOnClickListener(new ClickListenerChannel7());
		btnChannel[7] = getActivity(). findViewById(R.id.btnchannel8);
		btnChannel[7].setOnClickListener(new ClickListenerChannel8());
		btnChannel[8] = getActivity(). findViewById(R.id.btnchannel9);
		btnChannel[8].setOnClickListener(new ClickListenerChannel9());
		btnChannel[9] = getActivity(). findViewById(R.id.btnchannel10);
		btnChannel[9].setOnClickListener(new ClickListenerChannel10());
		btnChannel[10] = getActivity(). findViewById(R.id.btnchannel11);
		btnChannel[10].setOnClickListener(new ClickListenerChannel11());
		btnChannel[11] = getActivity(). findViewById(R.id.btnchannel12);
		btnChannel[11].setOnClickListener(new ClickListenerChannel12());
		btnChannel[12] = getActivity(). findViewById(R.id.btnchannel13);
		btnChannel[12].setOnClickListener(new ClickListenerChannel13());
		btnChannel[13] = getActivity(). findViewById(R.id.btnchannel14);
		btnChannel[13].setOnClickListener(new ClickListenerChannel14());
		txtch[0] = getActivity(). findViewById(R.id.txtch1);
		txtch[1] = getActivity(). findViewById(R.id.txtch2);
		txtch[2] = getActivity(). findViewById(R.id.txtch3);
		txtch[3] = getActivity(). findViewById(R.id.txtch4);
		txtch[4] = getActivity(). findViewById(R.id.txtch5);
		txtch[5] = getActivity(). findViewById(R.id.txtch6);
		txtch[6] = getActivity(). findViewById(R.id.txtch7);
		txtch[7] = getActivity(). findViewById(R.id.txtch8);
		txtch[8] = getActivity(). findViewById(R.id.txtch9);
		txtch[9] = getActivity(). findViewById(R.id.txtch10);
		txtch[10] = getActivity(). findViewById(R.id.txtch11);
		txtch[11] = getActivity(). findViewById(R.id.txtch12);
		txtch[12] = getActivity(). findViewById(R.id.txtch13);
		txtch[13] = getActivity(). findViewById(R.id.txtch14);

		txtChValtage = getActivity(). findViewById(R.id.txtchvaltage);

		imgbtnChPower = getActivity(). findViewById(R.id.btnchpower);
		imgbtnChPower.setOnClickListener(new ClickListenerChPower());

		// DefData.nProducttype picks the background: 1, 2 and 3 each pick their own image, and any
		// other value, including 0, falls back to totallbg1.
		if(1 == DefData.nProducttype){
			Relative.setBackgroundResource(R.mipmap.totallbg1_hmaudio);
		}else if(2 == DefData.nProducttype){
			Relative.setBackgroundResource(R.mipmap.totallbg1_koer);
		}else if(3 == DefData.nProducttype){
			Relative.setBackgroundResource(R.mipmap.totallbg1_tkt);
		}else{
			Relative.setBackgroundResource(R.mipmap.totallbg1);
		}
	}

	public void InitText(){	
		// Skipped while InitControl has not run, since every label below would still be null.
		if(imgbtnChPower != null)
		{
			txttchitle.setText(R.string.ch_switch_str);
			txtch[0].setText(R.string.ch_1_str);
			txtch[1].setText(R.string.ch_2_str);
			txtch[2].setText(R.string.ch_3_str);
			txtch[3].setText(R.string.ch_4_str);
			txtch[4].setText(R.string.ch_5_str);
			txtch[5].setText(R.string.ch_6_str);
			txtch[6].setText(R.string.ch_7_str);
			txtch[7].setText(R.string.ch_8_str);
			txtch[8].setText(R.string.ch_9_str);
			txtch[9].setText(R.string.ch_10_str);
			txtch[10].setText(R.string.ch_11_str);
			txtch[11].setText(R.string.ch_12_str);
			txtch[12].setText(R.string.ch_13_str);
			txtch[13].setText(R.string.ch_14_str);
		}
	}

	public void InitData(){
		if(imgbtnChPower != null){

			for(int i = 0;i < MsgData.CH_MAX_214_NUM;i++){
				// A RelayStatus entry of exactly 0 shows the disconnect image; any other value,
				// such as 1 or 2, shows connect1.
				if(0 == DefData.RelayStatus[i]){
					btnChannel[i].setImageResource(R.mipmap.disconnect);
				}else{
					btnChannel[i].setImageResource(R.mipmap.connect1);
				}			
			}

			// Only an on/off value of 1 shows power_on; 0 or any other value shows power_off.
			if(DefData.SysData.getOnoffstatue() == 1){
				imgbtnChPower.setImageResource(R.mipmap.power_on);
			}else{
				imgbtnChPower.setImageResource(R.mipmap.power_off);
			}
			Update_valtage();
		}
	}


	public void Update_valtage(){

		// The shown value is the measured voltage plus the calibration offset, printed as a whole
		// number after a tilde, so 218 and 2 give "~220V". The %d format needs an integral type,
		// so both getters must keep returning integral values.
		String  strValtage = String.format("~%dV", DefData.SysData.getGetvoltage()+DefData.SysData.getVoltagecal());
		txtChValtage.setText(strValtage);

	}

	class ClickListenerChPower implements View.OnClickListener{
		@Override
		public void onClick(View view1) {
			// The request is sent only if a client exists and reports a connection; otherwise a
			// warning dialog is shown and nothing is sent.
			if(ManageClientConServer.clent != null && ManageClientConServer.clent.IsConnect() == true ){
				byte deviceid = DefData.SysData.getDeviceid();

				// Sends DATA_TYPE_SYSTEM with SYS_DATA_ONOFFSTATUS as the item and zeros for both
				// middle arguments; the new power image appears only when InitData runs again.
				ManageClientConServer.msg.WriteData(deviceid, MsgData.PC_WRITE_ID, MsgData.DATA_TYPE_SYSTEM, (byte)0, (byte)0, MsgData.SYS_DATA_ONOFFSTATUS);
			}else{
				String strWarnning = getString(R.string.warnning_str);
				String strNetError = getString(R.string.network_failed_str);
				String strOk = getString(R.string.ok_str);
				// The OK button has no listener, so it only dismisses the dialog.
				new AlertDialog.Builder(view1.getContext())
						.setTitle(strWarnning)
						.setMessage(strNetError)
						.setPositiveButton(strOk, null)
						.show();
			}
		}
	}

	class ClickListenerChannel1 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(0,view1);
		}
	}

	/**
	 * Sends one DATA_TYPE_CHRELAY write for channel id (0 to 13) to the device id stored in
	 * DefData.SysData. The id travels as the fifth argument, cast to byte, so the third button
	 * sends 2. The same connection check and warning apply as for the power button, and
	 * RelayStatus is not changed here.
	 */
	private void ClickedChannel(int id,View view1){
		if(ManageClientConServer.clent != null && ManageClientConServer.clent.IsConnect() == true ){
			byte deviceid = DefData.SysData.getDeviceid();

			ManageClientConServer.msg.WriteData(deviceid, MsgData.PC_WRITE_ID, MsgData.DATA_TYPE_CHRELAY, (byte)0, (byte)id, (byte)0);


		}else{
			String strWarnning = getString(R.string.warnning_str);
			String strNetError = getString(R.string.network_failed_str);
			String strOk = getString(R.string.ok_str);
			new AlertDialog.Builder(view1.getContext())
					.setTitle(strWarnning)
					.setMessage(strNetError)
					.setPositiveButton(strOk, null)
					.show();
		}
	}

	class ClickListenerChannel2 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(1,view1);
		}
	}
	class ClickListenerChannel3 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(2,view1);
		}
	}
	class ClickListenerChannel4 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(3,view1);
		}
	}
	class ClickListenerChannel5 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(4,view1);
		}
	}
	class ClickListenerChannel6 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(5,view1);
		}
	}
	class ClickListenerChannel7 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(6,view1);
		}
	}
	class ClickListenerChannel8 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(7,view1);
		}
	}
	class ClickListenerChannel9 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(8,view1);
		}
	}
	class ClickListenerChannel10 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(9,view1);
		}
	}
	class ClickListenerChannel11 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(10,view1);
		}
	}
	class ClickListenerChannel12 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(11,view1);
		}
	}
	class ClickListenerChannel13 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(12,view1);
		}
	}
	class ClickListenerChannel14 implements View.OnClickListener{//btnChannel
		@Override
		public void onClick(View view1) {
			ClickedChannel(13,view1);
		}
	}
}
