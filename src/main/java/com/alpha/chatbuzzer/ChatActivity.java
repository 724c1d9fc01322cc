/*
 * Shows the stored conversation with one contact and lets the user send new messages, or copy and
 * delete old ones. The contact comes from the "USER" extra. Messages are read from ChatHistoryDb
 * into the messages list, which the adapter draws. After an incoming-message broadcast, a status
 * broadcast or a delete, the list is reloaded from the database; a send appends to it. Each path
 * then calls refreshList to redraw and scroll to the newest entry. onResume binds CBService and
 * registers the local receiver; onPause undoes both, clears the contact's unread count and resets
 * the application's current chat user.
 */
package com.alpha.chatbuzzer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.util.ArrayList;

import org.selnedor.xmpp.Chat;
import org.selnedor.xmpp.packet.Message;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener {
	
	
	/**
	 * Set only when onCreate finds both the extra and the chat; refreshList reaches it only after
	 * checking that chatAdapter is set.
	 */
	public ListView chatListView;


	EmojiconEditText messageInput;

	/**
	 * Stays null when onCreate finishes early, which is the case refreshList guards against.
	 */
	ChatMessageAdapter chatAdapter;

	/**
	 * The application object, used to mark which contact is open and to record outgoing messages
	 * through updateChat.
	 */
	CBApplication app;

	/**
	 * Creates activity with required components
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.chat_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

		setSupportActionBar(toolbar);

		app = (CBApplication) getApplicationContext();

		Bundle extras = getIntent().getExtras();

		// The extras bundle and its "USER" string must both be present; otherwise the activity
		// finishes before any view or listener is set up.
		if ((extras != null)
				&& (extras.getString("USER") != null)) {
			userName = extras.getString("USER");
			// A null chat means no conversation could be found or made for that user, so the
			// activity shows a toast and closes.
			chat = CBApplication.findChat(userName);

			if (chat == null) {
				Toast.makeText(this, "Chat Creation Failed!",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			} else {
				// Replaces the passed name with the participant's local part, so "bob@host"
				// becomes "bob". This is the name used for the title, database lookups and
				// broadcast matching.
				userName = stripDomain(chat.getParticipant());
			}

			this.setTitle(userName);

			chatListView = (ListView) findViewById(R.id.listChats);

			// The adapter is given the same list object that reloadMessages clears and refills, so
			// changes only appear after notifyDataSetChanged.
			chatAdapter = new ChatMessageAdapter(this, messages,false);

			chatListView.setAdapter(chatAdapter);

			chatListView.setOnItemLongClickListener(this);

			Button smil = (Button) findViewById(R.id.ButtonSmiley);
			// setupEmojicon later sets its own listener on this same button, which replaces this
			// one, so smiley clicks toggle the emoji popup and never reach onClick.
			smil.setOnClickListener(this);

			Button send = (Button) findViewById(R.id.ButtonSend);

			send.setOnClickListener(this);

			messageInput = (EmojiconEditText) findViewById(R.id.textMsg);

			setupEmojicon();

			// Loads the history before the first draw, then scrolls to its last entry.
			reloadMessages();
			refreshList();

			setupHook();

		} else {
			finish();
			return;
		}
	}

	/**
	 * unbinds activity from service, releases chat from
	 * clearing and removes all listeners
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Unregistering here stops database reloads while the screen is not visible; onResume
		// registers the receiver again.
		if (messageReceiver != null)
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(messageReceiver);

		CBApplication.removeUnreadCount(userName);

		// bound holds the result of the bindService call made in onResume, so unbinding happens
		// only when that call succeeded.
		if (bound) {
			unbindService(serviceConnection);
		}

		// An empty name tells the application that no conversation is on screen.
		app.currentChatUser = "";

		if (adView != null)
			adView.pause();
	}

	/**
	 * Binder to the chat service; null until onServiceConnected and again after a disconnect,
	 * which sendFromInput checks before sending.
	 */
	private CBService.CBServiceBinder service;
	private boolean bound;
	private final ServiceConnection serviceConnection = new BindingConnection();

	/**
	 * binds activity with service, marks chat able for
	 * clearing,register local broadcast listener
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// A single receiver is created once and reused across pause and resume cycles.
		if (messageReceiver == null)
			messageReceiver = new MessageReceiver();

		// One filter carries both actions, and MessageReceiver tells them apart by action string.
		IntentFilter mIntentFilter = new IntentFilter(
				"com.alpha.chatbuzz.NEW_MESSAGE");

		mIntentFilter.addAction("com.alpha.chatbuzz.MESSAGESTATUS");

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(messageReceiver, mIntentFilter);
		Intent serviceIntent = new Intent(this, CBService.class);

		// Binding is repeated on every resume because onPause unbinds.
		bound = bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);

		app.currentChatUser = userName;

		if (adView != null)
			adView.resume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.i("ChatActivity", "Unread Cleared");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null)
			adView.destroy();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Listens to service connection to get service access
	 */
	private class BindingConnection implements
			ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName cname,
				IBinder binder) {
			// If the service reports no active connection, the chat cannot send, so the activity
			// closes.
			service = (CBService.CBServiceBinder) binder;
			if (!service.isConnected())
				finish();
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName cname) {
			service = null;
			bound = false;
		}
	}

	/**
	 * Shared by the adapter, reloadMessages, sendFromInput and onItemLongClick, which uses adapter
	 * positions as indexes into it.
	 */
	ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
	public Chat chat = null;
	public String userName = null;

	private MessageReceiver messageReceiver;

	private class MessageReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
				Intent receivedIntent) {
			if (receivedIntent.getAction().equals(
					"com.alpha.chatbuzz.NEW_MESSAGE")) {
				String fromUser = receivedIntent
						.getStringExtra("com.alpha.chatbuzz.FROM");

				// New-message broadcasts for other contacts are ignored. For example, a message
				// from "alice" causes no reload while the chat with "bob" is open.
				if ((fromUser != null)
						&& fromUser.equals(userName)) {
					reloadMessages();
					refreshList();
				}
			} else if (receivedIntent.getAction().equals(
					"com.alpha.chatbuzz.MESSAGESTATUS")) {
				String packetID = receivedIntent
						.getStringExtra("packetID");
				// Defaults to 0 when the broadcast carries no status value.
				int status = receivedIntent.getIntExtra("status", 0);
				updateMessageStatus(status, packetID);
			}
		}
	}

	/**
	 * Re-reads the whole conversation from the database instead of changing one row, so the screen
	 * shows whatever status the database now holds.
	 */
	void updateMessageStatus(int status, String packetID) {
		reloadMessages();
		refreshList();

	}

	/**
	 * Deletes by database id and then reloads, so later long-click positions again match the
	 * stored rows.
	 */
	private void deleteMessage(ChatMessage msg) {
		ChatHistoryDb.deleteById(msg.getId());
		reloadMessages();
		refreshList();
	}

	/**
	 * Puts the message text on the system clipboard as plain text with the label "text".
	 */
	private void copyMessage(ChatMessage msg) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		ClipData clip = ClipData.newPlainText("text",
				msg.getMessage());
		clipboard.setPrimaryClip(clip);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The position is used directly as an index into messages, which works because the adapter
		// shows that list in order.
		if (parent.getId() == chatListView.getId()) {
			showMessageMenu(messages.get(position));
		}
		// Returning false leaves the long click unconsumed.
		return false;

	}

	/**
	 * The jid must contain '@'; without one, indexOf gives -1 and substring throws.
	 */
	public String stripDomain(String jid) {
		return jid.substring(0, jid.indexOf('@'));
	}

	void showMessageMenu(final ChatMessage message) {
		// The chosen row is matched by its label, so a renamed item must also be renamed in the
		// comparisons below.
		final String items[] = new String[] { "Copy", "Delete" };
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String val = items[which];
				if (val.equals("Copy")) {
					copyMessage(message);
				} else if (val.equals("Delete")) {
					deleteMessage(message);
				}
			}
		});
		builder.create().show();

	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:

			// The toolbar's home button closes the chat and returns to the previous screen.
			finish();

			return true;

		default:

			return super.onOptionsItemSelected(item);

		}

	}

	public void sendMessage(String body) {
		try {
			Log.i("ChatActivity", "Msg sending " + body);
			// Addressed to the full participant address that was read from the chat object, not to
			// the stripped userName.
			Message message = new Message(
					chat.getParticipant(), Message.Type.chat);
			message.setBody(body);

			// Records the message and its packet id through the application before the packet goes
			// out.
			app.updateChat(chat, CBApplication.nickname,
					body, message.getPacketID());

			// Needs a live service binder, which sendFromInput checks first. Any exception here is
			// printed and not passed to the caller.
			service.getConnection().sendPacket(message);

			Log.i("ChatActivity", "Packet id = "
					+ message.getPacketID());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void setupHook() {

	}

	void setupEmojicon() {
		messageInput = (EmojiconEditText) findViewById(R.id.textMsg);

		Button popBtn = (Button) findViewById(R.id.ButtonSmiley);

		View rootView = findViewById(R.id.root_view);

		final github.ankushsachdeva.emojicon.EmojiconsPopup popup = new github.ankushsachdeva.emojicon.EmojiconsPopup(
				rootView, this);
		// Sizes the popup from the soft keyboard, and the popup is anchored to the root view.
		popup.setSizeForSoftKeyboard();

		popup.setOnEmojiconClickedListener(new github.ankushsachdeva.emojicon.EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(github.ankushsachdeva.emojicon.emoji.Emojicon emojicon) {
				messageInput.append(emojicon.getEmoji());
			}
		});

		popup.setOnEmojiconBackspaceClickedListener(new github.ankushsachdeva.emojicon.EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Builds a DEL key press and sends it to the input, so the popup's backspace
				// removes text just as the keyboard's delete key does.
				KeyEvent event = new KeyEvent(0, 0, 0,
						KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
						KeyEvent.KEYCODE_ENDCALL);
				messageInput.dispatchKeyEvent(event);

			}
		});

		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});

		// If the text keyboard closes, also dismiss
		// the emoji popup
		popup.setOnSoftKeyboardOpenCloseListener(new github.ankushsachdeva.emojicon.EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int height) {

			}

			@Override
			public void onKeyboardClose() {
				if (popup.isShowing())
					popup.dismiss();

			}
		});

		// On emoji clicked, add it to edittext
		popup.setOnEmojiconClickedListener(new github.ankushsachdeva.emojicon.EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(github.ankushsachdeva.emojicon.emoji.Emojicon emojicon) {
				messageInput.append(emojicon.getEmoji());
			}
		});

		// On backspace clicked, emulate the KEYCODE_DEL
		// key event
		popup.setOnEmojiconBackspaceClickedListener(new github.ankushsachdeva.emojicon.EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				KeyEvent event = new KeyEvent(0, 0, 0,
						KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
						KeyEvent.KEYCODE_ENDCALL);
				messageInput.dispatchKeyEvent(event);
			}
		});

		popBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// If popup is not showing => emoji
				// keyboard is not visible
				if (!popup.isShowing()) {
					// If keyboard is visible, simply
					// show the emoji popup
					if (popup.isKeyBoardOpen()) {
						popup.showAtBottom();
					}

					// else, open the text keyboard
					// first and show the emoji popup
					else {
						// The field must be able to take focus and have it before showSoftInput,
						// because the keyboard opens for the focused view.
						messageInput.setFocusableInTouchMode(true);
						messageInput.requestFocus();
						popup.showAtBottomPending();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.showSoftInput(messageInput,
								InputMethodManager.SHOW_IMPLICIT);
					}
				}
				// If popup is showing, simply dismiss
				// it to show the undelying text
				// keyboard
				else {
					popup.dismiss();
				}
			}
		});

		messageInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If popup is showing, simply dismiss
				// it to show the undelying text
				// keyboard
				if (popup.isShowing())
					popup.dismiss();

			}
		});

	}

	/**
	 * Reads messages from database to list
	 */
	void reloadMessages() {
		// Clears and refills the same list instance that the adapter holds, without notifying it,
		// so callers follow with refreshList.
		messages.clear();
		messages.addAll(ChatHistoryDb
				.getMessages(userName));
	}

	public void sendFromInput() {

		// Refuses to send while there is no binder or the service reports it is offline, and
		// leaves the typed text in the field.
		if ((service == null) || !service.isConnected()) {
			Toast.makeText(this, "Connection Error",
					Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			EditText input = (EditText) findViewById(R.id.textMsg);
			String body = input.getText().toString();
			// Empty text sends nothing. A body of one space has length 1 and is still sent.
			if ((body != null) && (body.length() >= 1)) {
				sendMessage(body);
				// Appends locally instead of reloading from the database, so the message appears
				// at once.
				messages.add(new ChatMessage(body,
						CBApplication.nickname, userName));
				refreshList();
				// The input is cleared only after the message has been added to the list.
				input.setText("");
			}
		} catch (Exception e) {

		}
	}

	public void refreshList() {
		// chatAdapter is null when onCreate finished early, and in that case nothing is drawn or
		// scrolled.
		if (chatAdapter != null) {
			chatAdapter.notifyDataSetChanged();
			// Scrolls to the last row. With 10 messages this is position 9; with none it is
			// position -1.
			chatListView.setSelection(chatListView
					.getCount() - 1);
		}
	}

	@Override
	public void onClick(View view) {
		// Only the send button reaches this method, because the smiley button's listener is
		// replaced in setupEmojicon.
		if (view.getId() == R.id.ButtonSend)
			this.sendFromInput();

	}

	/**
	 * The lifecycle methods call it only after a null check.
	 */
	AdView adView;
}
