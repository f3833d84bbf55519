/*
 * Static entry points that open support screens: a ticket activity, or an email feedback dialog.
 * Each open call reloads five type labels from config into the public fields and typeMap, and
 * getTicketTypeName maps a label back to its fixed key. Role and server details are kept in static
 * fields, but the getters return Zone's values instead once Zone reports it is fully initialised.
 * openTicket needs all four details plus a login, while openEmailTicket needs only a login. The
 * email overloads chain url, then email, then extradata, and set FeedbackDialog's static state
 * before the dialog is built.
 */
package com.calrolin.android.ticket;

import android.content.Context;
import android.content.Intent;

import com.calrolin.android.id.Zone;
import com.calrolin.android.model.Msg;
import com.calrolin.android.ticket.mail.FeedbackDialog;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.ConfigUtil;
import com.calrolin.android.utils.Cutil;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class SupportCore {
    /**
     * Display labels from config. They are null until the first open call and are overwritten on
     * each later one.
     */
    public static String payment;
    public static String account;
    public static String gamebug;
    public static String suggestion;
    public static String other;
    /**
     * Maps each fixed key to its configured label. Every call to initTypeLabels replaces the
     * values under the same five keys rather than adding new entries.
     */
    public static HashMap<String, String> typeMap = new HashMap<String, String>();

    protected static final int TICKET_STATUS_PENDING = 3;
    protected static final int TICKET_STATUS_RESOLVED = 4;
    protected static final int TICKET_STATUS_OPEN = 2;
    protected static final int TICKET_STATUS_CLOSE = 5;

    /**
     * 用户信息
     */
    private static String role_id, role_name, server_id, server_name;

    /**
     * 开启一个ticket
     * 
     * @param addTicket
     *            开启后是否添加ticket
     * @param extend
     *            扩展信息 HashMap<String, String>
     */
    @Deprecated
    public static boolean openTicket(Context context, boolean addTicket, HashMap<String, String> extend) {
        // This check runs before initTypeLabels, so a refusal leaves typeMap holding whatever an
        // earlier call loaded.
        if (!isSetParams()) {
            return false;
        }
        // Labels are loaded only after the parameter check passes.
        initTypeLabels(context);
        Intent intent = new Intent(context, TicketCoreActivity.class);

        // A null map and an empty map are treated the same way: the activity gets no "extend"
        // extra.
        if (null != extend && !extend.isEmpty()) {
            intent.putExtra("extend", extend);
        }

        // This flag is required when the context is not an Activity, for example an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("addTicket", addTicket);
        context.startActivity(intent);
        return true;
    }

    /**
     * 开启ticket界面
     * 
     * @param addTicket
     *            是否添加ticket
     */
    @Deprecated
    public static boolean openTicket(Context context, boolean addTicket) {
        return openTicket(context, addTicket, null);
    }

    /**
     * 开启邮件反馈
     */
    public static boolean openEmailTicket(Context context) {
        return openEmailTicket(context, null);
    }

    /**
     * 开启邮件反馈
     * 
     * @param extradata
     *            扩展数据
     */
    public static boolean openEmailTicket(Context context, Map<String, String> extradata) {
        // Labels load before the login check, so typeMap is refreshed even when the call returns
        // false.
        initTypeLabels(context);
        if (!UserCore.isLogin()) {
            return false;
        }
        // The dialog is not kept. Returning true means only that the login check passed and the
        // dialog was built.
        new FeedbackDialog(context, extradata);
        return true;
    }

    /**
     * 开启邮件反馈
     * 
     * @param extradata
     *            扩展数据
     * @param email
     *            指定邮箱
     */
    public static boolean openEmailTicket(Context context, Map<String, String> extradata, String email) {
        // Only a non-null email replaces supportEmail. That static value then stays in place for
        // later calls, including those that pass no email.
        if (!Cutil.checkNull(new String[] { email })) {
            FeedbackDialog.supportEmail = email;
        }
        return openEmailTicket(context, extradata);
    }

    /**
     * 开启邮件反馈
     * 
     * @param extradata
     *            扩展数据
     * @param email
     *            指定邮箱
     * @param url
     *            指定地址
     */
    public static boolean openEmailTicket(Context context, Map<String, String> extradata, String email,
            String url) {
        // The URL is stored on FeedbackDialog first, and then the email overload applies its own
        // setting before opening.
        if (!Cutil.checkNull(new String[] { url })) {
            FeedbackDialog.setUrl(url);
        }
        return openEmailTicket(context, extradata, email);
    }

    /**
     * Config is read again on every call, so label changes take effect on the next open.
     */
    private static void initTypeLabels(Context context) {
        payment = ConfigUtil.getConfig(context, "ticket_type_payment");
        account = ConfigUtil.getConfig(context, "ticket_type_account");
        gamebug = ConfigUtil.getConfig(context, "ticket_type_gamebug");
        suggestion = ConfigUtil.getConfig(context, "ticket_type_suggestion");
        other = ConfigUtil.getConfig(context, "ticket_type_other");

        typeMap.put("payment", payment);
        typeMap.put("account", account);
        typeMap.put("gamebug", gamebug);
        typeMap.put("suggestion", suggestion);
        typeMap.put("other", other);
    }

    /**
     * Maps a displayed label back to its fixed key, e.g. the configured payment label gives
     * "payment". The checks run in order, so if two labels are equal the earlier key wins. Text
     * matching no label, including any text before initTypeLabels has run, is returned unchanged.
     * A null argument throws.
     */
    public static String getTicketTypeName(String label) {
        String type = label;
        if (label.equals(payment)) {
            type = "payment";
        } else if (label.equals(account)) {
            type = "account";
        } else if (label.equals(gamebug)) {
            type = "gamebug";
        } else if (label.equals(suggestion)) {
            type = "suggestion";
        } else if (label.equals(other)) {
            type = "other";
        }
        return type;
    }

    /**
     * 设置需要提交的用户信息
     */
    public static void setUserInfo(String role_id, String role_name, String server_id, String server_name) {
        // These values are only a fallback: while Zone is fully initialised, the getters ignore
        // them.
        SupportCore.setRole_id(role_id);
        SupportCore.setRole_name(role_name);
        SupportCore.setServer_id(server_id);
        SupportCore.setServer_name(server_name);
    }

    protected static boolean isSetParams() {
        boolean flag = true;
        // The check reads through the getters, so Zone's values count once Zone is initialised.
        // For example, with Zone not initialised and server_name null, this returns false without
        // checking the login.
        if (Cutil.checkNull(new String[] { SupportCore.getRole_id(), SupportCore.getRole_name(),
                SupportCore.getServer_id(), SupportCore.getServer_name() })) {
            flag = false;
        } else if (!UserCore.isLogin()) {
            flag = false;
        }
        return flag;
    }

    public static String getRole_id() {
        // Zone wins once isAllInit is true, even if setUserInfo was called later.
        return Zone.getInstance().isAllInit() ? Zone.getInstance().getRole_id() : role_id;
    }

    public static void setRole_id(String role_id) {
        SupportCore.role_id = role_id;
    }

    public static String getRole_name() {
        return Zone.getInstance().isAllInit() ? Zone.getInstance().getRole_name() : role_name;
    }

    public static void setRole_name(String role_name) {
        SupportCore.role_name = role_name;
    }

    public static String getServer_id() {
        return Zone.getInstance().isAllInit() ? Zone.getInstance().getServer_id() : server_id;
    }

    public static void setServer_id(String server_id) {
        SupportCore.server_id = server_id;
    }

    public static String getServer_name() {
        return Zone.getInstance().isAllInit() ? Zone.getInstance().getServer_name() : server_name;
    }

    public static void setServer_name(String server_name) {
        SupportCore.server_name = server_name;
    }

    protected interface TicketMessageListener {
        public void onMessage(Msg msg);

        public void onComplete();
    }

    protected interface TicketStatusListener {
        public void onStatusChanged(int new_status);

        public void onMessageUpdate(Msg msg);
    }
}
