/*
 * Holds the support-ticket state in static fields and drives every ticket request. Two callback
 * chains build that state. continueLoad fetches the config (game id, support key, gkey) and then
 * the user's email, and ends in ticketCallback.onComplete. continueInit fetches the ticket list
 * and then every ticket's notes, and ends in initCallback.onComplete. Each step sets its loaded
 * flag and re-enters its chain with a success Msg, so a chain resumes at its first unfinished
 * step, while any error Msg ends it at onMessage. The ticket requests need gameId and supportKey,
 * so the config step must have run before init, create, comment or rate.
 */
package com.calrolin.android.ticket;

import android.content.Context;

import com.calrolin.android.MsgFactory;
import com.calrolin.android.Settings;
import com.calrolin.android.id.Zone;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Params;
import com.calrolin.android.model.TicketItem;
import com.calrolin.android.model.TicketNotes;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.AuthHasher;
import com.calrolin.android.utils.ConfigUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.HttpClient;
import com.calrolin.android.utils.HttpClient.ResponseCallback;
import com.calrolin.android.utils.KeyValueStore;
import com.calrolin.android.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketCenter {
	/**
	 * Mixed into every auth hash; its value comes from the config response or from the cached
	 * config while that is unexpired.
	 */
	protected static String supportKey = "";
	private static String gkey = "";
	/**
	 * Blocks a second list request while one is running; continueInit clears it on completion and
	 * on every error.
	 */
	private static boolean itemsLoading = false;
	private static SupportCore.TicketMessageListener initCallback;
	/**
	 * These flags outlive a single call, so a repeated load or init skips finished steps until
	 * resetFlags or clearCache clears them.
	 */
	private static boolean itemsLoaded = false;
	private static boolean notesLoaded = false;
	private static boolean configLoaded = false;
	private static boolean emailLoaded = false;
	/**
	 * Notes keyed by ticket id; initTicketInfos treats the map as complete once it holds as many
	 * entries as ticketItems.
	 */
	private static ConcurrentHashMap<Integer, ArrayList<TicketNotes>> notesCache = new ConcurrentHashMap<Integer, ArrayList<TicketNotes>>();
	private static ArrayList<TicketItem> ticketItems = new ArrayList<TicketItem>();
	private static String cacheName = "ticket";
	private static Context appContext;
	private static SupportCore.TicketMessageListener ticketCallback;

	/**
	 * initCallback is replaced on each call, so only the latest caller hears how the ticket chain
	 * ends.
	 */
	protected static void init(Context context, SupportCore.TicketMessageListener callback) {
		initCallback = callback;
		appContext = context;
		continueInit(MsgFactory.success());
	}

	/**
	 * ticketCallback is replaced on each call, so only the latest caller hears how the config and
	 * email chain ends.
	 */
	protected static void initWithCallback(Context context,
			SupportCore.TicketMessageListener callback) {

		ticketCallback = callback;
		appContext = context;
		continueLoad(MsgFactory.success());
		
	}

	/**
	 * The ticket list is loaded first, then the notes; each step calls back here after setting its
	 * flag, which moves the chain on. Ending, whether by completion or error, also clears
	 * itemsLoading so a later init can start a new list request.
	 */
	private static void continueInit(Msg msg) {
		if(msg.isSuccess()){
			if (!itemsLoaded) {
				initTicketItems();
			} else {
				if (!notesLoaded) {
					initTicketInfos();
				}else{
					itemsLoading = false;
					initCallback.onComplete();
				}
			}
		}else{
			itemsLoading = false;
			initCallback.onMessage(msg);
		}
	}

	/**
	 * Only the flags are cleared here; cached items and notes stay until clearCache.
	 */
	protected static void resetFlags(){
		itemsLoaded = false;
		notesLoaded = false;
		emailLoaded = false;
		configLoaded = false;
	}
	
	
	protected static void clearCache(){
		itemsLoading = false;
		resetFlags();
		getNotesCache().clear();
		getTicketItems().clear();
	}
	
	/**
	 * Config comes before email, and each branch returns right after starting its step because
	 * that step re-enters this method when done. onComplete fires only once both flags are set.
	 */
	protected static void continueLoad(Msg msg){
		if(!msg.isSuccess()){
			ticketCallback.onMessage(msg);
			return;
		}else{
			if(!configLoaded){
				initConfig();
				return;
			}
			if(!emailLoaded){
				initEmail();
				return;
			}
			ticketCallback.onComplete();
		}	
	}
	
	private static void initEmail(){
		Logger.trace("initEmail");
		// Without a logged-in or cached user the chain ends with code 300000 and no request is
		// sent.
		if(UserCore.getLoginUserOrCache() == null){
			continueLoad(MsgFactory.error(300000, "can`t find login user"));
			return;
		}
		Params params = new Params();
		params.addParameter("uid",UserCore.getLoginUser().getUid());
		params.addParameter("key", UserCore.getLoginUser().getLoginkey());
		params.addParameter("source", appContext.getPackageName());
		params.addParameter("withoutmark", "yes");
		HttpClient.request(String.format("https://web.337.com/%s/user/mobileucheck", Settings.getLanguage()),params, new ResponseCallback() {
			
			@Override
			public void onSuccess(String content) {
				try{
					// A literal "false" body is reported as error 301000; any other body must
					// parse as a JSON object or the parse-error branch runs.
					if(content.equals("false")){
						continueLoad(MsgFactory.error(301000, " initEmail","TicketCenter initEmail() "));
						return;
					}else{
						JSONObject object = new JSONObject(content);
						// email keeps its previous value when the field is absent, yet emailLoaded
						// is still set, so the chain goes on.
						if(object.has("email")){
							email  = object.getString("email");		
						}
						emailLoaded = true;
						continueLoad(MsgFactory.success());
						return;
					}
					
				}catch (JSONException e) {
					continueLoad(MsgFactory.parseError(301000, ""));
					return;
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				continueLoad(MsgFactory.networkError(301000, "TicketCenter initEmail() "));
				return;
			}
		});
	}
	
	
	private static String gameId;
	/**
	 * Stays at its previous value, initially empty, until an initEmail response carries an email
	 * field.
	 */
	protected static String email = "";
	
	private static void saveConfig(){
		KeyValueStore.putString(cacheName, appContext, "gameid", gameId);
		KeyValueStore.putString(cacheName, appContext, "check_key", supportKey);
		KeyValueStore.putString(cacheName, appContext, "gkey", gkey);
		// cached config expires one day from now
		Calendar calendar = Calendar.getInstance();
		// Calendar is lenient by default, so adding one to DAY_OF_YEAR on the last day of a year
		// rolls over into the next year instead of failing.
		calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)+1);
		KeyValueStore.putLong(cacheName, appContext, "time", calendar.getTimeInMillis());

	}

	private static void loadConfig(){
		// A missing timestamp reads as 0, which is never at or after now, so nothing is loaded and
		// the fields keep whatever values they already hold.
		long expiresAt = KeyValueStore.getLong(cacheName, appContext, "time", 0L);
		if (expiresAt >= System.currentTimeMillis()) {
			gameId = KeyValueStore.getString(cacheName, appContext, "gameid");
			supportKey = KeyValueStore.getString(cacheName, appContext, "check_key");
			gkey = KeyValueStore.getString(cacheName, appContext, "gkey");
		}
	}

	protected static void initConfig(){
		Logger.trace("initConfig");
		loadConfig();
		// When Cutil.checkNull returns false for all three values, the cached config is used and
		// no request is made.
		if (!Cutil.checkNull(new String[]{gameId, gkey, supportKey})) {
			Logger.info("use cache");
			configLoaded = true;
			continueLoad(MsgFactory.success());
		} else {
			Logger.info("use internet");
			Params params = new Params();
			params.addParameter("source", appContext.getPackageName());
			// If SupportCore params are not set, the chain fails with 301000 before any request is
			// sent.
			if(!SupportCore.isSetParams()){
				continueLoad(MsgFactory.error(301000, "initconfig"));
				return;
			}
			HttpClient.request("http://web.337.com/mobile/config", params, new ResponseCallback() {

				@Override
				public void onSuccess(String content) {
					try {
						JSONObject object = new JSONObject(content);
						// A missing or non-1 status ends the chain, with the "val" text as the
						// message when present.
						if (!object.has("status")
								|| object.getInt("status") != 1) {
							String msgString = "";
							if (object.has("val")) {
								msgString = object.getString("val");
							}
							continueLoad(MsgFactory.error(301000, "TicketCenter initConfig()", msgString));
							return;
						}
						JSONObject jsonobject = object.getJSONObject("val");
						if(jsonobject.has("gameid"))gameId = jsonobject.getString("gameid");
						if(jsonobject.has("supportkey"))supportKey = jsonobject.getString("supportkey");
						// gkey is read only after gameId and supportKey pass the check. getString
						// throws when gkey is absent, which lands in the parse-error branch.
						if(Cutil.checkNull(new String[]{gameId, supportKey})){
							continueLoad(MsgFactory.error(303000,"TicketCenter initconfig return "));
							return;
						}else{
							gkey = jsonobject.getString("gkey");
							// The raw gkey is combined with the server id before anything is
							// stored, so the saved and cached gkey is always this derived form.
							gkey = Cutil.getGkey(gkey, SupportCore.getServer_id());
							// Saving before setting configLoaded lets the next initConfig within
							// the day take the cache path.
							saveConfig();
							configLoaded = true;
							continueLoad(MsgFactory.success());
							return;
						}
					} catch (JSONException e) {
						continueLoad(MsgFactory.parseError(301000, "TicketCenter initConfig()"));
						return;
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					continueLoad(MsgFactory.networkError(301000, "TicketCenter initConfig()"));
					return;
				}
			});
		}
	}

	/**
	 * Returns the field itself, so callers see and change the same list that initTicketItems
	 * fills.
	 */
	protected static ArrayList<TicketItem> getTicketItems() {
		return ticketItems;
	}

	protected static ConcurrentHashMap<Integer, ArrayList<TicketNotes>> getNotesCache() {
		return notesCache;
	}

	public interface NotesCallback{
		void onResult(ArrayList<TicketNotes> notes);
	}
	
	private static void initTicketInfos(){
		Logger.trace("initTicketInfos");
		// Clearing first matters because completion is detected by counting entries.
		notesCache.clear();
		// With no tickets, no request would ever call back, so the chain is moved on here and the
		// loop below does nothing.
		if(getTicketItems().isEmpty()){
			notesLoaded=true;
			continueInit(MsgFactory.success());
		}
		for(final TicketItem item : getTicketItems()){
			loadTicketNotes(item,new NotesCallback() {
				@Override
				public void onResult(ArrayList<TicketNotes> notes) {
					// Responses may arrive in any order. Each adds its ticket's entry, and the one
					// that makes the count match the list size finishes the step.
					notesCache.put(item.getId(), notes);
					if(notesCache.size()==getTicketItems().size()){
						notesLoaded=true;
						continueInit(MsgFactory.success());
					}
				}
			});
		}
	}
	
	protected static void filterItemList(){
		Logger.trace("filterItemList");
		Iterator<TicketItem> it = getTicketItems().iterator();
		while(it.hasNext()){
			TicketItem item = it.next();
			// Keeps only tickets whose owner key matches gkey--role_name, the same string
			// createTicket sends as roleInfo. Removing through the iterator avoids
			// ConcurrentModificationException, and dropped tickets also lose their cached notes.
			if(!item.isGameOwner(gkey+"--"+ SupportCore.getRole_name())){
				getNotesCache().remove(item.getId());
				it.remove();
			}
		}
	}
	
	/**
	 * Every outcome calls callback.onResult exactly once: success, bad status, parse error and
	 * network failure alike, with an empty list on failure. This lets the count in initTicketInfos
	 * always reach the item total.
	 */
	protected static void loadTicketNotes(final TicketItem item,final NotesCallback callback){
		Params params = new Params();
		params.addParameter("ticket_id", item.getId()+"");
		// The auth input is the id followed by the key, e.g. ticket 42 with key "k" hashes "42k".
		params.addParameter("auth", AuthHasher.hash(item.getId()+supportKey));
		HttpClient.request("http://gamer.elexapp.com/support/v2/api/index.php?method=Factory.getTicket", params, new ResponseCallback() {
			
			@Override
			public void onSuccess(String content) {
				try{
					JSONObject object = new JSONObject(content);
					int status = object.getInt("status");
					if(!object.has("status") || status != 1){
						callback.onResult(new ArrayList<TicketNotes>());
						return;
					}else{
						JSONObject msgObject = object.getJSONObject("msg");
						JSONObject ticketObject = msgObject.getJSONObject("helpdesk_ticket");
						String roleinfo = ticketObject.getJSONObject("custom_field").getString("role_info_55379");
						// As a side effect, the item's role info is overwritten from the ticket's
						// custom field before its notes are parsed.
						item.setRole_info(roleinfo);
						int userid = ticketObject.getInt("requester_id");
						ArrayList<TicketNotes> notes = TicketNotes.getFromJsonObject(ticketObject,userid);
						callback.onResult(notes);
					}
				}catch(JSONException e){
					callback.onResult(new ArrayList<TicketNotes>());
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				callback.onResult(new ArrayList<TicketNotes>());
				return;
			}
		});
	}

	/**
	 * send request to get tickets detail in this game
	 */
	private static void initTicketItems() {
	
		if(itemsLoading){
			return;
		}else{
			Logger.trace("initTicketItems");
			itemsLoading = true;
			final Params params = new Params();
			// Both the uid and gameId must pass Cutil.checkNull, otherwise the chain ends with
			// 301000. itemsLoading is already set by then, and continueInit's error path clears
			// it.
			if(!Cutil.checkNull(new String[]{Zone.getInstance().getUid()})){
				params.addParameter("sig_user", Zone.getInstance().getUid());
			}else{
				continueInit(MsgFactory.error(301000, "TicketCenter initTicketItems() uid"));
				return;
			}
			
			if(!Cutil.checkNull(new String[]{gameId})){
				params.addParameter("gameid", gameId);		
			}else{
				continueInit(MsgFactory.error(301000, "TicketCenter initTicketItems() gameid"));
				return;
			}
			
			params.addParameter("auth", AuthHasher.hash(Zone.getInstance().getUid() + supportKey));
			HttpClient.request("http://gamer.elexapp.com/support/v2/api/index.php?method=Factory.getList", params,
					new ResponseCallback() {

						@Override
						public void onSuccess(String content) {
							try {
								JSONObject object = new JSONObject(content);
								if (!object.has("status")
										|| object.getInt("status") != 1) {
									String msgString = "";
									if (object.has("msg")) {
										msgString = object.getString("msg");
									}
									continueInit(MsgFactory.error(303000, "TicketCenter initTicketItems()", msgString));
									return;
								}else{
									// The list is cleared only on a good response, so a failed
									// refresh leaves the previous items in place.
									ticketItems.clear();
									JSONArray jsonArray = object.getJSONArray("msg");
									for(int i = 0;i<jsonArray.length();i++){
										TicketItem item = TicketItem.getFromJsonObject(jsonArray.getJSONObject(i));
										// Entries that the parser returns as null, or that are not
										// effective, are dropped.
										if(item!=null){
											if(item.isEffective()){
												ticketItems.add(item);
											}	
										}
									}
									itemsLoaded = true;
									continueInit(MsgFactory.success());
									Collections.sort(ticketItems, new TicketItemComparator());
								}
							} catch (JSONException e) {
								continueInit(MsgFactory.parseError(301000, "TicketCenter initTicketItems()"));
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							continueInit(MsgFactory.networkError(301000, "TicketCenter initTicketItems()"));
						}
					});
		}
	}
	
	/**
	 * Writes auth, sig_user, gameId, gameName and roleInfo into the caller's own map, so that map
	 * stays changed after the call. Success passes the integer in "msg" to onStatusChanged. Every
	 * other outcome goes to onMessageUpdate with code 303000.
	 */
	protected static void createTicket(final HashMap<String, String> params,final SupportCore.TicketStatusListener statusListener) {
		params.put("auth",
				AuthHasher.hash(Zone.getInstance().getUid() + supportKey));
		params.put("sig_user", Zone.getInstance().getUid());
		params.put("gameId", gameId);
		params.put("gameName", Cutil.getAppName(appContext));
		// Uses the same gkey--role_name form that filterItemList matches tickets against.
		params.put("roleInfo", gkey+"--"+SupportCore.getRole_name());
		Params params2 = new Params(params);
		if(params2.isEmpty()){
			statusListener.onMessageUpdate(MsgFactory.error(303000, "TicketCenter createticket()"));
			return;
		}else{
			HttpClient.submit("http://gamer.elexapp.com/support/v2/api/index.php?method=Factory.newTicket",
					params2, new ResponseCallback() {

						@Override
						public void onSuccess(String content) {
							try {
								JSONObject jsonObject = new JSONObject(content);
								
								if (!jsonObject.has("status")
										|| jsonObject.getInt("status") != 1) {
									String msgString = "";
									if (jsonObject.has("msg")) {
										msgString = jsonObject.getString("msg");
									}
									statusListener.onMessageUpdate(MsgFactory.error(303000,
											"TicketCenter CreateTicket()", msgString));
									return;
								}else{
									statusListener.onStatusChanged(jsonObject.getInt("msg"));
									return;
								}
							} catch (JSONException e) {
								statusListener.onMessageUpdate(MsgFactory.parseError(303000, "TicketCenter CreateTicket()"));
								
								e.printStackTrace();
							}
							
						}

						@Override
						public void onFailure(Throwable error, String content) {
							statusListener.onMessageUpdate(MsgFactory.networkError(303000,
									"TicketCenter CreateTicket()"));
							
						}
					});
		}
	}

	/**
	 * auth hashes ticketId + supportKey, the same input loadTicketNotes builds. Success goes to
	 * onComplete; bad status, parse error and network failure go to onMessage with code 303000.
	 */
	protected static void commentTicket(String ticketId,String msg,final SupportCore.TicketMessageListener callback){
		Logger.debug("commenTTicket");
		final Params params = new Params();
		params.addParameter("ticket_id", ticketId);
		params.addParameter("sig_user", Zone.getInstance().getUid());
		params.addParameter("comment", msg);
		params.addParameter("auth", AuthHasher.hash(ticketId + supportKey));
		HttpClient.request("http://gamer.elexapp.com/support/v2/api/index.php?method=Factory.newComment",
				params, new ResponseCallback() {

					@Override
					public void onSuccess(String content) {
						try {
							JSONObject jsonObject = new JSONObject(content);
							if (!jsonObject.has("status")
									|| jsonObject.getInt("status") != 1) {
								String msgString = "";
								if (jsonObject.has("msg")) {
									msgString = jsonObject.getString("msg");
								}
								callback.onMessage(MsgFactory.error(303000, "TicketCenter commenTTicket()", msgString));
								return;
							}else{
								callback.onComplete();
								return;
							}
						} catch (JSONException e) {
							callback.onMessage(MsgFactory.parseError(303000,
									"TicketCenter commenTTicket()"));
							e.printStackTrace();
						}
						
						
					}

					@Override
					public void onFailure(Throwable error, String content) {
						callback.onMessage(MsgFactory.networkError(303000, "TicketCenter commenTTicket()"));
						
					}
				});
	}
	
	protected static void rateTicket(int ticketId,int rate,final SupportCore.TicketMessageListener callback){
		final Params params = new Params();
		params.addParameter("ticket_id", ticketId+"");
		params.addParameter("rate", rate + "");
		// int + String concatenates, so ticket 42 with key "k" hashes "42k".
		params.addParameter("auth", AuthHasher.hash(ticketId + supportKey));
		HttpClient.request("http://gamer.elexapp.com/support/v2/api/index.php?method=Factory.rateTicket",
				params, new ResponseCallback() {

					@Override
					public void onSuccess(String content) {
						try {
							JSONObject object = new JSONObject(content);
							// There is no has("status") check here, so a missing status makes
							// getInt throw and ends in the parse-error branch.
							if (object.getInt("status") == 1) {
								callback.onComplete();
								return;
							} else {
								String msgString = "";
								if (object.has("msg")) {
									msgString = object.getString("msg");
								}
								
								callback.onMessage(MsgFactory.error(303000, "TicketCenter initTicketItems()", msgString));
								return;
							}
						} catch (JSONException e) {
							callback.onMessage(MsgFactory.parseError(303000,
									"TicketCenter rateTicket()"));
							e.printStackTrace();
							
						}
						
					}

					@Override
					public void onFailure(Throwable error, String content) {
						callback.onMessage(MsgFactory.networkError(303000, "TicketCenter rateTicket()"));
						
					}
				});
	}
	
	static class TicketItemComparator implements Comparator<TicketItem>{

		@Override
		public int compare(TicketItem lhs, TicketItem rhs) {
			return compareItems(lhs, rhs);
		}
		
		/**
		 * Orders by status ascending, then id ascending. For example, status 2 id 5 against status
		 * 2 id 9 gives -1, and equal status and id give 0.
		 */
		public int compareItems(TicketItem item1,TicketItem item2){
			int result = 0;
			if(item1.getStatus()>item2.getStatus()){
				result = 1;
			}else if(item1.getStatus()<item2.getStatus()){
				result = -1;
			}else if(item1.getId()>item2.getId()){
				result = 1;
			}else if(item1.getId()<item2.getId()){
				result = -1;
			}
			return result;
		}
	}
	
	
	/**
	 * Any status outside the four known constants falls to default and returns null.
	 */
	protected static String getStatusText(int status,Context context){
		String finalString = null;
		switch (status) {
		case SupportCore.TICKET_STATUS_OPEN:
			finalString = ConfigUtil.getString(context, "ticket_header_status_open");
			break;
		case SupportCore.TICKET_STATUS_PENDING:
			finalString = ConfigUtil.getString(context, "ticket_header_status_pending");
			break;
		case SupportCore.TICKET_STATUS_RESOLVED:
			finalString =  ConfigUtil.getString(context, "ticket_header_status_resolved");
			break;
		case SupportCore.TICKET_STATUS_CLOSE:
			finalString = ConfigUtil.getString(context, "ticket_header_status_close");
			break;
		default:
			break;
		}
		return finalString;
	}
	
	/**
	 * Drops everything from the first '+' and turns every 'T' into a space, so a value shaped
	 * yyyy-MM-ddTHH:mm:ss+08:00 becomes yyyy-MM-dd HH:mm:ss. With no '+' the whole string is kept.
	 * A null input throws inside the try, and null is returned.
	 */
	public static String formatTime(String before){
		String result = "";
		try{	
			result = before.split("\\+")[0].replace("T", " ");
		}catch(Exception e){
			result = before;
		}
		return result;
	}
	
	// true when the list holds at least one note from support
	protected static boolean hasSupportNote(ArrayList<TicketNotes> notes){
		// Null and empty lists count as having no support note.
		if(notes==null || notes.isEmpty())return false;
		for(TicketNotes note:notes){
			if(!note.isUser()){
				return true;
			}
		}
		return false;
	}
}
