/*
 * Holds one chat message in memory: text, sender name, account, send status, timestamp, packet id,
 * database id and read and unread flags, with helpers that turn these into display values. The
 * no-argument constructor marks an empty placeholder, while the three-argument one stamps the
 * current time as the date. getRawText joins sender and text with a colon, which
 * ChatMessageAdapter splits apart again.
 */
package com.alpha.chatbuzzer;

public class ChatMessage {


	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	int status;
	long date;
	String packetId;
	String message;
	String userName;
	String account;
	/**
	 * -1 means no database id has been assigned through setId.
	 */
	long id = -1;
	boolean empty = false;
	int unread = 0;
	boolean read = false;

	public void setDate(long d)
	{
		date = d;
	}

	public void setPacketId(String d)
	{
		packetId = d;
	}

	public void setRead(boolean d)
	{
		read = d;
	}
	// status 0 = waiting, 1 = error, anything else = sent
	public int getStatusIcon()
	{
		if (getStatus() == 0)
			return R.drawable.msg_waiting;
		else if (getStatus() == 1)
			return R.drawable.msg_error;
		else
			return R.drawable.chatting_status_green_tick;
	}

	public void setUnread(int d)
	{
		unread = d;
	}
	public void setId(long d)
	{
		id = d;
	}
	public boolean isRead()
	{
		return read;
	}
	public int getUnread()
	{
		return unread;
	}

	public ChatMessage(){ empty = true;}
	public ChatMessage(String omessage,String ouserName,String oaccount){
		message = omessage;
		userName = ouserName;
		account = oaccount;
		date = System.currentTimeMillis();
		empty = false;
	}

	public String getRawText()
	{
		// Example: sender bob and text hi give bob:hi, and a null sender gives null:hi.
		return getUserName() + ":" + getMessage();
	}

	public String getMessage() {
		return message;
	}

	public String getUserName() {
		return userName;
	}

	public String getAccount() {
		return account;
	}

	public long getDate() {
		return date;
	}

	public long getId()
	{
		return id;
	}
	public String getTimeAgo()
	{
		long now = System.currentTimeMillis();
		long post = getDate();
		// The age is bucketed in whole seconds with truncation. For example, 59 s gives 59 sec
		// ago, 3,700 s gives 1 hours ago, 100,000 s falls between one and two days and gives
		// Yesterday, and 31 days gives 1 months ago, counting a month as 30 days. A future date
		// makes diff negative and lands in the first branch.
		long diff = now - post;

		String times = "";

		if (diff / 1000 < 60) {

			times += String.valueOf(diff / 1000) + " sec ago";

		} else if (diff / 1000 >= 60 && diff / 1000 < 60 * 60) {

			times += String.valueOf((int) (diff / 1000) / 60) + " min ago";

		} else if (diff / 1000 >= 60 * 60 && diff / 1000 < 60 * 60 * 24) {

			times += String.valueOf((int) (diff / 1000) / (60 * 60))
					+ " hours ago";

		} else if (diff / 1000 >= 60 * 60 * 24
				&& diff / 1000 < 60 * 60 * 24 * 2) {

			times += " Yesterday";

		} else if (diff / 1000 >= 60 * 60 * 24 * 2
				&& diff / 1000 < 60 * 60 * 24 * 30) {

			times += String.valueOf((int) ((diff / 1000) / (60 * 60 * 24)))
					+ " days ago";

		} else if (diff / 1000 >= 60 * 60 * 24 * 30) {

			times += String
					.valueOf((int) ((diff / 1000) / (60 * 60 * 24 * 30)))
					+ " months ago";

		}

		return times;

	}
	public String getJid() {
		// Example: account alice gives alice@ plus conferenceDomain plus the fixed resource
		// /Smack.
		return getAccount() + "@" + CBApplication.conferenceDomain + "/Smack";
	}

}
