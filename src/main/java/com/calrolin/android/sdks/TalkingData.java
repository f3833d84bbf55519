/*
 * Wraps the TalkingData game analytics SDK: init starts it with a channel, setUid registers the
 * account once per user, the setters fill in account details, and the nested classes forward
 * payment, item and mission events unchanged.
 */
package com.calrolin.android.sdks;

import android.app.Activity;
import android.content.Context;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.Logger;

import java.util.Map;

public class TalkingData {
    /**
     * Account returned by the last setUid; every account setter does nothing while it is null, so
     * setUid must run first.
     */
    private static TDGAAccount account = null;
    private static String currentUid = null;
	public static void init(Context context,String appid){
		TalkingDataGA.init(context, appid, "337");
	}
	public static void init(Context context,String appid,String channel){
		// A channel that fails the Cutil.checkNull test falls back to the same default, 337, that
		// the two-argument init uses.
		TalkingDataGA.init(context, appid, Cutil.checkNull(new String[]{channel})?"337":channel);
	}
	
	public static void setUid(String uid) {
			// The account is rebuilt only for the first uid or a different one; repeating the same
			// uid keeps the existing account and skips the type update.
			if(account == null || !uid.equals(currentUid)){
				account = TDGAAccount.setAccount(uid);
				currentUid = uid;
				// accountType 0, 1 and 2 map to REGISTERED, TYPE1 and TYPE2; any other value
				// leaves the type unset.
				switch(UserCore.accountType){
				case 0:
					 TalkingData.setAccountType(TDGAAccount.AccountType.REGISTERED);
					 break;
				case 1:
					 TalkingData.setAccountType(TDGAAccount.AccountType.TYPE1);
					 break;
				case 2:
					TalkingData.setAccountType(TDGAAccount.AccountType.TYPE2);
					break;
				}
				Logger.info("talking data uid set finish:" + uid);
			}
			

	}
	
	public static void setAccountType(TDGAAccount.AccountType type){
		if(account!= null){
			account.setAccountType(type);
		}
	}

	public static void setAccountName(String accountName){
		if(account!= null)
			account.setAccountName(accountName);
	}

	
	public static void setLevel(int lvl){
		if(account!= null)
			account.setLevel(lvl);
	}
	
	public static void setGameServer(String server){
		if(account!= null)
			account.setGameServer(server);
	}
	
	public static void setAge(int age){
		if(account!= null)
			account.setAge(age);
	}
	
	public static void setGender(TDGAAccount.Gender gender){
		if(account!= null)
			account.setGender(gender);
	}
	
	/**
	 * Both lifecycle hooks forward straight to TalkingDataGA and need an Activity.
	 */
	public static void onResume(Activity activity){
		TalkingDataGA.onResume(activity);
	}
	
	public static void onPause(Activity activity){
		TalkingDataGA.onPause(activity);
	}
	
	public static void onEvent(String eventId, Map<String,Object> eventData){
		TalkingDataGA.onEvent(eventId, eventData);
	}
	
	
	/**
	 * Static forwarders to TDGAVirtualCurrency with no checks of their own.
	 */
	public static class Payment{
		public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType, double virtualCurrencyAmount, String paymentType){
			TDGAVirtualCurrency.onChargeRequest(orderId, iapId, currencyAmount, currencyType, virtualCurrencyAmount, paymentType);
		}
		public static void onChargeSuccess(String orderId){
			TDGAVirtualCurrency.onChargeSuccess(orderId);
		}
		public static void onReward(double virtualCurrencyAmount, String reason){
			TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
		}
	}
	
	public static class Items{
		public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency){
			TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
		}
		public static void onUse(String item, int itemNumber){
			TDGAItem.onUse(item, itemNumber);
		}
	}
	
	public static class Mission{
		public static void onBegin(String missionid){
			TDGAMission.onBegin(missionid);
		}
		public static void onCompleted(String missionid){
			TDGAMission.onCompleted(missionid);
		}
		public static void onFailed(String missionid,String cause){
			TDGAMission.onFailed(missionid, cause);
		}
	}
	
	
}
