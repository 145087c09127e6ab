/*
 * Parses external-control intents: one shared instance lazily builds a ProtocolSpeech wired to a
 * ProtocolIfaceImp, then forwards each intent's command string and surface to it.
 */
package com.telrilia.camera.external;

import android.content.Context;
import android.content.Intent;
import android.view.Surface;

import com.telrilia.camera.aidlprotocol.ifaceimp.ProtocolIfaceImp;
import com.telrilia.camera.aidlprotocol.protocol.ProtocolSpeech;
import com.telrilia.camera.util.LogUtils;

/**
 * 外部控制的解析类
 */
public class External {

	private static External mExternal;
	private static Context mContext;
	ProtocolSpeech protocol;
	/**
	 * Every call replaces the stored context, even when the instance already exists.
	 */
	public static External getInstance(Context context){
		mContext=context;
		if (mExternal==null){
			mExternal=new External();
		}
		return mExternal;
	}
	
	public void receiver(Intent intent){
		// Built on the first receive, so the parser keeps whichever context was stored at that
		// moment.
		if (protocol==null){
			protocol=new ProtocolSpeech();
			protocol.setOnProtocolIface(new ProtocolIfaceImp(mContext,null));
		}
		String remoteCmd=intent.getStringExtra("RequestBean");
		Surface surface=intent.getParcelableExtra("surface");
		LogUtils.d("remoteCmd keyType "+remoteCmd);
		protocol.parsingProtocolImp(remoteCmd,surface);
	}
}
