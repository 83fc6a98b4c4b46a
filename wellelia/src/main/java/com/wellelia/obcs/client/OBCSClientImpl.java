/*
 * Queues outgoing messages per destination and sends them over an OBCSConnect link from one
 * background thread. That thread resends each request until it is acknowledged, runs out of
 * retries or expires. It also sends a loop-back state request after idle periods, and reconnects
 * when that request goes unanswered. Incoming messages arrive through connectionMessage: requests
 * go to the receive queue, and anything else is matched against pending requests. The monitor of
 * destAppSentMessages serves both as a lock and as the wait/notify channel that wakes the sender
 * thread. initialize must run before start or connect, because it creates obcsConnect.
 */
package com.wellelia.obcs.client;

import com.wellelia.obcs.OBCSConnect;
import com.wellelia.obcs.OBCSConnectEventListener;
import com.wellelia.obcs.OBCSConnectMessageBuffer;
import com.wellelia.obcs.messages.OBCSMessage;
import com.wellelia.obcs.messages.OBCSRequestStateMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OBCSClientImpl implements Runnable,OBCSClientInterface,OBCSConnectEventListener, OBCSAckListner
{
	/**
	 * Created by initialize and null before it, so run, connect and isConnected depend on
	 * initialize having been called.
	 */
	private OBCSConnect obcsConnect;

	/**
	 * Keyed "appID/csID" by destination; one-shot messages sit near the head and acked requests
	 * queue behind them, and only the foremost request of each list is ever in flight.
	 */
	private Hashtable<String,LinkedList<SentMessageStatus>> destAppSentMessages;

	/**
	 * Receives incoming request messages for the application; when null, requests are dropped.
	 */
	private PriorityBlockingQueue<OBCSMessage> receiveQueue;

	private Logger logger;

	private int sourceAppID;

	private int sourceCSID;

	/**
	 * Seconds to wait for an ack after each send before resending; multiplied by 1000 wherever it
	 * is compared with clock times.
	 */
	private int ackTimeout;

	/**
	 * Resends allowed after the first send: with 2, sentCount goes 1, 2, 3 and the request fails
	 * at the timeout after the third send.
	 */
	private int resendCount;

	/**
	 * Loop condition for run; set true when run starts and cleared by stopResendThread.
	 */
	private boolean notStopped;

	private Thread resendThread;

	private final OBCSClientAssistInterface obcsAssist;

	/**
	 * Idle time in milliseconds before a loop-back is sent, and also the wait used while
	 * disconnected.
	 */
	private int connectInterval;

	/**
	 * Time of the last successful send or incoming message; starting at 0 makes the first check
	 * after connecting send a loop-back at once.
	 */
	private long lastTransactionTime;


	public OBCSClientImpl(OBCSClientAssistInterface obcsServe,PriorityBlockingQueue<OBCSMessage> queue,Logger loggerObj)
	{
		obcsAssist = obcsServe;
		receiveQueue = queue;
		logger = loggerObj;
		destAppSentMessages = new Hashtable<String,LinkedList<SentMessageStatus>>();
	}

	@Override
	public void connectionConfirm(byte returnCode , int csID) {
		log(Level.INFO,"Connection confirm message received from " + csID);
		awakeResendThread();
	}

	@Override
	public void connectionError(int errorCode) 
	{
		synchronized (this) 
		{
			switch (errorCode)
			{
			case OBCSConnect.ERR_DISCONNECTED:
				log(Level.SEVERE,"Error while disconnecting.");
				break;
			case OBCSConnect.ERR_SOCKETCONNECT:
				log(Level.SEVERE,"Socket connection cannot be made.");
				break;
			case OBCSConnect.ERR_TRANSACTIONREFUSED:
				log(Level.SEVERE,"Transaction refused received.");
				break;
			case OBCSConnect.ERR_INVALIDMSG_CONNECTIONCONFIRM:
				log(Level.SEVERE,"Invalid message for connection confirmed received.");
				break;
			case OBCSConnect.ERR_UNKNOWNCLIENT:
				log(Level.SEVERE,"Message Unknown client.");
				break;	
			case OBCSConnect.ERR_CONNECTIONALREADYESTABLISHED:
				log(Level.SEVERE,"Connection already established.");
				break;
			case OBCSConnect.ERR_SERVER_SHUTTINGDOWN:
				log(Level.SEVERE,"Server shutting down error.");
				break;
			case OBCSConnect.ERR_OTHER:
				log(Level.SEVERE,"Unknown Error.");
				break;	
			default:
				break;
			};

			awakeResendThread();
			obcsAssist.connectionError();
		}
	}

	@Override
	public void initialize(short srcAppID, short srcCSID, String host,
			int port, int ackTimeout,int resendCount, int connectInterval) 
	{
		this.sourceAppID = srcAppID;
		sourceCSID = srcCSID;
		this.ackTimeout = ackTimeout;
		this.resendCount = resendCount;
		if (connectInterval <= 0)
		{
			this.connectInterval = 60 * 1000;
			log(Level.WARNING,"Invalid value for connectInterval, will use default value of 60 seconds.");
		}
		else
		{
			this.connectInterval = connectInterval * 1000;
		}
		obcsConnect = new OBCSConnect(logger, this);

		obcsConnect.host = host;
		obcsConnect.port = port;
		obcsConnect.sourceAppId = srcAppID;
		obcsConnect.sourceCS = srcCSID;
	}

	@Override
	public void run() {	

		this.notStopped = true;
		while (notStopped)
		{
			try
			{
				obcsConnect.getConnected();
				updateSentMessageStatus();
				checkNSendLoopBack();
				waitInSendThread();
			}
			catch (Exception e) 
			{
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				log(Level.SEVERE,"Exception "+exceptionAsString);
			}
		}
	}

	@Override
	public void sendMessage(OBCSMessage message, short destAppId,
			short destCS, OBCSAckListner ackListner, int expiryTime) 
	{
		synchronized (this) {
			message.assignTransactionHeader(this.sourceAppID, this.sourceCSID, destAppId, destCS);
			SentMessageStatus sentMessage = new SentMessageStatus(message,ackListner,expiryTime);
			synchronized (destAppSentMessages) 
			{
				// The key is the two ids joined as decimal text with a slash, so app 12 with CS 3
				// gives "12/3" and app 1 with CS 23 gives "1/23".
				LinkedList<SentMessageStatus> list = destAppSentMessages.get(destAppId+"/"+destCS);
				if (list == null)
				{
					list = new LinkedList<SentMessageStatus>();
					destAppSentMessages.put(destAppId+"/"+destCS, list);
				}

				// Requests awaiting an ack queue at the tail in order. Everything else goes near the
				// head so it is sent on the next pass, ahead of pending requests but behind the
				// messages that are sent once and were queued before it.
				if (ackListner != null && obcsAssist.isRequestMessage(message.getMessageID()))
				{
					list.addLast(sentMessage);
				}
				else
				{
					int index = 0;
					// A loop-back with a listener counts as pending here even when
					// isRequestMessage rejects its ID, so one-shot messages are placed ahead of
					// it.
					while (index < list.size() && (list.get(index).getAckListener() == null
							|| !obcsAssist.isRequestMessage(list.get(index).getReqMessage().getMessageID())
							&& list.get(index).getReqMessage().getMessageID() != OBCSRequestStateMessage.ID))
					{
						index++;
					}
					list.add(index, sentMessage);
				}

				awakeResendThread();
			}
		}
	}

	/**
	 * Failures are only logged: the caller still drops a one-shot message and still counts a
	 * request as sent. lastTransactionTime moves only on success.
	 */
	private void sendMessage(OBCSMessage message)
	{
		try
		{
			obcsConnect.sendMessage(message);
			this.lastTransactionTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{			
			log(Level.WARNING,message.getName() + " sending failed! " + e.getMessage());
		}
	}

	/**
	 * Does nothing while disconnected, so queued messages wait. Each destination list is walked
	 * from its head, and the walk stops at the first request still awaiting an ack.
	 */
	private void updateSentMessageStatus()
	{
		if (!obcsConnect.isOBCSConnected())
		{
			return;
		}
		
		boolean reconnectOscs = false;
		synchronized (this) 
		{
			Set<String> keys = destAppSentMessages.keySet();
			LinkedList<SentMessageStatus> sentList = null;
			long currentTime = System.currentTimeMillis();
			SentMessageStatus sentMessage = null;
			OBCSMessage obcsMsg = null;
			OBCSAckListner ackListner = null;

			for (String key : keys) 
			{
				sentList = destAppSentMessages.get(key);
				Iterator<SentMessageStatus> iter = sentList.iterator();
				
				while (iter.hasNext())
				{
					sentMessage = iter.next();
					obcsMsg = sentMessage.getReqMessage();
					ackListner = sentMessage.getAckListener();
				
					// An entry with no listener, or one that is neither a request nor a loop-back,
					// is sent once and dropped.
					if (sentMessage.getAckListener() == null 
							|| !obcsAssist.isRequestMessage(obcsMsg.getMessageID()) && obcsMsg.getMessageID() != OBCSRequestStateMessage.ID )
					{
						sendMessage(obcsMsg);
						iter.remove();
						continue;
					}

					// The first send of a request ends this list's walk, so entries behind it wait
					// until it is acked or dropped.
					if (sentMessage.getSentCount() == 0)
					{
						sendMessage(obcsMsg);
						sentMessage.updateSentStatus();
						break;
					}
					// Expiry counts from enqueue, not from the last send, and is checked first.
					// With 60, the entry is dropped 60000 ms after sendMessage no matter how many
					// resends are left.
					if (currentTime - sentMessage.getReceivedTime()  > (sentMessage.getExpiryTime() * 1000)) 
					{
						log(Level.WARNING,obcsMsg.getName() + " message expired due to ack timeout.");
						ackListner.reqTimedOut(obcsMsg);
						iter.remove();
						continue;
					}
					else if(currentTime - sentMessage.getSentTime() > (ackTimeout * 1000))
					{
						// An unanswered loop-back request triggers a reconnect instead of a resend
						if (obcsMsg.getMessageID() == OBCSRequestStateMessage.ID)
						{
							log(Level.WARNING,"setting reconnectOscs to true ");
							reconnectOscs = true;
							iter.remove();
							break;
						}

						// After the first send sentCount is 1, so resendCount 0 gives no resend
						// and the request fails at its first timeout.
						if (sentMessage.getSentCount() <=  resendCount)
						{
							sendMessage(obcsMsg);
							sentMessage.updateSentStatus();
							break;
						}
						else
						{
							log(Level.WARNING,"Ack Timed out for Message: "
									+ obcsMsg.getName());
							// No break here, so the next entry in the list is handled in the same
							// pass and, if it is a fresh request, is sent at once.
							ackListner.reqTimedOut(obcsMsg);
							iter.remove();
						}
					}
					else
					{
						// The head request is still inside its ack window, so nothing behind it
						// may be sent yet.
						break;
					}
				}
				
				// Checked after each list while this object's lock is held, so sendMessage and
				// connectionMessage callers block during the reconnect. On failure the flag stays
				// set, and the reconnect is tried again after the next list.
				if(reconnectOscs)
				{
					try
					{
						log(Level.WARNING,"OBCS Going to disconnect ");
						obcsConnect.disConnect();
						log(Level.WARNING,"OBCS Going to connect ");
						obcsConnect.connect();
						log(Level.WARNING,"OBCS connected ");
						reconnectOscs = false;
					}
					catch (Exception e) 
					{
						log(Level.WARNING,"OBCS Reconnected! " + e.getMessage());			
					}	
				}
			}
		}
	}

	/**
	 * Milliseconds until connectInterval has passed since the last traffic; negative once overdue.
	 * With 60000 and traffic 10000 ms ago, it returns 50000.
	 */
	private long getTimeToNextLoopBack()
	{
		return lastTransactionTime + connectInterval - System.currentTimeMillis();
	}

	/**
	 * Addresses the loop-back to this client itself, with this object as listener and a 60-second
	 * expiry; the next pass sends it.
	 */
	private void checkNSendLoopBack()
	{
		if (obcsConnect.isOBCSConnected() && getTimeToNextLoopBack() < 0)
		{
			OBCSMessage loopBackMsg = new OBCSRequestStateMessage();
			loopBackMsg.assignTransactionHeader(this.sourceAppID, this.sourceCSID, this.sourceAppID, this.sourceCSID);
			sendMessage(loopBackMsg,(short)this.sourceAppID, (short)this.sourceCSID, this, 60);
		}
	}

	/**
	 * Sleeps until the earliest head-of-list ack deadline or the loop-back time, whichever comes
	 * first. While disconnected it sleeps connectInterval instead. A head entry that was never
	 * sent has sentTime 0, so its deadline is negative and the wait is skipped for an immediate
	 * pass. With ackTimeout 5 and a head sent 2000 ms ago, it waits 3000 ms unless woken by
	 * awakeResendThread.
	 */
	private void waitInSendThread() 
	{
		// Stands only when no list has a head; it is then narrowed by the loop-back time, or
		// replaced by connectInterval when disconnected.
		long timeToNextExpiry = 9999999999L;

		synchronized (destAppSentMessages) 
		{
			if (destAppSentMessages.size() > 0)
			{
				Set<String> keys = destAppSentMessages.keySet();

				long time = System.currentTimeMillis();

				for (String key : keys) 
				{
					LinkedList<SentMessageStatus> list = destAppSentMessages.get(key);
					if (list.size() > 0)
					{
						timeToNextExpiry = Math.min(timeToNextExpiry, (list.getFirst().getSentTime() + ackTimeout * 1000) -  time );
					}
				}
			}

			if (obcsConnect.isOBCSConnected())
			{
				timeToNextExpiry = Math.min(timeToNextExpiry,getTimeToNextLoopBack());
			}
			else
			{
				timeToNextExpiry = connectInterval;
			}
			
			if ( timeToNextExpiry > 0 && this.notStopped)
			{
				try
				{
					log(Level.ALL,"Waiting for " + timeToNextExpiry + " milliseconds");
					destAppSentMessages.wait(timeToNextExpiry);
				}
				catch (InterruptedException e) 
				{
				}
			}
		}	
	}

	@Override
	public void connectionMessage(short srcAppID, short srcCSID, short type,
			OBCSConnectMessageBuffer buff) 
	{
		this.lastTransactionTime = System.currentTimeMillis();
		synchronized (this) {
			try
			{
				OBCSMessage message;
				if (type == OBCSRequestStateMessage.ID)
				{
					message = new OBCSRequestStateMessage();
				}
				else
				{
					message = obcsAssist.createOBCSMessage(type);
				}

				if (message == null)
				{
					throw (new Exception("OBCSAssist Could not create the message type identified. ID = " + type));
				}

				if(readMessage(buff, message))
				{
					message.assignTransactionHeader(srcAppID, srcCSID, this.sourceAppID, this.sourceCSID);
					log(Level.INFO,"Received a " + message.getMessageText());
					processNewMessage(message);

				}
				else
				{
					log(Level.INFO,"Received an invalid " + message.getName() + " from Source APP ID: " + srcAppID + " and CS ID: " + srcCSID);
				}
			}
			catch (Exception e) 
			{
				log(Level.WARNING,e.getMessage());
			}
		}
	}

	/**
	 * Any exception from decoding yields false, after logging.
	 */
	private boolean readMessage(OBCSConnectMessageBuffer buff,OBCSMessage message)
	{
		boolean ret = false;

		try 
		{
			message.processNewMessage(buff);
			ret	= true;
		} 
		catch (Exception e) 
		{
			log(Level.WARNING,"readOBCSMessage: " + e.getMessage());
			ret = false;
		}

		return ret;
	}

	/**
	 * IDs that are not requests are treated as acks for pending entries; requests are handed to
	 * the application through the receive queue.
	 */
	private void processNewMessage(OBCSMessage message)
	{
		if (!obcsAssist.isRequestMessage(message.getMessageID()))
		{
			updateSentMessageStatus(message);
			awakeResendThread();
		}
		else
		{
			if (receiveQueue != null)
			{
				receiveQueue.put(message);
			}
		}
	}

	/**
	 * Looks up the list keyed by the ack's source, then falls back to app 0 with the same CS, so
	 * an ack from 7/3 with no "7/3" list is matched against "0/3".
	 */
	private void updateSentMessageStatus(OBCSMessage ackMessage)
	{
		synchronized (destAppSentMessages)
		{
			LinkedList<SentMessageStatus> sentList = destAppSentMessages.get(ackMessage.getSourceAppID()+"/"+ackMessage.getSourceCSID());
			if (sentList != null)
			{
				updateSentList(sentList, ackMessage);
			}
			else
			{
				sentList = destAppSentMessages.get("0/" + ackMessage.getSourceCSID());
				if (sentList != null)
				{
					updateSentList(sentList, ackMessage);
				}
			}
		}	
	}

	/**
	 * Removes only the first matching entry in list order and calls its listener. A loop-back ID
	 * matches the first entry of the list whatever that entry is. Returns whether an entry was
	 * removed.
	 */
	private boolean updateSentList(LinkedList<SentMessageStatus>  sentList, OBCSMessage ackMessage)
	{
		for (int i = 0; i < sentList.size() ; i++ ) 
		{
			SentMessageStatus msg = sentList.get(i);
			if (obcsAssist.isReqestNAcknowledement(msg.getReqMessage(), ackMessage) || ackMessage.getMessageID() == OBCSRequestStateMessage.ID)
			{
				OBCSAckListner ackListner = msg.getAckListener();
				if (ackListner != null)
				{
					ackListner.ackReceived(msg.getReqMessage(), ackMessage);
				}
				sentList.remove(i--);
				return true;
			}
		}		
		return false;
	}

	@Override
	public boolean connect() 
	{
		if (!obcsConnect.isOBCSConnected())
		{
			try
			{
				return obcsConnect.connect();
			}
			catch (Exception e) 
			{
				log(Level.WARNING,"OBCS connection failed! "+e.getMessage());		
				return false;
			}	
		}
		return false;
	}

	@Override
	public boolean disConnect() 
	{
		stopResendThread();

		if (obcsConnect.isOBCSConnected())
		{
			try
			{
				obcsConnect.disConnect();
			}
			catch (Exception e) 
			{
				log(Level.WARNING,"OBCS Dis-connecting failed! " + e.getMessage());			
			}	
		}
		return obcsConnect.isOBCSConnected();
	}

	/**
	 * Clearing the flag and then waking the wait lets the thread leave its sleep and exit; a pass
	 * already running finishes first.
	 */
	private void stopResendThread()
	{
		notStopped = false;
		awakeResendThread();

		try
		{
			if (resendThread != null && resendThread.isAlive())
			{
				resendThread.join();
			}
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();   
		} 

	}

	/**
	 * notifyAll must run while holding the map's monitor, the same one waitInSendThread waits on.
	 */
	private void awakeResendThread()
	{
		synchronized (destAppSentMessages)
		{
			destAppSentMessages.notifyAll();
		}
	}

	/**
	 * Prefixes each line with the source app ID; without a logger the line is printed to standard
	 * output.
	 */
	public void log(Level level,String message)
	{
		if (this.logger != null)
		{
			logger.log(level,"OBCSClientFrmk[" + this.sourceAppID + "]: " + message);
		}
		else
		{
			System.out.println(level.toString() + " OBCSClientFrmk: " + message);
		}
	}

	@Override
	public boolean isConnected() 
	{
		return obcsConnect.isOBCSConnected();
	}

	/**
	 * Left empty because this object listens only for its own loop-back requests, whose removal
	 * and reconnect the send loop handles.
	 */
	@Override
	public void ackReceived(OBCSMessage obcsReq, OBCSMessage obcsAck) 
	{
	}

	@Override
	public void reqTimedOut(OBCSMessage obcsReq) 
	{
	}

	/**
	 * Creates a new thread on every call; initialize must already have run.
	 */
	public void start()
	{
		resendThread = new Thread(this,"OBCSClientFrmk-" + this.sourceAppID);
		resendThread.start();
	}
}
