/*
 * Gives each new connection one privacy push handler through a static creation hook, and keeps it
 * in a weak map keyed by connection until a clean close. The handler takes IQ sets carrying a
 * jabber:iq:privacy query. It hands each named list in the push to the listeners, either as an
 * update or as an empty notice. It then answers with an empty result IQ that reuses the push's
 * packet ID.
 */
package org.selnedor.xmpp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.selnedor.xmpp.filter.AndFilter;
import org.selnedor.xmpp.filter.IQTypeFilter;
import org.selnedor.xmpp.filter.PacketExtensionFilter;
import org.selnedor.xmpp.filter.PacketFilter;
import org.selnedor.xmpp.packet.IQ;
import org.selnedor.xmpp.packet.Packet;
import org.selnedor.xmpp.packet.Privacy;
import org.selnedor.xmpp.packet.PrivacyItem;

public class PrivacyManager 
{
	private final List<PrivacyListener> listeners = new ArrayList<PrivacyListener>();
	/**
	 * Weak keys let an otherwise unreferenced connection drop out, and the synchronized wrapper
	 * serialises the put at creation and the remove at close.
	 */
	private static Map<Connection, PrivacyManager> instances = Collections.synchronizedMap(new WeakHashMap<Connection, PrivacyManager>());
    private Connection connection;    
	PacketFilter packetFilter;
	
	static
	{
		Connection.addConnectionCreationListener(new ConnectionCreationListener() {
			@Override
			public void connectionCreated(Connection connection) 
			{
				new PrivacyManager(connection);
			}
		});		
	}
	
	private PrivacyManager(Connection conn)
	{
        // Matches only IQ stanzas of type set with a query element in the jabber:iq:privacy
        // namespace, so get and result stanzas never reach the handler.
        packetFilter = new AndFilter( new IQTypeFilter(IQ.Type.SET), new PacketExtensionFilter("query","jabber:iq:privacy"));

		this.connection = conn;        
        
        registerListeners();
	}

	private void registerListeners()
    {
        instances.put(connection, this);
        // Remove the reference to the instance.
        connection.addConnectionListener(new ConnectionListener(){

            @Override
            public void connectionClosed()
            {
                 // Only a clean close removes the entry; a close on error leaves it in the map.
                 instances.remove(connection);
            }

            @Override
            public void reconnectingIn(int delay)
            {
            }

            @Override
            public void reconnectionSuccessful()
            {
            }

            @Override
            public void connectionClosedOnError(Exception e) {
				
			}

			@Override
			public void reconnectionFailed(Exception e) {
				
			}
        });
        
		connection.addPacketListener(new PacketListener() 
		{
	        @Override
	        public void processPacket(Packet packet) 
	        {
	        	// Error stanzas are dropped with no listener call and no reply.
	        	if( packet == null||
	        		packet.getError()!=null)
	        		return;
	        		
	            // this is for the listener so the incoming stanza is also a set
				
	            Privacy iq = (Privacy) packet;
	
	            synchronized (listeners) 
	            {
	            	for(PrivacyListener listener: listeners )
					{	            	
	            		for(Map.Entry<String, List<PrivacyItem>> entry:iq.getItemLists().entrySet())
	    				{
	            			String listName = entry.getKey();
	            			List<PrivacyItem> list = entry.getValue();
	            			// Example: a push with list a empty and list b holding two items gives
	            			// each listener onListEmpty(a) and onListUpdated(b, those two items).
	            			if(list.isEmpty())
	            				listener.onListEmpty(listName);
	            			else
	            				listener.onListUpdated(listName, list);
	    				}	            			
	        		}
	            }
	            
	            // acknowledge the privacy list push with an empty result
	            
	            IQ iqreply= new IQ(){

					@Override
					public String getChildElementXML() {
						return "";
					}};
	            iqreply.setType(IQ.Type.RESULT);
	            
	            iqreply.setFrom(packet.getFrom());
	            // The result reuses the push's packet ID so the server can match it to its set.
	            iqreply.setPacketID(packet.getPacketID());
	            
	            connection.sendPacket(iqreply);
	            
	        }
	 
		}, packetFilter);
    }
}
