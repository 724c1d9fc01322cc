package com.alpha.chatbuzzer;

import org.selnedor.xmpp.u;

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

	public void updatePresence(u roster)
	{
		org.b.a.c.h p = roster.e(user);
		if(p != null && p.e() != null && p.e().equals(org.b.a.c.h.a_2.away))
			presence = AWAY;
		else if(p != null && p.e() != null && p.e().equals(org.b.a.c.h.a_2.dnd))
			presence = DND;
		else if(p != null && p.b().equals(org.b.a.c.h.b.available))
			presence = ONLINE;
		else
			presence = OFFLINE;

		setStatusText(p.c());
	}

	public String getUser()
	{
		return user;
	}

	public String getStatusText()
	{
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
