/*
 * Shows the player's support tickets and lets them create, read, comment on and rate them. On
 * start it waits for TicketCenter.initWithCallback, then shows the main list and loads tickets
 * into it; the create form and the ticket details each open in a PopuView popup, built only once
 * the popup hands back its Context. Activity fields link these steps: ticketType and ticketFields
 * collect the form that createTicket sends, infoView and notes hold the open detail popup that
 * updateActionButtons reconfigures, and isLoading keeps list loads from overlapping. rootView and
 * ticketFields come from init, so every other method depends on init having run.
 */
package com.calrolin.android.ticket;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.android.model.Msg;
import com.calrolin.android.model.TicketItem;
import com.calrolin.android.model.TicketNotes;
import com.calrolin.android.utils.ConfigUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.Logger;
import com.calrolin.android.widget.PopuView;
import com.calrolin.android.widget.Pulldown;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TicketCoreActivity extends com.calrolin.android.BaseActivity {

	@SuppressLint("InlinedApi")
	private static int requestCode = 1184;
	/**
	 * Main layout, inflated once in init; showMainView sets it as content again after each create
	 * or rating.
	 */
	private View rootView;
	/**
	 * Create-form layout, inflated fresh for each create popup; selectTicketType and
	 * createAddTicketView look up their inputs inside it.
	 */
	private View addTicketView;
	/**
	 * Latest popup builder; its init listener reads this field to show content, so each new popup
	 * replaces the previous builder.
	 */
	private PopuView.Builder popupBuilder;
	/**
	 * Currently chosen type, payment by default, changed by the type dialog and by the pulldown in
	 * the form.
	 */
	private String ticketType;
	/**
	 * Form data passed to createTicket; selectTicketType clears it to just "type", the input
	 * watchers add type-specific keys, and commit adds the rest.
	 */
	private HashMap<String, String> ticketFields;
	/**
	 * Optional extras from the intent's "extend" entry; null when absent, which encodeExtend turns
	 * into an empty string.
	 */
	private HashMap<String, String> extendParams;
	/**
	 * Built once by addEmptyView and registered as the list's empty view.
	 */
	private LinearLayout emptyView;
	/**
	 * True while a list load is in flight; both load callbacks reset it.
	 */
	private boolean isLoading = false;
	/**
	 * Only the most recent dialog is kept, so hideLoading dismisses that one alone.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Detail view of the ticket currently open; updateActionButtons, fillHeader and confirmClose
	 * all look up controls inside it.
	 */
	private LinearLayout infoView;
	/**
	 * Notes of the ticket in infoView; null until the cache or a load supplies them, and
	 * updateActionButtons reads it.
	 */
	private ArrayList<TicketNotes> notes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra or a failed cast is only logged, leaving extendParams null.
		try {
			extendParams = (HashMap<String, String>) getIntent()
					.getSerializableExtra("extend");
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
		initHeader();
		// The progress indicator covers TicketCenter setup; both callbacks hide it.
		showProgress();
		TicketCenter.initWithCallback(me, new SupportCore.TicketMessageListener() {

			@Override
			public void onMessage(Msg msg) {
				hideProgress();
				Cutil.alert(
						me,
						" please try again",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			}

			@Override
			public void onComplete() {
				hideProgress();
				showMainView();
				// openTicket's addTicket: the type chooser opens once the main view shows.
				if (getIntent().getBooleanExtra("addTicket", false)) {
					showTypeDialog();
				}
			}
		});
	}

	private void showMainView() {
		// Reused after creating or rating a ticket, so it also reloads the list each time.
		setContentView(rootView);
		findViewById("mobilev2_337_ticket_create")
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTypeDialog();
					}
				});
		findViewById(rootView, "mobilev2_337_ticket_core_refresh")
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadTickets();
					}
				});
		loadTickets();
	}

	private void showTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(me);
		// Same order as the pulldown in createAddTicketView; "which" indexes straight into this
		// array.
		final String[] types = { SupportCore.payment, SupportCore.account,
				SupportCore.gamebug, SupportCore.suggestion, SupportCore.other };
		builder.setAdapter(new StringArrayAdapter(me, types),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ticketType = types[which];
						// The form view is inflated only when PopuView reports its Context, and
						// each popup gets a new addTicketView, so no earlier input carries over.
						popupBuilder = new PopuView.Builder(me).create(
								new PopuView.OnInitFinishiListener() {

									@Override
									public void finish(Context ctx) {
										addTicketView = LayoutInflater.from(ctx).inflate(
														ConfigUtil.getLayoutId(
																ctx,
																"mobilev2_337_ticket_add_container"),
														null);
										popupBuilder.show(createAddTicketView(ctx));
									}
								});
					}
				}).create().show();
	}

	private void loadTickets() {
		// A refresh tap during a load is ignored; isLoading goes back to false only in one of the
		// two callbacks.
		if (!isLoading) {
			isLoading = true;
			TicketCenter.resetFlags();

			final ListView listView = (ListView) findViewById(rootView,
					"mobilev2_337_ticket_listview");
			// Only the first call builds the empty view; later calls find it already registered.
			addEmptyView(listView);
			// List and empty view are hidden while the loading indicator is up.
			emptyView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.INVISIBLE);
			findViewById(rootView, "mobilev2_337_ticket_core_loading")
					.setVisibility(View.VISIBLE);
			TicketCenter.init(me, new SupportCore.TicketMessageListener() {

				@Override
				public void onMessage(Msg msg) {
					findViewById(rootView, "mobilev2_337_ticket_core_loading")
							.setVisibility(View.INVISIBLE);
					TicketCenter.filterItemList();
					listView.setAdapter(new TicketItemAdapter(me, TicketCenter
							.getTicketItems()));
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							TicketItem item = (TicketItem) parent
									.getItemAtPosition(position);
							showTicketInfo(item);
						}
					});
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
					isLoading = false;
				}

				@Override
				public void onComplete() {
					// Both views are made visible before setAdapter, and the ListView's empty-view
					// handling then shows only the one that matches: the empty view when there are
					// no items, the list otherwise.
					findViewById(rootView, "mobilev2_337_ticket_core_loading")
							.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
					TicketCenter.filterItemList();
					listView.setAdapter(new TicketItemAdapter(me, TicketCenter
							.getTicketItems()));
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							TicketItem item = (TicketItem) parent
									.getItemAtPosition(position);
							showTicketInfo(item);
						}
					});
					isLoading = false;
				}
			});
		}
	}

	private void addEmptyView(ListView listView) {
		// getEmptyView is null only before the first call, so the view is added to the parent
		// once.
		if (listView.getEmptyView() == null) {
			emptyView = new LinearLayout(me);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			emptyView.setOrientation(LinearLayout.VERTICAL);
			emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
			emptyView.setVisibility(View.GONE);

			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			iconParams.topMargin = Cutil.dip2px(me, 130);
			ImageView imgIcon = new ImageView(me);
			imgIcon.setBackgroundResource(ConfigUtil.getDrawableId(me,
					"mobilev2_337_ticket_empty_icon"));
			imgIcon.setLayoutParams(iconParams);
			emptyView.addView(imgIcon);

			LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			noticeParams.topMargin = Cutil.dip2px(me, 20);
			TextView notice = new TextView(me);
			notice.setLayoutParams(noticeParams);
			notice.setTextSize(24);
			notice.setTextColor(Color.WHITE);
			notice.setText(ConfigUtil.getString(me, "ticket_empty_notice"));
			emptyView.addView(notice);
			// The empty view is placed in the list's parent, which must be a ViewGroup, so it
			// takes its own place in that layout.
			ViewGroup parent = (ViewGroup) listView.getParent();
			parent.addView(emptyView);
			listView.setEmptyView(emptyView);
		}
	}

	/**
	 * Rebuilds the type-specific inputs: clearing ticketFields drops values typed for the previous
	 * type, then "type" is stored as the name SupportCore gives for it. Only payment and account
	 * get extra inputs; the other types get none.
	 */
	private void selectTicketType(String type) {
		LinearLayout contentLayout = (LinearLayout) findViewById(addTicketView,
				"mobilev2_337_ticket_option_content");
		contentLayout.removeAllViews();
		ticketFields.clear();
		ticketFields.put("type", SupportCore.getTicketTypeName(type));
		ticketType = type;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if (type.equals(SupportCore.payment)) {
			// Keys such as "sig_user", "transaction", "amount" and "regName" become ticketFields
			// keys through each input's watcher.
			EditText userInput = createInputField(
					ConfigUtil.getStringId(me, "ticket_hint_pay_type"), "sig_user");
			contentLayout.addView(userInput, params);
			userInput.requestFocus();
			contentLayout
					.addView(
							createInputField(
									ConfigUtil.getStringId(me, "ticket_hint_pay_bill"),
									"transaction"), params);
			contentLayout
					.addView(
							createInputField(
									ConfigUtil.getStringId(me, "ticket_hint_pay_amount"),
									"amount"), params);
		} else if (type.equals(SupportCore.account)) {
			EditText regNameInput = createInputField(
					ConfigUtil.getStringId(me, "ticket_hint_account"), "regName");
			contentLayout.addView(regNameInput, params);
			regNameInput.requestFocus();
		}
	}

	/**
	 * Each input writes its text into ticketFields under key on every edit; text that
	 * Cutil.checkNull rejects removes the key, so blank inputs are not sent.
	 */
	private EditText createInputField(int hintRes, final String key) {
		final EditText input = new EditText(me);
		input.setWidth(0);
		input.setHeight(Cutil.dip2px(me, 40));
		input.setBackgroundResource(ConfigUtil.getDrawableId(me,
				"mobilev2_337_edit_bg"));
		input.setHint(hintRes);
		input.setTextColor(ConfigUtil.getColor(
				me, "mobilev2_337_edit_text_color"));
		input.setHintTextColor(ConfigUtil.getColor(
				me, "mobilev2_337_edit_hint_color"));
		input.setTextSize(14);
		input.setTextColor(Color.BLACK);

		// Keeps the keyboard from switching to the full-screen extract editor in landscape.
		input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// Keeps the extra ticket fields in sync with the input
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (Cutil.checkNull(text)) {
					ticketFields.remove(key);
				} else {
					ticketFields.put(key, text);
				}
			}
		});
		return input;
	}

	/**
	 * Wires the create form in addTicketView: the pulldown lists the types, then selectTicketType
	 * builds the inputs for the type chosen in the dialog, and the commit button validates and
	 * sends everything in ticketFields.
	 */
	private View createAddTicketView(final Context ctx) {
		((TextView) findViewById(addTicketView,
				"mobilev2_337_ticket_add_type_select_title"))
				.setText(ticketType);
		final String[] types = { SupportCore.payment, SupportCore.account,
				SupportCore.gamebug, SupportCore.suggestion, SupportCore.other };
		ListView listView = new ListView(me);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(ConfigUtil.getDrawableId(me,
				"mobilev2_337_ticket_add_type_select_item_bg"));
		listView.setBackgroundResource(ConfigUtil.getDrawableId(me,
				"mobilev2_337_ticket_add_type_select_bg"));
		final Pulldown pulldown = (Pulldown) findViewById(addTicketView,
				"mobilev2_337_ticket_type_select");
		pulldown.setMainView(listView);
		listView.setAdapter(new StringArrayAdapter(me, types));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int idx,
					long id) {
				TextView title = (TextView) findViewById(addTicketView,
						"mobilev2_337_ticket_add_type_select_title");
				// The type is applied before the title shows the raw type string, then the
				// pulldown closes.
				selectTicketType((String) adapter.getItemAtPosition(idx));
				title.setText((String) adapter.getItemAtPosition(idx));
				pulldown.close();
			}
		});
		final EditText subjectInput = (EditText) findViewById(addTicketView,
				"mobilev2_337_ticket_subject");
		final EditText descriptionInput = (EditText) findViewById(addTicketView,
				"mobilev2_337_ticket_description");
		final TextView emailInput = (TextView) findViewById(addTicketView,
				"mobilev2_337_ticket_email");
		subjectInput.requestFocus();
		// Builds the option inputs for the type chosen in the dialog and resets ticketFields to
		// it.
		selectTicketType(ticketType);
		// Email is prefilled from TicketCenter.email and is not checked on commit.
		emailInput.setText(TicketCenter.email);
		findViewById(addTicketView,
				"mobilev2_337_ticket_commit")
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String subject = subjectInput.getText().toString();
						String description = descriptionInput.getText()
								.toString();
						String email = emailInput.getText().toString();
						// Subject is checked first, then description; only the first empty one
						// gets focus and an error.
						if (Cutil.checkNull(subject)) {
							subjectInput.requestFocus();
							subjectInput.setError(ConfigUtil.getText(me,
									"ticket_error_subject"));
						} else if (Cutil.checkNull(description)) {
							descriptionInput.requestFocus();
							descriptionInput.setError(ConfigUtil.getText(me,
									"ticket_error_description"));
						} else {
							// The dialog uses the popup's Context so it shows above the form.
							showLoading(ctx);
							ticketFields.put("subject", subject);
							ticketFields.put("description", description);
							ticketFields.put("email", email);
							// Empty string when there are no extra parameters.
							ticketFields.put("extend", encodeExtend());

							// Account tickets also send the email as "regEmail".
							if (ticketType.equals(SupportCore.account)) {
								ticketFields.put("regEmail", email);
							}
							TicketCenter.createTicket(ticketFields,
									new SupportCore.TicketStatusListener() {

										@Override
										public void onStatusChanged(int status) {
											hideLoading();
											subjectInput.setText("");
											descriptionInput.setText("");
											emailInput.setText("");
											PopuView.dismiss();
											showMainView();
										}

										@Override
										public void onMessageUpdate(Msg msg) {
											hideLoading();
											Logger.warn(msg.getMsg());
										}
									});
						}
					}
				});
		return addTicketView;
	}

	/**
	 * Fills type, status and description in infoView from format strings with the item's values;
	 * called again at the end of updateActionButtons, so a status changed after rating shows up.
	 */
	private void fillHeader(final TicketItem item) {
		final TextView typeView = (TextView) findViewById(infoView,
				"mobile_337_ticket_header_type");
		final TextView statusView = (TextView) findViewById(infoView,
				"mobile_337_ticket_header_status");
		final TextView descriptionView = (TextView) findViewById(infoView,
				"mobile_337_ticket_header_description");
		descriptionView.setText(String.format(
				ConfigUtil.getString(me, "ticket_header_description"),
				item.getDescription()));
		// Tapping the description toggles between one line and full text
		descriptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A description showing one line is expanded; a short text that fits one line
				// looks the same either way.
				if (descriptionView.getLineCount() == 1) {
					descriptionView.setSingleLine(false);
				} else {
					descriptionView.setSingleLine(true);
				}
			}
		});
		typeView.setText(String.format(ConfigUtil.getString(me, "ticket_header_type"),
				item.getTicket_type()));
		statusView.setText(String.format(
				ConfigUtil.getString(me, "ticket_header_status"),
				TicketCenter.getStatusText(item.getStatus(), me)));
	}

	/**
	 * Inflates a new detail view into infoView each time, so later lookups through infoView always
	 * reach the latest popup.
	 */
	private View createInfoView(final TicketItem item, final Context context) {
		infoView = (LinearLayout) LayoutInflater.from(context).inflate(
				ConfigUtil.getLayoutId(context, "mobilev2_337_ticket_info"), null);
		fillHeader(item);

		final ListView noteListView = (ListView) findViewById(infoView,
				"mobilev2_337_ticket_info_listview");
		// Ratings 1, 2 and 3 are passed unchanged to rateTicket after confirmation.
		findViewById(infoView, "mobile_337_ticket_rate_awesome")
				.setOnClickListener(new RateClickListener(item, 1, context));
		findViewById(infoView, "mobile_337_ticket_rate_justok")
				.setOnClickListener(new RateClickListener(item, 2, context));
		findViewById(infoView, "mobile_337_ticket_rate_notgood")
				.setOnClickListener(new RateClickListener(item, 3, context));
		final EditText commentInput = (EditText) findViewById(infoView,
				"mobilev2_337_ticket_info_comment_input");
		findViewById(infoView,
				"mobilev2_337_ticket_info_comman_commit").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String text = commentInput.getText().toString();
				// A blank comment does nothing, with no loading dialog.
				if (!Cutil.checkNull(text)) {
					showLoading(context);
					// The id is sent as a string, while the notes cache is keyed by item.getId()
					// itself.
					TicketCenter.commentTicket(item.getId() + "", text,
							new SupportCore.TicketMessageListener() {

								@Override
								public void onMessage(Msg msg) {
									hideLoading();
								}

								@Override
								public void onComplete() {
									commentInput.setText("");
									TicketNotes note = new TicketNotes();
									note.setBody(text);
									note.setUser(true);
									note.setTime(Cutil.getDateNowStr());
									TicketCenter.getNotesCache().get(item.getId()).add(note);
									noteListView
											.setAdapter(new TicketNotesAdapter(
													TicketCenter.getNotesCache()
															.get(item.getId()),
													context));
									hideLoading();
								}
							});
				}
			}
		});
		// May be null, since some detail layouts have no support button; every use checks for
		// that.
		final View button = findViewById(infoView,
				"mobilev2_337_ticket_com_with_support");
		notes = TicketCenter.getNotesCache().get(item.getId());
		if (notes != null) {
			noteListView.setAdapter(new TicketNotesAdapter(notes, context));
		}
		// Notes come from the cache when present. A missing or empty entry triggers a load that
		// refills the cache, the list and the action buttons.
		if (notes == null || notes.isEmpty()) {
			TicketCenter.loadTicketNotes(item,
					new TicketCenter.NotesCallback() {
						@Override
						public void onResult(ArrayList<TicketNotes> notes) {
							// The loaded notes go to the cache and to the notes field, then
							// buttons are recomputed because a support note may now be present.
							TicketCenter.getNotesCache().put(item.getId(),
									notes);
							noteListView.setAdapter(new TicketNotesAdapter(
									notes, me));
							TicketCoreActivity.this.notes = notes;
							updateActionButtons(item);
						}
					});
		}
		// Runs at once with cached or null notes; the load callback runs it again with fresh ones.
		updateActionButtons(item);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The support button swaps the rating controls for the comment box.
					View contentView = findViewById(infoView,
							"mobilev2_337_comment_content");
					View noticeView = findViewById(infoView,
							"mobilev2_337_ticket_rate_notice");
					View buttonsView = findViewById(infoView,
							"mobilev2_337_ticket_rate_buttons");
					contentView.setVisibility(View.VISIBLE);
					button.setVisibility(View.GONE);
					noticeView.setVisibility(View.GONE);
					buttonsView.setVisibility(View.GONE);
				}
			});
		}

		return infoView;
	}

	/**
	 * Sets the rating and comment controls from the ticket's status and notes. The three checks
	 * are separate ifs, so a later match overrides an earlier one; any other status leaves the
	 * layout as inflated.
	 */
	private void updateActionButtons(TicketItem item) {
		View noticeView = findViewById(infoView,
				"mobilev2_337_ticket_rate_notice");
		View buttonsView = findViewById(infoView,
				"mobilev2_337_ticket_rate_buttons");
		View contentView = findViewById(infoView,
				"mobilev2_337_comment_content");
		View button = findViewById(infoView,
				"mobilev2_337_ticket_com_with_support");
		// The closed status is set locally after a successful rating, and it hides every rating and
		// comment control.
		if (item.getStatus() == SupportCore.TICKET_STATUS_CLOSE) {
			if (button != null) {
				button.setVisibility(View.GONE);
			}
			noticeView.setVisibility(View.GONE);
			buttonsView.setVisibility(View.GONE);
			contentView.setVisibility(View.GONE);
		}
		// For pending and resolved tickets, or open ones that support has answered, rating is offered
		// when support has written a note. A layout without the support button shows the comment
		// box directly.
		if (item.getStatus() == SupportCore.TICKET_STATUS_PENDING
				|| item.getStatus() == SupportCore.TICKET_STATUS_RESOLVED
				|| (item.getStatus() == SupportCore.TICKET_STATUS_OPEN && notes != null && TicketCenter
						.hasSupportNote(notes))) {
			noticeView.setVisibility(View.GONE);
			buttonsView.setVisibility(View.GONE);
			if (button == null) {
				contentView.setVisibility(View.VISIBLE);
			}
			if (TicketCenter.hasSupportNote(notes)) {
				noticeView.setVisibility(View.VISIBLE);
				buttonsView.setVisibility(View.VISIBLE);
				if (button != null) {
					button.setVisibility(View.VISIBLE);
				}
			}
		}
		// An open ticket with no note from support shows only the comment box.
		if (item.getStatus() == SupportCore.TICKET_STATUS_OPEN && notes != null
				&& !TicketCenter.hasSupportNote(notes)) {
			if (button != null) {
				button.setVisibility(View.GONE);
			}
			noticeView.setVisibility(View.GONE);
			buttonsView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		}
		fillHeader(item);
	}

	/**
	 * The detail view is built inside the popup's init callback, using the Context it hands back.
	 */
	private void showTicketInfo(final TicketItem item) {
		popupBuilder = new PopuView.Builder(me).create(new PopuView.OnInitFinishiListener() {
			@Override
			public void finish(final Context ctx) {
				popupBuilder.show(getViewInContainer(createInfoView(item, ctx)));
			}
		});
	}

	/**
	 * Asks before rating, since a rating closes the ticket; cancel does nothing.
	 */
	private void confirmClose(final Context context, final int rating,
			final TicketItem ticketItem) {
		new AlertDialog.Builder(context)
				.setMessage(ConfigUtil.getString(context, "ticket_close_notice"))
				.setPositiveButton(ConfigUtil.getString(context, "user_ok"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showLoading(context);
								// Example: "just ok" passes rating 2; after OK, rateTicket gets
								// the ticket id and 2.
								TicketCenter.rateTicket(ticketItem.getId(),
										rating, new SupportCore.TicketMessageListener() {

											@Override
											public void onMessage(Msg msg) {
												hideLoading();
												Logger.warn(msg.getMsg());
											}

											@Override
											public void onComplete() {
												// Status is set locally to closed, the list reloads,
												// and updateActionButtons then hides every rating
												// and comment control in the open detail view.
												ticketItem.setStatus(SupportCore.TICKET_STATUS_CLOSE);
												showMainView();
												hideLoading();
												View button = findViewById(
														infoView,
														"mobilev2_337_ticket_com_with_support");
												if (button != null) {
													button.setVisibility(View.GONE);
												}
												updateActionButtons(ticketItem);
											}
										});
							}
						})
				.setNegativeButton(ConfigUtil.getString(context, "user_cancel"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	/**
	 * Holds one ticket and rating so each of the three rate buttons can pass its own value to
	 * confirmClose.
	 */
	class RateClickListener implements View.OnClickListener {

		private int rating = 1;

		private TicketItem ticketItem;
		private Context context;

		public RateClickListener(TicketItem ticketItem, int rating,
				Context context) {
			this.ticketItem = ticketItem;
			this.rating = rating;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			confirmClose(context, rating, ticketItem);
		}

	}

	private void initHeader() {
		TextView title = (TextView) findViewById(rootView,
				"mobile_337_ticket_header_title");
		// Title is app name, server name and role name joined by "|", for example "Game|S1|Hero".
		title.setText(Cutil.getAppName(me) + "|" + SupportCore.getServer_name()
				+ "|" + SupportCore.getRole_name());
		findViewById(rootView, "mobilev2_337_back")
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Back closes the whole activity.
						me.finish();
					}
				});
	}

	private void showLoading(Context context) {
		// A new dialog is made on each call, replacing the reference to any earlier one.
		loadingDialog = new ProgressDialog(context);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setMessage("Loading...");
		loadingDialog.show();
	}

	private void hideLoading() {
		// Calling it with no dialog or an already closed one does nothing.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		// The ticket cache is cleared only when the activity is finishing, not on a temporary
		// pause.
		if (this.isFinishing()) {
			TicketCenter.clearCache();
		}
		super.onPause();
	}

	@Override
	protected void init() {
		// Creates rootView, the default payment type and an empty ticketFields map, which the
		// other methods rely on.
		rootView = LayoutInflater.from(me).inflate(
				ConfigUtil.getLayoutId(this, "mobilev2_337_ticket_core_container"), null);
		ticketType = SupportCore.payment;
		ticketFields = new HashMap<String, String>();
	}

	@Override
	protected void destory() {
	}

	// Joins the extra parameters as key:value pairs and URL-encodes the result
	private String encodeExtend() {
		String extend = "";
		if (extendParams != null && !extendParams.isEmpty()) {
			String base = "";
			for (Map.Entry<String, String> item : extendParams.entrySet()) {
				base += item.getKey() + ":" + item.getValue() + ",";
			}
			// Example: {a=1, b=2} builds "a:1,b:2,", the trailing comma is dropped, and encoding
			// gives "a%3A1%2Cb%3A2"; pair order follows HashMap iteration, not insertion.
			extend = URLEncoder.encode(base.substring(0, base.length() - 1));
		}
		return extend;
	}
}
