/*
 * Gives each new connection a manager through a static creation hook. After a close on error that
 * is not a conflict error, and while reconnection is allowed, one daemon thread counts down a
 * delay one second at a time and tells the connection's listeners each remaining second. It then
 * calls connect, and repeats while reconnecting is still wanted. A clean close ends it.
 */
package org.selnedor.xmpp;

import java.util.Random;

import org.selnedor.xmpp.packet.XMPPError;

/**
 * Reconnects a connection that was closed on error, waiting longer after repeated attempts.
 */ 
 public class ReconnectionManager implements ConnectionListener {
	
	private Connection connection;
	private Thread reconnectThread;
	/**
	 * Between 5 and 15 seconds, since nextInt(11) yields 0 to 10; chosen once per manager.
	 */
	private int baseDelay = 5 + new Random().nextInt(11);
	/**
	 * Set by a clean close and cleared by a close on error; while it is set, shouldReconnect stops
	 * every loop and notification.
	 */
	boolean connectionClosed = false;
	
	private ReconnectionManager(Connection connection) {
		this.connection = connection;
	}

	

	private boolean shouldReconnect() {
		return (!connectionClosed && !connection.isConnected() && connection.isReconnectionAllowed() );
	}

	@Override
	public void connectionClosed() {
		connectionClosed = true;
	}

	@Override
	public void reconnectingIn(int seconds) {
		
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		connectionClosed = false;
		if( e instanceof XMPPException )
		{
			XMPPError xmppError = ((XMPPException) e).getXMPPError();
			if( ( xmppError!=null)&&	"conflict".equals(xmppError.getCondition()))
			{
	        	return;
			}

		}
		if (shouldReconnect()) {
			
				
				scheduleReconnect();
			 
		}
	}

	@Override
	public void reconnectionSuccessful() {
	}
	
	 protected void notifyReconnectTick(int time)
	    {
	        if (shouldReconnect())
	        {
	            for (ConnectionListener listener : connection.connectionListeners)
	            {
	                listener.reconnectingIn(time);
	            }
	        }
	    }

	@Override
	public void reconnectionFailed(Exception e) {
	}

	protected synchronized void scheduleReconnect() {
		
		if (shouldReconnect()) {
            // A thread that is still counting or connecting makes a second call return, so only
            // one retry loop runs.
            if ((reconnectThread != null) && reconnectThread.isAlive())
            {
                return;
            }
            reconnectThread = new Thread()
            {
            	private int attempts;
            	// Attempts 1 to 7 wait the base delay, 8 to 13 six times it, and 14 onward thirty
            	// times it; with a base of 10 that is 10 s, then 60 s, then 300 s. The count lives
            	// in the thread, so a new thread starts again at one.
            	private int nextDelay(){
            		attempts++;
            		if( attempts > 13 )
            			return baseDelay*6*5;
            		
            		else  if( attempts > 7 )
            			return baseDelay*6;
            	   return baseDelay;
            	}

                @Override
				public void run()
                {
                    int delay;
                     while (shouldReconnect())
                     {
                    	delay = nextDelay(); 
                       
                         while (shouldReconnect() && delay > 0)
                        {
                            try
                            {
                            	Thread.sleep(1000);
                               
                                delay--;
                                // Ticks are reported after the decrement, so listeners see delay
                                // minus one down to zero.
                                notifyReconnectTick(delay);
                            }
                            catch (InterruptedException e)
                            {
                            	// An interrupt does not end the loop; this second is not counted
                            	// and the countdown goes on.
                            	e.printStackTrace();
                                notifyReconnectFailed(e);
                            }
                        }
                        try {
                        	 // Rechecked because a clean close or a successful connect may have
                        	 // happened during the countdown.
                        	 if (shouldReconnect())
                        	 	  connection.connect();
				
                        }
                        catch (XMPPException e)
                        {
                            // A failed connect falls back to the outer loop, which takes the next,
                            // possibly longer, delay.
                            notifyReconnectFailed(e);  
                        } 
                    }
                }
            };
            reconnectThread.setName("Smack Reconnection Manager");
            reconnectThread.setDaemon(true);
            reconnectThread.start();
           
        }
	}

	protected void notifyReconnectFailed(Exception e)
    {
    	if (shouldReconnect())
        {
	        for (ConnectionListener listener : connection.connectionListeners)
	        {
	            listener.reconnectionFailed(e);
	        }
	         
        }
    }


	
	static {
		Connection.addConnectionCreationListener(new ConnectionCreationListener() {
			@Override
			public void connectionCreated(Connection connection) {
				connection.addConnectionListener(new ReconnectionManager(connection));
			}
		});
	}
}
