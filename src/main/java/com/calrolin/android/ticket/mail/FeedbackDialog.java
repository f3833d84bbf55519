/*
 * The constructor builds and shows the whole dialog. It fills the type spinner with SupportCore's
 * labels, checks the email and text when commit is pressed, and then send posts the form. The form
 * carries the signed-in user's uid, SupportCore's role and server values, and any extra data from
 * the caller. Success closes the dialog; anything else leaves it open and shows a failure toast.
 */
package com.calrolin.android.ticket.mail;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.calrolin.android.model.Params;
import com.calrolin.android.ticket.StringArrayAdapter;
import com.calrolin.android.ticket.SupportCore;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.ConfigUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.HttpClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The email feedback dialog, shown once it is built: a type, the user's email and a text, sent
 * with the user's role and server to the feedback address.
 */
public class FeedbackDialog extends Dialog {
	private static final String DEFAULT_URL = "http://web.337.com/mobile/feedback";
	/** The address the feedback is for, when the game names one. */
	public static String supportEmail;
	/**
	 * Shared by all dialogs and read at send time, so setUrl takes effect for any send after it;
	 * null falls back to DEFAULT_URL.
	 */
	private static String url;
	private final Map<String, String> extradata;

	public static void setUrl(String feedbackUrl) {
		url = feedbackUrl;
	}

	public FeedbackDialog(final Context context, Map<String, String> extradata) {
		super(context);
		this.extradata = extradata;
		// setContentView must come before the findView calls, because they search the layout it
		// inflates.
		setTitle(ConfigUtil.getString(context, "ticket_email_title"));
		setContentView(ConfigUtil.getLayoutId(context, "mobilev2_337_ticket_email"));
		final Spinner typeSelect = (Spinner) findView(context, "mobilev2_337_ticket_email_type_select");
		// The spinner shows labels only; getTicketTypeName turns the chosen label back into the
		// type that is sent.
		typeSelect.setAdapter(new StringArrayAdapter(context, new String[] { SupportCore.payment,
				SupportCore.account, SupportCore.gamebug, SupportCore.suggestion, SupportCore.other }));
		final EditText emailInput = (EditText) findView(context, "mobilev2_337_ticket_email");
		final EditText textInput = (EditText) findView(context, "mobilev2_337_ticket_email_content");
		findView(context, "mobilev2_337_ticket_commit").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email is trimmed for both the check and the send. The text is checked
				// trimmed but sent as typed, keeping its spaces and line breaks.
				String email = emailInput.getText().toString().trim();
				String text = textInput.getText().toString();
				// Only the first problem is flagged: an empty email stops the check before the
				// text is looked at.
				if (Cutil.checkNull(email)) {
					emailInput.setError(ConfigUtil.getText(context, "user_email_empty_error"));
				} else if (Cutil.checkNull(text.trim())) {
					textInput.setError(ConfigUtil.getText(context, "ticket_error_description"));
				} else {
					send(context, SupportCore.getTicketTypeName((String) typeSelect.getSelectedItem()), email, text);
				}
			}
		});
		// Calling show() in the constructor means that building the dialog also displays it.
		show();
	}

	private View findView(Context context, String name) {
		return findViewById(ConfigUtil.getViewId(context, name));
	}

	private void send(final Context context, String type, String email, String text) {
		Params params = new Params();
		params.addParameter("type", type);
		params.addParameter("content", text);
		params.addParameter("email", email);
		if (!Cutil.checkNull(supportEmail)) {
			params.addParameter("support_email", supportEmail);
		}
		// Needs a signed-in user, because getUid is called on UserCore.getLoginUser() without a
		// null check.
		params.addParameter("uid", UserCore.getLoginUser().getUid());
		params.addParameter("role_id", SupportCore.getRole_id());
		params.addParameter("role_name", SupportCore.getRole_name());
		params.addParameter("server_id", SupportCore.getServer_id());
		params.addParameter("server_name", SupportCore.getServer_name());
		// Extra data is added last, so a key that repeats a fixed field such as uid replaces that
		// value and keeps the fixed field's place.
		if (extradata != null) {
			for (Map.Entry<String, String> entry : extradata.entrySet()) {
				params.addParameter(entry.getKey(), entry.getValue());
			}
		}
		HttpClient.submit(url != null ? url : DEFAULT_URL, params, new HttpClient.ResponseCallback() {
			@Override
			public void onSuccess(String content) {
				try {
					// Only a status of 1 counts as success; any other status, a missing status or
					// a body that isn't JSON falls through to onFailure.
					if (new JSONObject(content).getInt("status") == 1) {
						dismiss();
						return;
					}
				} catch (JSONException e) {
					// an unreadable answer is a failure too
				}
				// Uses the failure path so that both cases show the same toast; the error passed
				// here is null.
				onFailure(null, content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// The dialog stays open on failure, so the user can send again without retyping.
				Toast.makeText(context, ConfigUtil.getString(context, "remote_call_failed"), Toast.LENGTH_LONG).show();
			}
		});
	}
}
