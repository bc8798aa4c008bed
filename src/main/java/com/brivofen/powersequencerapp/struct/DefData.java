/*
 * Holds application-wide static state shared across screens: per-channel option and relay arrays,
 * the connection type and device, product selection, and mode and system records. It also has two
 * helpers that show or hide the soft keyboard for an EditText.
 */
package com.brivofen.powersequencerapp.struct;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brivofen.powersequencerapp.MsgData;

import java.util.Timer;

public class DefData
{
	/**
	 * The array is allocated here, but its Option slots start null until filled.
	 */
	public static Option[] ChData=new Option[MsgData.CH_MAX_214_NUM];
	public static int m_cCascade;
	public static String strVersion="1.1.1";
	
	public static int nConnType=CONNTYPE.ConnType_NULL;

	public static String ConnDevice="";
	public static byte CurProduct=MsgData.PRODUCT_S108;
	public static byte g_cOverCurrentProtect;
	public static byte g_cOverVoltageProtect;
	public static int nProducttype;
	
	/**
	 * Mode, SysData, SysData108 and timer start as null.
	 */
	public static ModeData Mode;
	
	public static Sys SysData;
	public static Sys108 SysData108;
	public static Timer timer;

	public static short nSendChData = 0;
	public static int m_Language;
	
	/**
	 * Focus is requested before showSoftInput because the input method acts on the focused view;
	 * nothing happens if the service is unavailable.
	 */
	public static void ShowKeyboard(Context c, EditText v)
	{
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm!=null)
		{
			v.requestFocus();
			imm.showSoftInput(v,0);
		}
	}
	
	public static void hideKeyboard(Context c, EditText v)
	{
		InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE); 
		if (imm.isActive() && v != null) 
		{ 
			imm.hideSoftInputFromWindow( v.getWindowToken() , 0); 
			
		}
	}
	
	public static byte[] RelayStatus=new byte[MsgData.CH_MAX_214_NUM];
	
	/**
	 * Values for nConnType, which starts at ConnType_NULL.
	 */
	public interface CONNTYPE
	{
		public static final int ConnType_NULL=0;
		public static final int ConnType_Network=1;
		public static final int ConnType_Remote=2;
	}
}
