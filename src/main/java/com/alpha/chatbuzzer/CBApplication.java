/*
 * Holds the chat state for the whole process in static fields, and the state of the current chat
 * room in instance fields. onCreate initialises the keys, preferences and database, and registers
 * a receiver for delivery status. onLoggedIn adds a listener that puts each new chat into
 * openChats and sends each message with a body to onMessageReceived. onMessageReceived updates the
 * unread count, stores the message through updateChat, broadcasts NEW_MESSAGE and may post a
 * notification. getOrCreateRoom keeps a single current MultiUserChat, and listeners of a room that
 * has been replaced ignore its packets.
 */
package com.alpha.chatbuzzer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.selnedor.xmpp.Chat;
import org.selnedor.xmpp.ChatManagerListener;
import org.selnedor.xmpp.MessageListener;
import org.selnedor.xmpp.PacketListener;
import org.selnedor.xmpp.XMPPConnection;
import org.selnedor.xmpp.muc.MultiUserChat;
import org.selnedor.xmpp.packet.Message;
import org.selnedor.xmpp.packet.Packet;
import org.selnedor.xmpp.packet.Presence;
import org.selnedor.xmpp.util.StringUtils;

/**
 * The application: shared chat state (open chats, last message per contact, unread counts, the
 * current chat room), the Volley queue, and incoming message handling with notifications.
 */
public class CBApplication extends Application {

	/**
	 * conferenceDomain is the domain part used to build room addresses in getOrCreateRoom.
	 */
	public static String serverDomain = "localhost", conferenceDomain = "localhost";
	public static String nickname = "";
	/**
	 * Keyed by ChatMessage.getJid(). Each put replaces the previous entry, so only the last
	 * message per key is kept.
	 */
	public static Map<String, ChatMessage> chatsByJid = new HashMap<String, ChatMessage>();
	/**
	 * Keyed by the participant's user name. A missing entry means zero unread.
	 */
	public static Map<String, Integer> unreadCounts = new HashMap<String, Integer>();
	public static ArrayList<Chat> openChats = new ArrayList<Chat>();
	/**
	 * A LinkedHashSet keeps the order in which nicks joined and ignores a nick that is added
	 * twice.
	 */
	public static Set<String> roomParticipants = new LinkedHashSet<String>();
	public static boolean soundEnabled = true, notificationsEnabled = true, vibrationEnabled = false;

	private static CBApplication instance;
	/**
	 * The user whose chat screen is open. Messages from this user are stored as read and do not
	 * raise a notification.
	 */
	public String currentChatUser = "";
	public boolean inForeground = false;
	public String notificationChannelId = "messages";

	private RequestQueue requestQueue;
	private XMPPConnection connection;
	private MultiUserChat currentRoom;
	/**
	 * These three fields describe the current room only and are reset whenever the room changes or
	 * is left.
	 */
	private ArrayList<ChatMessage> roomMessages = new ArrayList<ChatMessage>();
	private int newRoomMessages = 0;
	private boolean roomInFront = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance returns this object from here on.
		instance = this;
		SecureStore.initKeys(this);
		SettingActivity.loadPreferences(this);
		new ChatHistoryDb(this).openDatabase();

		LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// If the status extra is missing, the status defaults to 1. The stored status is
				// updated first, then the change is forwarded through ConnectionHandler.
				int status = intent.getIntExtra("status", 1);
				String packetID = intent.getStringExtra("packetID");
				ChatHistoryDb.updateSendStatus(packetID, status);
				ConnectionHandler.getInstance(CBApplication.this).broadcastMessageStatus(status, packetID);
			}
		}, new IntentFilter("com.alpha.chatbuzz.GCM_PACKET_DELIVERED"));

		// Notification channels exist only from API 26. The channel has to be created before
		// notify is called with its id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(notificationChannelId,
					"Messages", NotificationManager.IMPORTANCE_DEFAULT);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	public static CBApplication getInstance() {
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> request, String tag) {
		// The queue is created on the first request and then reused.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		request.setTag(tag);
		requestQueue.add(request);
	}

	public void setConnection(XMPPConnection connection) {
		this.connection = connection;
		// A new connection drops the current room reference and its participants.
		currentRoom = null;
		roomParticipants.clear();
	}

	/**
	 * Takes the nickname from the logged-in user, restores the saved status and listens for chats.
	 */
	public void onLoggedIn(XMPPConnection connection) {
		nickname = StringUtils.parseName(connection.getUser());
		SharedPreferences prefs = getSharedPreferences("savedValues", MODE_PRIVATE);
		// If no status has been saved, the status defaults to 3 and the status message to "".
		CBContactList.presenceStatus = prefs.getInt("status", 3);
		CBContactList.myStatusMessage = prefs.getString("statusMsg", "");

		// chatCreated fires both for chats opened locally and for chats created by an incoming
		// message. Stanzas without a body are not passed on.
		connection.getChatManager().addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean createdLocally) {
				openChats.add(chat);
				chat.addMessageListener(new MessageListener() {
					@Override
					public void processMessage(Chat chat, Message message) {
						if (message.getBody() != null)
							onMessageReceived(chat, message);
					}
				});
			}
		});
	}

	public static Chat findChat(String jid) {
		for (Chat chat : openChats) {
			// Compares the parseBareAddress forms without regard to case. The scan is linear, the
			// first match wins, and null is returned when there is none.
			if (StringUtils.parseBareAddress(chat.getParticipant()).equalsIgnoreCase(StringUtils.parseBareAddress(jid)))
				return chat;
		}
		return null;
	}

	public boolean hasChatWith(String jid) {
		return findChat(jid) != null;
	}

	/**
	 * Saves a message of this chat (status waiting) and makes it the chat's last message.
	 */
	public void updateChat(Chat chat, String from, String body, String packetId) {
		String user = StringUtils.parseName(chat.getParticipant());
		// The flag is 1 only when the message came from the participant and that chat is not open.
		// For example, with user "bob", from "bob" and currentChatUser "", it is 1; a message from
		// another sender gives 0.
		int unread = from.equals(user) && !user.equals(currentChatUser) ? 1 : 0;
		ChatHistoryDb.saveMessage(body, user, from, unread, packetId);
		ChatMessage last = new ChatMessage(body, from, user);
		// The badge shows the running count, not the 0-or-1 flag that is stored.
		last.setUnread(getUnreadCount(user));
		chatsByJid.put(last.getJid(), last);
	}

	void onMessageReceived(Chat chat, Message message) {
		String user = StringUtils.parseName(chat.getParticipant());
		// The count is incremented before updateChat, so the last message stored there already
		// carries the new count. For example, 2 unread becomes 3.
		if (!user.equals(currentChatUser))
			incrementUnreadCount(user);
		updateChat(chat, user, message.getBody(), message.getPacketID());

		Intent intent = new Intent("com.alpha.chatbuzz.NEW_MESSAGE");
		intent.putExtra("com.alpha.chatbuzz.FROM", user);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		// A notification is shown only while the app is in the background and this chat is not the
		// open one.
		if (!inForeground && !user.equals(currentChatUser))
			showNotification(user, message.getBody());
	}

	void showNotification(String user, String body) {
		if (!notificationsEnabled)
			return;
		Intent intent = new Intent(this, CBContactList.class).putExtra("HaveChat", true);
		// Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent,
		// which carries the latest extras.
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The sound and vibrate bits are ORed together. With both disabled the defaults are 0.
		int defaults = (soundEnabled ? NotificationCompat.DEFAULT_SOUND : 0)
				| (vibrationEnabled ? NotificationCompat.DEFAULT_VIBRATE : 0);
		// The id user.hashCode() gives one notification per user, so a newer message replaces that
		// user's previous notification.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId)
				.setSmallIcon(R.drawable.presence_online)
				.setContentTitle(user)
				.setContentText(body)
				.setDefaults(defaults)
				.setAutoCancel(true)
				.setContentIntent(pending);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(user.hashCode(), builder.build());
	}

	public void clearNotifications() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
	}

	public static ArrayList<ChatMessage> getContactChats() {
		// Returns a copy, so the caller can sort or change the list without touching the map.
		return new ArrayList<ChatMessage>(chatsByJid.values());
	}

	public static int getUnreadCount(String user) {
		Integer count = unreadCounts.get(user);
		return count == null ? 0 : count;
	}

	public static void setUnreadCount(String user, int count) {
		unreadCounts.put(user, count);
	}

	public void incrementUnreadCount(String user) {
		setUnreadCount(user, getUnreadCount(user) + 1);
	}

	/**
	 * Clears the count and marks the stored history of this user read.
	 */
	public static void removeUnreadCount(String user) {
		// Removes the count, marks the stored history read, and zeroes the badge of every last
		// message whose account equals user.
		unreadCounts.remove(user);
		ChatHistoryDb.markRead(user);
		for (ChatMessage chat : chatsByJid.values()) {
			if (chat.getAccount().equals(user))
				chat.setUnread(0);
		}
	}

	public static int getTotalUnreadCount() {
		int total = 0;
		// With no entries the total is 0.
		for (int count : unreadCounts.values())
			total += count;
		return total;
	}

	/**
	 * The room the user is in; messages and participants are kept here while its screen is
	 * closed.
	 */
	public MultiUserChat getOrCreateRoom(String name) {
		String room = name + "@conference." + conferenceDomain;
		// Asking for the same room again keeps its messages and participants. A different room
		// replaces currentRoom and starts with empty lists.
		if (currentRoom == null || !currentRoom.getRoom().equals(room)) {
			final MultiUserChat muc = new MultiUserChat(connection, room);
			roomMessages.clear();
			roomParticipants.clear();
			muc.addMessageListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					Message message = (Message) packet;
					// Ignores packets that arrive for a room that has since been replaced, and
					// messages without a body.
					if (muc != currentRoom || message.getBody() == null)
						return;
					String nick = packet.getFrom().substring(packet.getFrom().indexOf('/') + 1);
					roomMessages.add(new ChatMessage(message.getBody(), nick, name));
					// New messages are counted only while the room screen is not in front.
					if (!roomInFront)
						newRoomMessages++;
					broadcast("com.alpha.chatbuzz.NEW_ROOM_MESSAGE");
				}
			});
			muc.addParticipantListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					if (muc != currentRoom)
						return;
					String nick = packet.getFrom().substring(packet.getFrom().indexOf('/') + 1);
					// Any presence type other than available removes the nick from the set.
					boolean available = ((Presence) packet).getType() == Presence.Type.available;
					if (available)
						roomParticipants.add(nick);
					else
						roomParticipants.remove(nick);
					// Only our own nick's presence triggers a broadcast, which tells the room
					// screen that joining or leaving took effect.
					if (nick.equals(nickname))
						broadcast(available ? "com.alpha.chatbuzz.ROOM_JOINED" : "com.alpha.chatbuzz.ROOM_LEFT");
				}
			});
			currentRoom = muc;
		}
		// Each call marks the room screen as in front and resets the new-message count, so
		// onRoomPaused has to be called when that screen goes away.
		roomInFront = true;
		newRoomMessages = 0;
		return currentRoom;
	}

	void broadcast(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	public ArrayList<ChatMessage> getRoomMessages(MultiUserChat room) {
		// Returns a copy of the messages, or an empty list for a room that is no longer current.
		return room == currentRoom ? new ArrayList<ChatMessage>(roomMessages) : new ArrayList<ChatMessage>();
	}

	public int getNewMessageCount() {
		return newRoomMessages;
	}

	public void onRoomPaused() {
		roomInFront = false;
	}

	public void leaveCurrentRoom() {
		// Leaves the room on the server if there is one, then resets all the room state, including
		// the count.
		if (currentRoom != null)
			currentRoom.leave();
		currentRoom = null;
		roomMessages.clear();
		roomParticipants.clear();
		newRoomMessages = 0;
	}
}
