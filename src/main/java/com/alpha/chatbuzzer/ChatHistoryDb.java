/*
 * Stores chat messages in the SQLite table chat_history, with each row scoped to the current
 * account held in CBApplication.nickname. The connection and helper are static and shared by every
 * method. The constructor must run first to create the helper, and then openDatabase to set the
 * connection, before any static method is called. loadChat fills CBApplication.chatsByJid with one
 * summary message per contact, while getMessages returns one conversation. getMessages keeps the
 * returned list at 100 entries and hands the surplus row ids to a timer thread, which deletes them
 * through deleteByIds.
 */
package com.alpha.chatbuzzer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChatHistoryDb {
    /**
     * Set by each constructor call; the last instance created decides which helper openDatabase
     * uses.
     */
    private static ChatDatabaseHelper dbHelper;
    private static SQLiteDatabase database;
    private static String[] columns = {"_id",
            "user_name", "message",
            "msg_date"};
    /**
     * java.util.Timer runs every scheduled DeleteTask on one background thread, one after another.
     */
    private static Timer timer = new Timer();

    public ChatHistoryDb(Context context) {
        dbHelper = new ChatDatabaseHelper(context);
    }

    /**
     * Failures are caught and ignored, so a missing row or an unopened database leaves the caller
     * unaware.
     */
    public static void deleteById(long id) {
        try {
            database.delete("chat_history",
                    "_id = " + id, null);
        } catch (Exception e) {
            // Something went wrong
        }
    }

    public static void deleteByUser(String user) {
        try {
            database.delete("chat_history",
                    "user_name = ? AND account = ?",
                    new String[]{String.valueOf(user), String.valueOf(CBApplication.nickname)});
        } catch (Exception e) {
            // Something went wrong
        }
    }

    /**
     * Unlike the delete and insert methods, this update is not wrapped in try/catch, so database
     * errors reach the caller.
     */
    public static void updateSendStatus(String packetId, int status) {
        ContentValues values = new ContentValues();
        values.put("send_status", status);

        database.update("chat_history", values,
                "packet_id = ? AND account = ?",
                new String[]{String.valueOf(packetId), String.valueOf(CBApplication.nickname)});
    }

    /**
     * send_status always starts at 0, and updateSendStatus later finds the row by packetId and
     * account.
     */
    public static void saveMessage(String message, String jid, String from,
                                   int unread, String packetId) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("user_name", jid);
        values.put("msg_from", from);
        values.put("unread", unread);
        values.put("send_status", 0);
        values.put("packet_id", packetId);
        // Stored in epoch milliseconds; loadChat and getMessages read it back with getLong.
        values.put("msg_date", System.currentTimeMillis());
        values.put("account", CBApplication.nickname);

        // An insert failure is swallowed, so the message is simply not stored.
        try {
            database.insert("chat_history", null, values);
        } catch (Exception e) {
            // Something went wrong
        }

    }

    public static void loadChatSafely() {
        try {
            loadChat();
        } catch (Exception e) {
            Log.i("loadChat() erroe ", " error" + e.getLocalizedMessage());
        }
    }

    /**
     * ids is pasted straight into the IN list, so it must already be a comma-separated list of
     * numeric ids, for example "4, 7, 9".
     */
    public static void deleteByIds(String ids) {
        try {
            database.execSQL(String.format("DELETE FROM chat_history WHERE _id IN (%s);", ids));
        } catch (Exception e) {
            // Something went wrong
        }
    }

    public static void loadChat() {
        // Cleared first so that contacts with no rows left under this account do not keep stale
        // entries.
        CBApplication.chatsByJid.clear();

        // Grouping by user_name yields one row per contact, so the loop below puts each jid into
        // the map once.
        Cursor cursor = database.query(true, "chat_history",
                null, "account = ?",
                new String[]{String.valueOf(CBApplication.nickname)}, "user_name",
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String message = cursor.getString(cursor
                    .getColumnIndex("message"));
            String jid = cursor.getString(cursor
                    .getColumnIndex("user_name"));
            long date = cursor.getLong(cursor
                    .getColumnIndex("msg_date"));
            String fromName = cursor.getString(cursor
                    .getColumnIndex("msg_from"));
            long id = cursor.getInt(cursor.getColumnIndex("_id"));
            int unread = cursor.getInt(cursor
                    .getColumnIndex("unread"));
            ChatMessage chatMessage = new ChatMessage(message, fromName, jid);
            chatMessage.setDate(date);
            chatMessage.setId(id);
            chatMessage.setUnread(unread);

            // The count comes from the single grouped row, not from a sum over the contact's
            // messages.
            CBApplication.setUnreadCount(chatMessage.getAccount(), unread);
            CBApplication.chatsByJid.put(chatMessage.getJid(), chatMessage);
            cursor.moveToNext();
            Log.i("loadChat()", "User " + jid + " , msg " + "" + ",inread "
                    + unread);
        }

        cursor.close();
    }

    /**
     * Clears the unread flag on every row of this contact for the current account, not only the
     * newest row.
     */
    public static void markRead(String user) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        database.update("chat_history", values,
                "user_name = ? AND account = ?",
                new String[]{String.valueOf(user), String.valueOf(CBApplication.nickname)});
    }

    public static void markUnread(String user) {
        ContentValues values = new ContentValues();
        values.put("unread", 1);
        database.update("chat_history", values,
                "user_name = ? AND account = ?",
                new String[]{String.valueOf(user), String.valueOf(CBApplication.nickname)});
    }

    public static ArrayList<ChatMessage> getMessages(String jid) {
        String selectQuery = "SELECT  * FROM chat_history"
                + " WHERE user_name = ? AND account = ?";

        ArrayList<ChatMessage> chatMessages = new ArrayList<>();

        // The query has no ORDER BY, so the list keeps whatever order SQLite returns the rows in.
        Cursor cursor = database.rawQuery(selectQuery,
                new String[]{String.valueOf(jid), String.valueOf(CBApplication.nickname)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String message = cursor.getString(cursor
                    .getColumnIndex("message"));
            String fromName = cursor.getString(cursor
                    .getColumnIndex("msg_from"));
            String packetId = cursor.getString(cursor
                    .getColumnIndex("packet_id"));
            int sendStatus = cursor.getInt(cursor
                    .getColumnIndex("send_status"));
            long date = cursor.getLong(cursor
                    .getColumnIndex("msg_date"));
            long id = cursor.getLong(cursor.getColumnIndex("_id"));

            ChatMessage chatMessage = new ChatMessage(message, fromName, jid);
            chatMessage.setDate(date);
            chatMessage.setId(id);
            chatMessage.setPacketId(packetId);
            chatMessage.setStatus(sendStatus);
            chatMessages.add(chatMessage);
            cursor.moveToNext();
        }

        cursor.close();

        // keep at most 100 messages; the rows dropped from the front are deleted in the background
        if (chatMessages.size() > 100) {
            ArrayList<Long> ids = new ArrayList<>();
            // For example, with 130 rows the first 30 are removed and their ids collected, leaving
            // entries 31 to 130.
            while (chatMessages.size() > 100) {
                ids.add(chatMessages.remove(0).getId());
            }
            // After a 500 ms delay the timer thread deletes those rows, so the database matches
            // the trimmed list.
            timer.schedule(new DeleteTask(ids), 500L);
        }
        return chatMessages;
    }

    public void openDatabase() {
        // Reopens only when there is no connection or it was closed, so repeated calls reuse one
        // connection.
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    public static class DeleteTask extends TimerTask {
        ArrayList<Long> ids;

        public DeleteTask(ArrayList<Long> ids) {
            this.ids = ids;
        }

        @Override
        public void run() {
            // An empty list is skipped, since joining it would give an empty IN () clause.
            if (ids != null && ids.size() > 0) {
                // For ids [4, 7, 9], join gives "4, 7, 9", which deleteByIds places inside IN
                // (...).
                deleteByIds(TextUtils.join(", ", ids));
                Log.i("DELETing", "DELETEed rows " + ids.size());
            }
        }
    }
}
