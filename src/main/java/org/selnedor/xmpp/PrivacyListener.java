/*
 * Receives a named privacy list's new items, or notice that it emptied.
 */
package org.selnedor.xmpp;

import java.util.List;

import org.selnedor.xmpp.packet.PrivacyItem;

public interface PrivacyListener
{
	public void onListUpdated(String listName, List<PrivacyItem> items);
	public void onListEmpty(String listName);
}
