/*
 * Sends one stats record for this app through StatsSender, tagged with the package name and, when
 * known, a user id and the install referrer.
 */
package com.calrolin.android.sdks;

import android.content.Context;

import com.calrolin.android.ReferrerInfo;
import com.calrolin.android.Settings;
import com.calrolin.android.id.Zone;
import com.calrolin.android.model.Params;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.StatsSender;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class XA {
  
	
	
	public static void send(Context context){
		 // The uid comes from the first source that has one: Zone when initialized, then the
		 // common uid from Settings, then the logged-in user; with none, the record goes out
		 // without a uid.
		 String uid = null;
		 if(Zone.getInstance().isInit()){
			 uid = Zone.getInstance().getUid();
		 }else if(Settings.getCommonUid() != null){
			 uid = Settings.getCommonUid();
		 }else if(UserCore.isLogin()){
			 uid = UserCore.getLoginUser().getUid();
		 }
		 
		 Params params = new Params();
		 params.addParameter("source", context.getPackageName());
		 if(!Cutil.checkNull(uid))
			 params.addParameter("uid", uid);
		 if(!Cutil.checkNull(ReferrerInfo.getReferrer(context))){
			 
			     try {
					// The referrer is URL-encoded as UTF-8; if encoding throws, the record is sent
					// without ref.
					params.addParameter("ref", URLEncoder.encode(ReferrerInfo.getReferrer(context),"utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}  
		 }
		 
		 StatsSender.send(params);
	 }
}
