/*
 * Represents one roster entry with a selection flag, a presence level taken from the roster and a
 * status text, which list rows turn into an icon and label. updatePresence must be called with the
 * current Roster to refresh both values, and until then a new contact reports ONLINE.
 */
package com.alpha.chatbuzzer;

import org.selnedor.xmpp.Roster;
import org.selnedor.xmpp.packet.Presence;

public class Contact
{
	String user, statusText;
	final int ONLINE = 3, DND = 2, AWAY = 1, OFFLINE = 0;
	int presence = ONLINE;
	boolean selected;

	public Contact(String muser, boolean mselected)
	{
		user = muser;
		selected = mselected;
	}

	public int getPresence()
	{
		return presence;
	}

	public void setStatusText(String d)
	{
		statusText = d;
	}

	public void updatePresence(Roster roster)
	{
		Presence p = roster.getPresence(user);
		// Mode is checked before type, so away or dnd wins over plain available. A null presence,
		// or a type other than available with no matching mode, ends as OFFLINE.
		if(p != null && p.getMode() != null && p.getMode().equals(Presence.Mode.away))
			presence = AWAY;
		else if(p != null && p.getMode() != null && p.getMode().equals(Presence.Mode.dnd))
			presence = DND;
		else if(p != null && p.getType().equals(Presence.Type.available))
			presence = ONLINE;
		else
			presence = OFFLINE;

		setStatusText(p != null ? p.getStatus() : null);
	}

	public String getUser()
	{
		return user;
	}

	public String getStatusText()
	{
		// A null text, as left by a null presence, is returned as an empty string for display.
		if(statusText == null)
			return "";
		else return statusText;



	}

	public int getPresenceIcon()
	{
		if(presence == ONLINE)
			return R.drawable.presence_online;
		if(presence == DND)
			return R.drawable.presence_dnd_small;
		if(presence == AWAY)
			return R.drawable.presence_away_small;
		else return R.drawable.presence_offline;
	}
}
