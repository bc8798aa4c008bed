/*
 * Presents eight load-mode buttons, a main power button, and voltage and current readouts, all
 * painted from the static DefData.SysData108 state. onActivityCreated binds views through the
 * activity, labels the buttons, and then calls InitData, which highlights the button matching the
 * stored load id and shows power and readings. A mode tap calls LoadMode, which sends a mode-load
 * setting through ManageClientConServer.msg. LoadMode also shows a loading dialog that mHandler
 * closes after eight seconds unless closeLoading closes it first. The power tap sends a main power
 * switch command without waiting or showing a dialog.
 */
package com.brivofen.powersequencerapp;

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

public class Mode108Fragment extends Fragment {
	/**
	 * Sizes btnMode and bounds the loop in InitData; InitControl binds exactly eight buttons, so
	 * both must change together.
	 */
	private  final static int MAX_MODE = 8;
	private RelativeLayout Relative = null;
	private TextView txttitle = null;
	private Button btnMode[] = new Button[MAX_MODE];
	private TextView txtValtage = null;
	private TextView txtcurrent = null;
	private ImageButton imgbtnpower = null;
	/**
	 * Holds only the most recent loading dialog; LoadMode replaces it on each send, and
	 * closeLoading and mHandler close whatever it holds at that moment.
	 */
	private Dialog mWeiboDialog = null;
	/**
	 * A Handler built without a Looper binds to the thread that creates the fragment, so the
	 * dialog is closed on that thread. It only reacts to what == 1, which LoadMode posts.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// 加载超时后关闭加载对话框
			if (msg.what == 1){
				WeiboDialogUtils.closeDialog(mWeiboDialog);
			}
		}
	};
	
	public Mode108Fragment(){
	}

	public static Mode108Fragment newInstance() {
		Mode108Fragment fragment = new Mode108Fragment();	
		return fragment;
	}
	
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 将tab_mode108_fragment.xml文件转成View
		View rootView = inflater.inflate(R.layout.tab_mode108_fragment, container, false);
		return rootView;
	 }
	
	/**
     * 要在该fragment里依附的activity已经生成后，才能获取activity里的控件，否则找不到
     */
    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);
		InitControl();
		InitText();
		InitData();
	}
    
    
	public void InitControl(){
		Relative = getActivity().findViewById(R.id.Relativemode108);
		txttitle = getActivity(). findViewById(R.id.txttitle);
		btnMode[0] = getActivity(). findViewById(R.id.btnmode1);
		btnMode[0].setOnClickListener(new ClickListenerMode1());
		btnMode[1] = getActivity(). findViewById(R.id.btnmode2);
		btnMode[1].setOnClickListener(new ClickListenerMode2());
		btnMode[2] = getActivity(). findViewById(R.id.btnmode3);
		btnMode[2].setOnClickListener(new ClickListenerMode3());
		btnMode[3] = getActivity(). findViewById(R.id.btnmode4);
		btnMode[3].setOnClickListener(new ClickListenerMode4());
		btnMode[4] = getActivity(). findViewById(R.id.btnmode5);
		btnMode[4].setOnClickListener(new ClickListenerMode5());
		btnMode[5] = getActivity(). findViewById(R.id.btnmode6);
		btnMode[5].setOnClickListener(new ClickListenerMode6());
		btnMode[6] = getActivity(). findViewById(R.id.btnmode7);
		btnMode[6].setOnClickListener(new ClickListenerMode7());
		btnMode[7] = getActivity(). findViewById(R.id.btnmode8);
		btnMode[7].setOnClickListener(new ClickListenerMode8());
		txtValtage = getActivity(). findViewById(R.id.txtvaltage);
		txtcurrent = getActivity().findViewById(R.id.txtcurrent);
		// The current readout is shown only for the S208 product. For any other product it is
		// INVISIBLE, so it keeps its space in the layout and Update_Valtage still writes to it.
		if (MsgData.PRODUCT_S208 == DefData.CurProduct){
			txtcurrent.setVisibility(View.VISIBLE);
		}else{
			txtcurrent.setVisibility(View.INVISIBLE);
		}
		imgbtnpower = getActivity(). findViewById(R.id.btnpower);
		imgbtnpower.setOnClickListener(new ClickListenerModePower());
		
		// 1, 2 and 3 each pick their own background image; any other value falls back to
		// totallbg1.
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
			// No null check guards these calls, so this method must run after InitControl.
			txttitle.setText(R.string.load_mode_str);
			btnMode[0].setText(R.string.mode_one_str);
			btnMode[1].setText(R.string.mode_two_str);
			btnMode[2].setText(R.string.mode_three_str);
			btnMode[3].setText(R.string.mode_four_str);
			btnMode[4].setText(R.string.mode_five_str);
			btnMode[5].setText(R.string.mode_six_str);
			btnMode[6].setText(R.string.mode_seven_str);
			btnMode[7].setText(R.string.mode_eight_str);
	}
	
	public void InitData(){
		if(imgbtnpower != null){
			// Load ids run from 1 to 8 while btnMode is zero-based, so a load id of 3 lights
			// btnMode[2] with modalbtn. A value of 0 or above 8 leaves every button as modebtn.
			byte curloadid = DefData.SysData108.getLoadid();
			
			for(int i = 0;i < MAX_MODE;i++){
				if(curloadid == i+1){
					btnMode[i].setBackgroundResource(R.mipmap.modalbtn);
				}else{
					btnMode[i].setBackgroundResource(R.mipmap.modebtn);
				}			
			}
			
			// Only an on/off value of 1 shows power_on; any other value shows power_off.
			if(DefData.SysData108.getOnoffstatue() == 1){
				imgbtnpower.setImageResource(R.mipmap.power_on);
			}else{
				imgbtnpower.setImageResource(R.mipmap.power_off);
			}
			Update_Valtage();
		}
	}
	
	class ClickListenerModePower implements View.OnClickListener{
		@Override
		public void onClick(View view1) {

			// Unlike LoadMode, this checks only that msg exists, not that the client is connected,
			// and it shows neither a warning nor a loading dialog.
			byte deviceid = DefData.SysData108.getDeviceid();
			if (ManageClientConServer.msg != null) {
				ManageClientConServer.msg.WriteData108(deviceid, DefData.CurProduct, MsgData.CMD_MAIN_POWER_SWITCH, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
			}
		}
	}
	
	class ClickListenerMode1 implements View.OnClickListener{
		@Override
		public void onClick(View view1) {
			LoadMode(0,view1);
		}
	}
	class ClickListenerMode2 implements View.OnClickListener{
		@Override
		public void onClick(View view1) {
			LoadMode(1,view1);
		}
	}
	class ClickListenerMode3 implements View.OnClickListener{
		@Override
		public void onClick(View view1) {
			LoadMode(2,view1);
		}
	}
	class ClickListenerMode4 implements View.OnClickListener{
		@Override
		public void onClick(View view1) {
			LoadMode(3,view1);
		}
	}
	class ClickListenerMode5 implements View.OnClickListener{
		@Override
		public void onClick(View view1) {
			LoadMode(4,view1);
		}
	}
	class ClickListenerMode6 implements View.OnClickListener{
		@Override
		public void onClick(View view1) {
			LoadMode(5,view1);
		}
	}
	class ClickListenerMode7 implements View.OnClickListener{
		@Override
		public void onClick(View view1) {
			LoadMode(6,view1);
		}
	}
	class ClickListenerMode8 implements View.OnClickListener{
		@Override
		public void onClick(View view1) {
			LoadMode(7,view1);
		}
	}
	
	/**
	 * Converts the zero-based button index to the device's one-based mode id, so index 4 sends 5,
	 * and sends it with CMD_SYSTEM_SETTING and DATA_ID_MODELOAD for the current product. When not
	 * connected, nothing is sent and no message is shown.
	 */
	private void LoadMode(int id,View view1){
		if (ManageClientConServer.clent != null && ManageClientConServer.clent.IsConnect() == true) {
			byte deviceid = DefData.SysData108.getDeviceid();
			byte curId = (byte) (id + 1);
			byte mcurProduct = DefData.CurProduct;
			ManageClientConServer.msg.WriteData108(deviceid, mcurProduct, MsgData.CMD_SYSTEM_SETTING, (byte) 0, curId, (byte) 0, MsgData.DATA_ID_MODELOAD);
			String strWarning = getString(R.string.loading_str);
			mWeiboDialog = WeiboDialogUtils.createLoadingDialog(view1.getContext(), strWarning);//LoadingDialog
			// The dialog stays up until closeLoading runs or this message fires 8000 ms later.
			mHandler.sendEmptyMessageDelayed(1, 8000);
			System.out.print("调用场景" + curId + "frametype=-80\n");
		}
	}

	public void Update_Valtage(){
		// Voltage is the reading plus the adjustment as a whole number, so 228 and -3 give
		// "~225V". Current is rounded to one decimal place, so 5.46 gives "~5.5A".
		String  strValtage = String.format("~%dV", DefData.SysData108.getGetvoltage()+DefData.SysData108.getAdjustvoltage());
		txtValtage.setText(strValtage);
		String strCurrent = String.format("~%.1fA", DefData.SysData108.getTotalCurrent());
		txtcurrent.setText(strCurrent);
	}

	/**
	 * Closes the loading dialog before the 8-second timeout; the null check covers calls made
	 * before any mode was loaded.
	 */
	public void closeLoading(){
		if(mWeiboDialog != null){
			WeiboDialogUtils.closeDialog(mWeiboDialog);
		}
	}
}
