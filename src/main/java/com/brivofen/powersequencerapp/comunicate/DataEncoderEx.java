/*
 * Fills MINA's encoder slot without producing any output. encode ignores each message, so nothing
 * written to the session is turned into bytes here.
 */
package com.brivofen.powersequencerapp.comunicate;

import android.content.Context;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 *编码，不输出任何数据
 */

public class DataEncoderEx extends ProtocolEncoderAdapter {
	private Context context = null;
	
	public DataEncoderEx(Context c){
		context = c;
	}
	
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
	}
}
