/*
 * Gives MINA's codec filter this protocol's encoder and decoder. One of each is built from the
 * context in the constructor, and the same two instances are returned for every session, so any
 * state they keep is shared by all sessions.
 */
package com.brivofen.powersequencerapp.comunicate;

import android.content.Context;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * The codec of the device protocol: DataEncoderEx out, DataDecoderEx in.
 */
public class MessageCodecFactory implements ProtocolCodecFactory {
	private final DataEncoderEx encoder;
	private final DataDecoderEx decoder;

	public MessageCodecFactory(Context context) {
		encoder = new DataEncoderEx(context);
		decoder = new DataDecoderEx(context);
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
