/*
 * Creates and versions the local SQLite database that stores chat history in one table.
 * SQLiteOpenHelper calls onCreate the first time the file is opened and onUpgrade when
 * DATABASE_VERSION is higher than the stored version. The upgrade drops the table and rebuilds it
 * through onCreate, so every stored row is lost.
 */
package com.alpha.chatbuzzer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDatabaseHelper extends SQLiteOpenHelper {

	// Database Name
	private static final String DATABASE_NAME = "chat_history.db";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open, which wipes the
	 * existing history.
	 */
	private static final int DATABASE_VERSION = 1;

	public ChatDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Table Names
		final String CHAT_TABLE = "chat_history";

		// Chat Table - column nmaes
		final String CHAT_TABLE_ID = "_id";
		final String CHAT_TABLE_USER_NAME = "user_name";
		final String CHAT_TABLE_MESSAGE = "message";
		final String CHAT_TABLE_UNREAD = "unread";
		final String CHAT_TABLE_SEND_STATUS = "send_status";
		final String CHAT_TABLE_MESSAGE_FROM = "msg_from";
		final String CHAT_TABLE_ACCOUNT = "account";
		final String CHAT_TABLE_PACKET_ID = "packet_id";
		final String CHAT_TABLE_MESSAGE_DATE = "msg_date";
		// Chat table create statement
		String CREATE_CHAT_TABLE = "create table " + CHAT_TABLE + "("
				+ CHAT_TABLE_ID + " integer PRIMARY KEY autoincrement, "
				+ CHAT_TABLE_USER_NAME + " text not null, "
				+ CHAT_TABLE_MESSAGE + " text  not null,"
				+ CHAT_TABLE_UNREAD + " integer, "
				+ CHAT_TABLE_SEND_STATUS + " integer, "
				+ CHAT_TABLE_MESSAGE_FROM + " text  not null,"
				+ CHAT_TABLE_ACCOUNT + " text  not null,"
				+ CHAT_TABLE_PACKET_ID + " text  not null,"
				+ CHAT_TABLE_MESSAGE_DATE + " DATETIME);";

		// An insert that leaves out user_name, message, msg_from, account or packet_id fails
		// because those columns are not null, while unread, send_status and msg_date may be left
		// empty.
		db.execSQL(CREATE_CHAT_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop older tables
		db.execSQL("DROP TABLE IF EXISTS " + "chat_history");
		// create new tables
		onCreate(db);
	}
}
