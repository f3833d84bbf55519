/*
 * Starts the tracking and ad SDKs whose keys are present in the app's manifest metadata, then
 * forwards activity lifecycle, registration and purchase events to those that were set up. initAll
 * reads the ApplicationInfo once into a static field, and getStringFromMeta and isFiksuOn read
 * keys from it. Chartboost and MobileAppTracker instances are kept in static fields so that
 * onStart, onStop, registerAction and Purchases can reach them later. Google Analytics is switched
 * by a config value rather than by metadata. Several methods cast the given context to Activity,
 * so callers must pass an Activity.
 */
package com.calrolin.android.sdks;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.chartboost.sdk.Chartboost;
import com.facebook.AppEventsLogger;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.TapjoyConnect;
import com.calrolin.android.Settings;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.ConfigUtil;
import com.calrolin.android.utils.FileUtil;
import com.calrolin.android.utils.Logger;
import com.calrolin.android.utils.KeyValueStore;

import java.io.File;

public class SdkCore {

	//asotracking
	private static final String FIKSU_ON = "337_FIKSU_ON";
	
	// chartboost
	private static final String CHARTBOOST_APPID_KEY = "337_CHARTBOOST_APPID";
	private static final String CHARTBOOST_APPKEY_KEY = "337_CHARTBOOST_APPKEY";

	// tapjoy
	private static final String TAPJOY_APPID_KEY = "337_TAPJOY_APPID";
	private static final String TAPJOY_APPKEY_KEY = "337_TAPJOY_APPKEY";
	
	// facebook
	private static final String FACEBOOK_APPID_KEY = "337_FACEBOOK_APPID";
	// HASOFFERS
	private static final String HASOFFERS_APPID_KEY = "337_HASOFFERS_APPID";
	private static final String HASOFFERS_APPKEY_KEY = "337_HASOFFERS_APPKEY";
	
	private static final String PACKAGE_NAME = "com.calrolin.android.sdks";

	/**
	 * update becomes true once isFirstInit reports false and is never reset, so it stays true for
	 * the rest of the process.
	 */
	private static boolean debug = false;
	private static boolean update = false;
	/**
	 * Filled on the first successful initAll and reused after that.
	 */
	private static ApplicationInfo info = null;
	/**
	 * Set at the end of initAll even when metadata is absent, but not when the package lookup
	 * fails.
	 */
	private static boolean initFinish = false;

	// /////////////////////Chartboost /////////////////////
	private static Chartboost chartboost = null;

	// ///////////////////// HAS OFFER //////////////////////
	private static MobileAppTracker mobileAppTracker = null;
	private static final String FIRST_INIT_KEY = "ELEX337ANDROIDID";

	/**
	 * A failed package lookup returns early with initFinish still false. Each SDK starts only when
	 * all of its metadata keys pass the Cutil.checkNull test, so a Tapjoy id without a key skips
	 * Tapjoy entirely.
	 */
	@SuppressWarnings("deprecation")
	public static void initAll(Context context, boolean debugmode) {
		Settings.initContext(context);
		// isFirstInit writes its markers, so a second initAll in the same process also counts as
		// an update.
		if (!isFirstInit(context))
			update = true;
		debug = debugmode;
		if (info == null)
			try {
				info = context.getPackageManager().getApplicationInfo(
						context.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error("init sdk error");
				return;
			}
		if (info != null && info.metaData != null) {

			// TapJoy
			String tapjoyId = getStringFromMeta(TAPJOY_APPID_KEY);
			String tapjoyKey = getStringFromMeta(TAPJOY_APPKEY_KEY);

			if (!Cutil.checkNull(tapjoyId, tapjoyKey)) {
				initTapjoy(context, tapjoyId, tapjoyKey);
			}

			// ChartBoost
			String chartboostID = getStringFromMeta(CHARTBOOST_APPID_KEY);
			String chartboostKey = getStringFromMeta(CHARTBOOST_APPKEY_KEY);

			if (!Cutil.checkNull(chartboostID, chartboostKey)) {
				initChartboost(context, chartboostID, chartboostKey);
			}

			// FaceBook
			String facebookappid = getStringFromMeta(FACEBOOK_APPID_KEY);

			if (!Cutil.checkNull(facebookappid)) {
				initFacebook(context, facebookappid);
			}

			// HASOFFERS
			String hasoffersAppId = getStringFromMeta(HASOFFERS_APPID_KEY);
			String hasoffersAppKey = getStringFromMeta(HASOFFERS_APPKEY_KEY);
			
			if(!Cutil.checkNull(hasoffersAppId, hasoffersAppKey)){
				initHasoffers(context,hasoffersAppId,hasoffersAppKey,update);	
			}
			
			//FIKSU
			if(isFiksuOn(context)){
				initFiksu(context);
			}
			
			//GA
			if(isGAon(context)){
				initGA(context);
			}
			

		}

		initFinish = true;
		Logger.info("Init Finish:Time at:" + System.currentTimeMillis());
	}

	public static void initAll(Context context) {
		initAll(context, false);
	}

	public static void initTapjoy(Context context, String tapjoyid,
			String tapjoykey) {
		TapjoyConnect.requestTapjoyConnect(context, tapjoyid, tapjoykey);
		Logger.info("Tapjoy init:" + tapjoyid);
	}

	public static void initChartboost(Context context, String chartboostAppid,
			String chartboostSignature) {
		chartboost = Chartboost.sharedChartboost();
		// The context is cast to Activity; any other Context throws ClassCastException here.
		chartboost.onCreate((Activity) context, chartboostAppid,
				chartboostSignature, null);
		Logger.info("Chartboost init:" + chartboostAppid);
	}

	public static void initFacebook(Context context, String facebookAppid) {
		AppEventsLogger.activateApp(context, facebookAppid);
		Logger.info("Facebook init appid:" + facebookAppid);
	}


	/**
	 * In debug mode duplicates are allowed and debug output is on. The update flag chooses
	 * trackUpdate over trackInstall.
	 */
	public static void initHasoffers(Context context, String hasoffersAppId,
			String hasoffersAppKey,boolean update) {
		mobileAppTracker = new MobileAppTracker(context, hasoffersAppId,
				hasoffersAppKey);
		if (debug) {
			mobileAppTracker.setAllowDuplicates(true);
			mobileAppTracker.setDebugMode(true);
		}
		// The referrer is optional: if the cast or the lookup fails, for example with a
		// non-Activity context, the error is swallowed and tracking goes on.
		try {

			mobileAppTracker.setEventReferrer(((Activity) context)
					.getCallingPackage());
		} catch (Exception e) {

		}

		if (update) {
			mobileAppTracker.trackUpdate();
		} else {

			mobileAppTracker.trackInstall();
		}

		Logger.info("Hasoffers init:" + hasoffersAppId);

	}
	
	public static void initFiksu(Context context) {
		FiksuTrackingManager.initialize(((Activity)context).getApplication());
		Logger.info("Fiksu init");
	}
	
    public static void initGA(Context context){
		EasyTracker.getInstance(context);
		Logger.info("GA init");
	}

	/**
	 * Each start shows a Chartboost interstitial when Chartboost was set up; GA is checked against
	 * the config on every call, not cached.
	 */
	public static void onStart(Context context) {
		if (chartboost != null) {
			chartboost.onStart((Activity) context);
			chartboost.startSession();
			chartboost.showInterstitial();
		}
		if(isGAon(context)){
			EasyTracker.getInstance(context).activityStart((Activity) context);
		}
		Logger.info("SDK OnStart");

	}

	public static void onStop(Context context) {
		if (chartboost != null) {
			chartboost.onStop((Activity) context);
		}
		
		if(isGAon(context)){
			EasyTracker.getInstance(context).activityStop((Activity) context);
		}
		Logger.info("SDK OnStop");
	}

	public static void onDestroy(Context context) {
		if (chartboost != null) {
			chartboost.onDestroy((Activity) context);
		}
		Logger.info("SDK onDestroy");
	}

	/**
	 * Returns Chartboost's answer, or false when Chartboost was never set up, so the caller
	 * handles the back press itself.
	 */
	public static boolean onBackPressed() {
		if (chartboost != null) {
			return chartboost.onBackPressed();
		}
		return false;
	}

	public static void registerAction(Context context) {
		registerAction(context, "");
	}

	public static void registerAction(Context context, String userid) {
		if (mobileAppTracker != null) {
			mobileAppTracker.trackAction("registration");
		}

		if(isFiksuOn(context)){
			 FiksuTrackingManager.uploadRegistrationEvent(context, userid);
		}
		
		
		Logger.info("register action:Time at" + System.currentTimeMillis());
	}

	public static void Purchases(Context context, String userid, double gross, String currencyCode) {
		if (mobileAppTracker != null) {
			mobileAppTracker.trackAction("purchase", gross, currencyCode);
		}
		
		if(isFiksuOn(context)){
			 FiksuTrackingManager.uploadPurchaseEvent(context, userid, gross, currencyCode);
		}
		Logger.info("Purchases action:Time at" + System.currentTimeMillis());
	}

	// get 

	public static MobileAppTracker getMobileAppTracker() {
		return mobileAppTracker;
	}
	
	public static Chartboost getChartboost() {
		return chartboost;
	}
	

	// util
	private static boolean isFirstInit(Context c) {
		boolean isFirst = false;
		if (Cutil.checkNull(KeyValueStore.getString(PACKAGE_NAME, c, FIRST_INIT_KEY))) {
			KeyValueStore.putString(PACKAGE_NAME, c, FIRST_INIT_KEY, "first");
			isFirst = true;

		}
		// a marker file in shared storage also counts as an earlier install
		File markerFile = new File(FileUtil.getRootPath(c) + "/mobile337/"
				+ PACKAGE_NAME + "/" + c.getPackageName() + "/firstdata");
		String marker = FileUtil.read(markerFile);
		if (Cutil.checkNull(marker)) {
			FileUtil.write(markerFile, "first");
		} else {
			isFirst = false;
		}

		return isFirst;
	}

	public static boolean isInitFinish() {
		return initFinish;
	}
	
	/**
	 * Assumes metaData is non-null; initAll calls it only inside that check. A missing key gives
	 * null.
	 */
	private static String getStringFromMeta(String key) {
		return (info != null && info.metaData.containsKey(key)) ? info.metaData
				.getString(key) : null;
	}

	/**
	 * Fiksu is on only when the metadata value is exactly on.
	 */
	private static boolean isFiksuOn(Context context){
		boolean fiksuOn = false;
		if(info != null && info.metaData != null){
			String on = info.metaData
							.getString(FIKSU_ON);
			if(on!=null && on.equals("on")){
				fiksuOn = true;
			}
		}
		return fiksuOn;
		
	}
	
    private static boolean isGAon(Context c){
    	return !Cutil.checkNull(ConfigUtil.getString(c, "ga_trackingId"));
    	
    }
	

}
