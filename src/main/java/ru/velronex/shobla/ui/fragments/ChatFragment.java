/*
 * Shows one private conversation with a companion, read as a serialized Dialog from the fragment
 * arguments. onViewCreated builds the header (photo, name and age, geocoded location), creates the
 * message list, opens a socket.io connection that authenticates and then delivers incoming
 * messages, and loads recent history over HTTP. Sent text is posted to the server and, on success,
 * appended locally without a reload. The menu actions block, report, clear or delete the
 * conversation through HTTP requests. onDestroy nulls most fields, and the network and socket
 * callbacks check those fields for null to detect a closed screen.
 */
package ru.velronex.shobla.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.model.Message;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.serverresponse.IResponseCallback;
import ru.velronex.shobla.model.serverresponse.IRestModel;
import ru.velronex.shobla.model.serverresponse.impl.BaseServerResponse;
import ru.velronex.shobla.model.serverresponse.impl.MessagesServerResponse;
import ru.velronex.shobla.ui.TrackedFragment;
import ru.velronex.shobla.ui.utils.adapters.MessagesAdapter;
import ru.velronex.shobla.utils.DateHelper;
import ru.velronex.shobla.utils.LocationHelper;
import ru.velronex.shobla.utils.Logger;
import ru.velronex.shobla.utils.TextHelper;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.events.ClearDialogHistoryEvent;
import ru.velronex.shobla.utils.events.DeleteDialogEvent;
import ru.velronex.shobla.utils.events.ShowProfileFragmentInChatEvent;
import ru.velronex.shobla.utils.jobs.messages.SaveMessagesJob;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

public class ChatFragment extends TrackedFragment implements View.OnClickListener {

	/**
	 * Charset name passed to URLDecoder.decode for incoming message bodies and sender names.
	 */
	private static final String ENCODING_UTF8 = "utf-8";

	/**
	 * Separator between name and age in the header, e.g. "<b>name</b>, 25".
	 */
	private static final String DOT = ", ";

	/**
	 * Bold tags wrap the HTML-escaped companion name before Html.fromHtml renders it.
	 */
	private static final String BOLD_START = "<b>";

	private static final String BOLD_END = "</b>";

	private static final String SOCKET_ADDRESS = "http://socket.example";

	/**
	 * Milliseconds the list stays hidden after jumping to the bottom of the loaded history.
	 */
	private static final int SCROLL_DELAY = 200;

	/**
	 * At most this many history messages are decoded and shown by decodeAndGetLastMessages.
	 */
	private static final int MESSAGES_LIMIT = 20;

	private ListView mListView;

	private EditText mInputEditText;

	private TextView mLocationTextView;

	private MessagesAdapter mAdapter;

	/**
	 * Conversation read from the arguments; its companion_id keys every request, the socket filter
	 * and the geocode check. It is nulled in onDestroy.
	 */
	private Dialog mDialog;

	/**
	 * Progress view that is hidden once the history request answers, whether it succeeds or fails.
	 */
	private View mLoader;

	/**
	 * Stays null if IO.socket throws in initSocket; stopSocket checks for that.
	 */
	private Socket mSocket;

	/**
	 * Socket event name whose payload is the JSON of one incoming message.
	 */
	private static final String SOCKET_MESSAGE = "new-message";

	/**
	 * Created in initSocket only after IO.socket succeeds, and used only by the message listener.
	 */
	private ObjectMapper mJsonMapper;

	/**
	 * Registered in initUserBlock and removed in onDestroy. It updates the location label through
	 * runOnUiThread so the view is only touched on the UI thread.
	 */
	private LocationHelper.GeocodeCompleteListener mGeocodeListener = new LocationHelper.GeocodeCompleteListener() {

		@Override
		public void onGeocodeComplete(long userID, final String location) {
			if (null != mDialog) {
				// Results are applied only when LocationHelper.canGeocodeForUserWithId accepts the
				// pair of the reported user and this companion.
				if (LocationHelper.canGeocodeForUserWithId(userID, mDialog.companion_id)) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mLocationTextView != null) {
								mLocationTextView.setText(location);
							}
						}
					});
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With a null root the attachToRoot flag is ignored and the inflated layout root is
		// returned unattached.
		return inflater.inflate(R.layout.fragment_chat, null, true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		/** First of all deserialize the dialog object from Bundle */
		if (null != getArguments()
				&& null != getArguments()
				&& getArguments().containsKey(Dialog.class.getName())) {
			// Without a Dialog stored under its class name the screen cannot work, so the else
			// branch leaves via onBackPressed and returns before any view setup.
			mDialog = (Dialog) Dialog.fromBundle(getArguments(), Dialog.class);
		}

		else {
			onBackPressed();
			return;
		}

		view.findViewById(R.id.activity_chat_btn_alert).setOnClickListener(
				this);
		view.findViewById(R.id.activity_chat_user_block_image).setOnClickListener(this);
		// Order matters: initUserBlock needs mDialog, initListView creates mAdapter and mLoader
		// before the history callback uses them, and initSocket builds the JSON mapper that the
		// message listener needs.
		initUserBlock();
		initListView(savedInstanceState);
		initSocket();
		loadHistoryFromServer();
	}

	private final void initUserBlock() {
		// The header image is one third of the screen height, e.g. 1920 px gives 640 px.
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				metrics.heightPixels / 3);
		ImageView image = (ImageView) this.getView().findViewById(
				R.id.activity_chat_user_block_image);
		image.setLayoutParams(params);
		ImageLoader.getInstance().displayImage(mDialog.companion_photo, image);

		mLocationTextView = (TextView) getView().findViewById(
				R.id.activity_chat_user_block_city);
		/** Try to geocode for user location */
		ShoblaApplication.getInstance().getLocationHelper().addGeocodeListener(mGeocodeListener);
		// The listener is added just above, before this request, so a result that arrives early is
		// not lost.
		ShoblaApplication.getInstance().getLocationHelper()
				.geocodeLocation(mDialog.companion_id, mDialog.companion_latitude,
						mDialog.companion_longitude);

		/** Set the content for the user name TextView */
		TextView textView = (TextView) this.getView().findViewById(
				R.id.activity_chat_user_block_name);
		// The name is HTML-escaped so markup in it shows literally; the age is appended only when
		// non-empty, giving "<b>name</b>, 25" or just "<b>name</b>".
		String text = BOLD_START
				+ TextUtils.htmlEncode(String.valueOf(mDialog.companion_name)) + BOLD_END
				+ (TextHelper.isEmpty(mDialog.companion_age) ? "" : DOT + mDialog.companion_age);
		textView.setText(Html.fromHtml(text));

		mInputEditText = (EditText) getView()
				.findViewById(R.id.activity_chat_edittext);
		mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the IME send action sends; returning false leaves the default editor
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEND)
					writeMessageToUser();
				return false;
			}
		});
	}

	/**
	 * Does nothing for empty text, and sends only while mDialog is set. The sent text reappears in
	 * the list only after the server answers 200 with success.
	 */
	private final void writeMessageToUser() {
		EditText et = (EditText) getView().findViewById(
				R.id.activity_chat_edittext);
		// Captured as final so the callback builds the local message from the text that was
		// actually sent, even if the field changes meanwhile.
		final String body = et.getText().toString();
		if (!TextHelper.isEmpty(body)) {
			final User user = ShoblaApplication.getInstance().getCurrentUser();
			String url = "https://api.example/api/private_messages" + "?access_token=" + user.access_token;
			HashMap<String, String> map = new HashMap<String, String>();
			// The body is URL-encoded here; incoming bodies are decoded with URLDecoder on the
			// receiving side.
			map.put("body", URLEncoder.encode(body));
			if (null != mDialog) {
				map.put("companion_id", mDialog.companion_id + "");
				ShoblaRequest<BaseServerResponse> request = new ShoblaRequest<BaseServerResponse>(
						Request.Method.POST, url, map,
						new JacksonRequestListener<BaseServerResponse>() {

							@Override
							public void onResponse(BaseServerResponse response,
									int statusCode, VolleyError error) {
								// mAdapter is null once the chat was closed before the answer.
								if (200 == statusCode && null != response
										&& response.success && null != mAdapter) {
									if (null != mInputEditText)
										mInputEditText.setText("");
									// The message is built locally rather than parsed from the
									// response, so created_at is this device's current time.
									Message message = new Message();
									message.body = body;
									message.dialog_id = mDialog.id;
									message.from_id = user.id;
									if (null != user.photo) {
										message.from_photo = user.photo.getSquarePhoto();
									}
									message.created_at = DateHelper
											.convertCurrentTimeToHuman();
									mAdapter.addMessage(message);
									// Scrolling to getCount, one past the last index, brings the
									// newest row into view.
									mListView.smoothScrollToPosition(mAdapter
											.getCount());
								}
							}

							@Override
							public JavaType getReturnType() {
								// Tells the Jackson listener which type to deserialize the
								// response into.
								return SimpleType
										.construct(BaseServerResponse.class);
							}
						});
				ShoblaApplication.getInstance().addToRequestQueue(request);
			}
		}
	}

	private final void initListView(Bundle state) {
		mListView = (ListView) this.getView().findViewById(
				R.id.activity_chat_listview);
		mListView.setDividerHeight(0);
		mAdapter = new MessagesAdapter();
		mListView.setAdapter(mAdapter);
		mLoader = getView().findViewById(R.id.fragment_chat_loader);
	}

	/** Creates the socket and the JSON mapper, then starts the connection */
	private final void initSocket() {
		try {
			// If this throws, both mSocket and mJsonMapper stay null and no connection is
			// attempted.
			mSocket = IO.socket(SOCKET_ADDRESS);
			mJsonMapper = new ObjectMapper();
			startSocket();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Start the real connection for the socket */
	private final void startSocket() {
		// Handlers are registered before connect so the connect event cannot be missed; an already
		// connected socket gets nothing re-registered.
		if (!mSocket.connected()) {
			mSocket.on(Socket.EVENT_CONNECT, mConnectListener);
			mSocket.on(Socket.EVENT_DISCONNECT, mDisconnectListener);
			mSocket.on(SOCKET_MESSAGE, mMessageListener);
			mSocket.connect();
		}
	}

	private Emitter.Listener mConnectListener = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			Logger.d("Connection established");
			Logger.d("authenticating...");
			// The server expects the access token right after connecting. If the JSON cannot be
			// built, null is emitted.
			mSocket.emit("authentication", getAuthJson());
		}

		private final JSONObject getAuthJson() {
			JSONObject json = null;
			try {
				json = new JSONObject();
				json.put("access_token", ShoblaApplication.getInstance()
						.getCurrentUser().access_token);
			} catch (Throwable e) {
				e.printStackTrace();
				json = null;
			}
			return json;
		}
	};

	private Emitter.Listener mDisconnectListener = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			Logger.d("Connection terminated.");
		}
	};

	private Emitter.Listener mMessageListener = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			Logger.d("Message received");
			/** Try to convert */
			if (null != args && args.length > 0) {
				// The first argument is taken as the JSON text of the message.
				String msg = String.valueOf(args[0]);
				Logger.d("Message received =" + msg);
				// convertJsonToMessage returns null on any parse or decode failure, and
				// handleIncomingMessage drops null.
				Message message = convertJsonToMessage(msg);
				handleIncomingMessage(message);
			}
		}

		private final Message convertJsonToMessage(String string) {
			Message message = null;
			try {
				message = mJsonMapper.readValue(string.getBytes(),
						Message.class);
				// Body and sender name arrive URL-encoded in UTF-8; the server date is converted
				// to display form.
				message.body = URLDecoder.decode(message.body, ENCODING_UTF8);
				message.from_name = URLDecoder.decode(message.from_name,
						ENCODING_UTF8);
				message.created_at = DateHelper.convertServerDateTuHuman(
						message.created_at);
				// The current conversation id is attached so the message matches this dialog.
				message.dialog_id = mDialog.id;
			} catch (Throwable e) {
				e.printStackTrace();
				message = null;
			}
			return message;
		}
	};

	private final void handleIncomingMessage(final Message message) {
		// Only messages from this companion are shown; the user's own messages are appended by
		// writeMessageToUser instead.
		if (null != message && null != mDialog
				&& message.from_id == mDialog.companion_id)
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// mAdapter is null once onDestroy has run, so late messages are dropped.
					if (null == mAdapter)
						return;
					mAdapter.addMessage(message);
					mListView.smoothScrollToPosition(mAdapter.getCount());
				}
			});
	}

	private final void loadHistoryFromServer() {
		User user = ShoblaApplication.getInstance().getCurrentUser();
		String link = "https://api.example/api/private_messages" + "?access_token="
				+ user.access_token + "&by_companion_id="
				+ mDialog.companion_id;
		// MessagesServerResponse serves both to issue the request and as the list of returned
		// messages.
		MessagesServerResponse request = new MessagesServerResponse();
		request.requestData(link, null, new IResponseCallback() {

			@Override
			public void onResponse(IRestModel rawResponse, int statusCode,
					VolleyError error) {
				// On a null response or a closed screen, the else branch only reveals the list and
				// hides the loader.
				if (null != rawResponse && null != mAdapter) {
					final MessagesServerResponse data = decodeAndGetLastMessages((MessagesServerResponse) rawResponse);
					mAdapter.addMessages(data);
					// The same trimmed and decoded list that the adapter shows is handed to
					// SaveMessagesJob.
					new SaveMessagesJob(data).start();
					// Posted to the list's queue so it runs on the UI thread after the adapter
					// change is applied.
					mListView.post(new Runnable() {

						@Override
						public void run() {
							mLoader.setVisibility(View.INVISIBLE);
							scrollToBottomWithoutAnimation();
						}

						private final void scrollToBottomWithoutAnimation() {
							// setSelection jumps without animation; the list becomes visible
							// SCROLL_DELAY (200 ms) later, so the jump is not seen.
							mListView.setSelection(mAdapter.getCount());
							mListView.postDelayed(new Runnable() {

								@Override
								public void run() {
									// Null when the screen was destroyed during the delay.
									if (null != mListView)
										mListView
												.setVisibility(View.VISIBLE);
								}
							}, SCROLL_DELAY);
						}
					});
				} else {
					if (null != mListView)
						mListView.post(new Runnable() {

							@Override
							public void run() {
								mListView.setVisibility(View.VISIBLE);
								mLoader.setVisibility(View.INVISIBLE);
							}
						});
				}
			}
		});
	}

	/**
	 * Takes the first min(size, MESSAGES_LIMIT) entries, decodes each body, converts each date,
	 * and returns them in reverse. With 25 entries the limit is 20 and the result is data[19] down
	 * to data[0]. With 5 entries the result is data[4] down to data[0]. With none it is empty.
	 */
	private final MessagesServerResponse decodeAndGetLastMessages(
			MessagesServerResponse data) {
		int limit = MESSAGES_LIMIT;
		if (data.size() <= MESSAGES_LIMIT)
			limit = data.size();
		for (int i = limit - 1; i >= 0; --i) {
			Message message = data.get(i);
			try {
				// A body that fails to decode is kept as received; its date is still converted.
				message.body = URLDecoder.decode(message.body, ENCODING_UTF8);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			message.created_at = DateHelper.convertServerDateTuHuman(
					message.created_at);
		}
		MessagesServerResponse result = new MessagesServerResponse();
		/** Collect the first messages up to the limit in reverse order */
		for (int i = limit - 1; i >= 0; --i) {
			result.add(data.get(i));
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// Both ids are wired to this listener in onViewCreated.
		switch (v.getId()) {
		case R.id.activity_chat_user_block_image:
			showCompanionProfile();
			break;
		case R.id.activity_chat_btn_alert:
			showAlertWindow();
			break;
		}
	}

	/**
	 * Hides the keyboard first; the receiver of ShowProfileFragmentInChatEvent shows the profile.
	 */
	private final void showCompanionProfile() {
		if (null != mInputEditText)
			TextHelper.hideKeyBoard(mInputEditText);
		EventBus.getDefault().post(new ShowProfileFragmentInChatEvent());
	}

	private final void showAlertWindow() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.activity_chat_menu);
		builder.setCancelable(true);
		builder.setItems(R.array.activity_chat_menu_items,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indexes follow the order of R.array.activity_chat_menu_items; reordering
						// that array requires changing these cases.
						switch (which) {
						case 0:
							blockUser();
							break;
						case 1:
							reportUser();
							break;
						case 2:
							clearConversation();
							break;
						case 3:
							deleteConversation();
							break;
						}
					}
				});
		Utils.showDialog(getActivity(), builder.create());
	}

	/**
	 * The progress dialog is closed on any answer, success or error; nothing else changes on
	 * screen.
	 */
	private final void blockUser() {
		final android.app.Dialog dialog = Utils
				.showProgressDialog(getActivity());
		User user = ShoblaApplication.getInstance().getCurrentUser();
		String link = String.format("https://api.example/api/users/%d/block",
				mDialog.companion_id)
				+ "?access_token=" + user.access_token;
		ShoblaRequest<BaseServerResponse> request = new ShoblaRequest<BaseServerResponse>(
				Request.Method.POST, link,
				new JacksonRequestListener<BaseServerResponse>() {

					@Override
					public void onResponse(BaseServerResponse response,
							int statusCode, VolleyError error) {
						Utils.closeDialog(getActivity(), dialog);
					}

					@Override
					public JavaType getReturnType() {
						return SimpleType.construct(BaseServerResponse.class);
					}
				});
		ShoblaApplication.getInstance().addToRequestQueue(request);
	}

	private final void reportUser() {
		final android.app.Dialog dialog = Utils
				.showProgressDialog(getActivity());
		User user = ShoblaApplication.getInstance().getCurrentUser();
		// Same flow as blockUser, against the abuse endpoint.
		String link = String.format("https://api.example/api/users/%d/abuse",
				mDialog.companion_id)
				+ "?access_token=" + user.access_token;
		ShoblaRequest<BaseServerResponse> request = new ShoblaRequest<BaseServerResponse>(
				Request.Method.POST, link,
				new JacksonRequestListener<BaseServerResponse>() {

					@Override
					public void onResponse(BaseServerResponse response,
							int statusCode, VolleyError error) {
						Utils.closeDialog(getActivity(), dialog);
					}

					@Override
					public JavaType getReturnType() {
						return SimpleType.construct(BaseServerResponse.class);
					}
				});
		ShoblaApplication.getInstance().addToRequestQueue(request);
	}

	/**
	 * Shares the endpoint with deleteConversation and differs only by hide=true. On success it
	 * empties the list and posts ClearDialogHistoryEvent, keeping the screen open.
	 */
	private final void clearConversation() {
		final android.app.Dialog dialog = Utils
				.showProgressDialog(getActivity());
		User user = ShoblaApplication.getInstance().getCurrentUser();
		String link = "https://api.example/api/private_messages/clear_conversation" + "?access_token="
				+ user.access_token + "&companion_id=" + mDialog.companion_id
				+ "&hide=true";
		ShoblaRequest<BaseServerResponse> request = new ShoblaRequest<BaseServerResponse>(
				Request.Method.DELETE, link,
				new JacksonRequestListener<BaseServerResponse>() {

					@Override
					public void onResponse(BaseServerResponse response,
							int statusCode, VolleyError error) {
						Utils.closeDialog(getActivity(), dialog);
						if (200 == statusCode && null != response
								&& response.success) {
							if (null != mAdapter)
								mAdapter.clear();
							EventBus.getDefault().post(
									new ClearDialogHistoryEvent());
						}
					}

					@Override
					public JavaType getReturnType() {
						return SimpleType.construct(BaseServerResponse.class);
					}
				});

		ShoblaApplication.getInstance().addToRequestQueue(request);
	}

	/**
	 * Same endpoint with hide=false; on success the list is emptied, DeleteDialogEvent is posted
	 * and the screen is left.
	 */
	private final void deleteConversation() {
		final android.app.Dialog dialog = Utils
				.showProgressDialog(getActivity());
		User user = ShoblaApplication.getInstance().getCurrentUser();
		String link = "https://api.example/api/private_messages/clear_conversation" + "?access_token="
				+ user.access_token + "&companion_id=" + mDialog.companion_id
				+ "&hide=false";
		ShoblaRequest<BaseServerResponse> request = new ShoblaRequest<BaseServerResponse>(
				Request.Method.DELETE, link,
				new JacksonRequestListener<BaseServerResponse>() {

					@Override
					public void onResponse(BaseServerResponse response,
							int statusCode, VolleyError error) {
						Utils.closeDialog(getActivity(), dialog);
						if (200 == statusCode && null != response
								&& response.success) {
							if (null != mAdapter)
								mAdapter.clear();
							EventBus.getDefault().post(new DeleteDialogEvent());
							onBackPressed();
						}
					}

					@Override
					public JavaType getReturnType() {
						return SimpleType.construct(BaseServerResponse.class);
					}
				});
		ShoblaApplication.getInstance().addToRequestQueue(request);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling these fields is what the pending callbacks and posted runnables check to detect
		// a closed screen.
		mJsonMapper = null;
		mDialog = null;
		mLoader = null;
		mInputEditText = null;
		mListView = null;
		mAdapter = null;
		/** Remove the geocode listener */
		ShoblaApplication.getInstance().getLocationHelper()
				.removeGeocodeListener(mGeocodeListener);
		mGeocodeListener = null;
		stopSocket();
	}

	private final void stopSocket() {
		try {
			if (null != mSocket) {
				// off() drops every listener so no further message callbacks run, then the
				// connection is closed.
				mSocket.off();
				mSocket.disconnect();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getTitleForAnalytics() {
		// Screen name reported to analytics by TrackedFragment.
		return getAppResources().getString(R.string.analytics_screen_chat);
	}
}
