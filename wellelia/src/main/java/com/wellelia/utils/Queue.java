package com.wellelia.utils;

import com.wellelia.obcs.messages.OBCSMessage;

import java.util.Vector;

/** Queue of Message Objects based in a vector **/
public class Queue 
{  
  private Vector<OBCSMessage> queueVector;
    
  /** Constructor */
  public Queue() 
  { 
    queueVector = new Vector<OBCSMessage>(); 
  }

  /** Method to add a message at the first position of the queue vector. **/
  public synchronized void addMessageAtFirst(OBCSMessage message) 
  { 
    // Inserting at index zero shifts every queued element, putting this message ahead of all
    // waiting ones.
    queueVector.insertElementAt(message, 0);
    
    // The method already holds this monitor, so notifyAll is legal here; it wakes every thread
    // waiting on the queue.
    synchronized(this)
      {
        notifyAll();
      }
  }

  /** Method to get and remove the message at the first position of the queue vector. **/
  public synchronized OBCSMessage pop()
  {
    OBCSMessage message;
    
    // Returns null on an empty queue instead of blocking.
    if(queueVector.size() > 0)
      { 
        message = queueVector.elementAt(0); 
        queueVector.removeElementAt(0);
        return message; 
      }
    
    return null;
  }
  
  /** Method to add a message at the last position of the queue vector. **/
  public synchronized void addMessageAtLast(OBCSMessage message) 
  { 
    queueVector.addElement(message);
    synchronized(this)
    {
      notifyAll();
    }
  }

  /** Method to add a message at the last position of the queue vector, without notification to other threads. **/
  public synchronized void addMessageAtLastWithoutNotification(OBCSMessage message) 
  { 
    // Threads waiting on the queue stay asleep until a later notifying add.
    queueVector.addElement(message);
  }

  /** Method to get but not to delete a message at the first position of the queue vector. **/
  public synchronized OBCSMessage getFirstMessage()
  {
    OBCSMessage message;
    
    if(queueVector.size() > 0)
      { 
        // Leaves the element queued; removeFirstMessage removes it afterwards.
        message = queueVector.elementAt(0);
        return message; 
      }
    
    return null;
  }
  
  /** Method to remove the message at the first position of the queue vector. **/
  public synchronized void removeFirstMessage()
  {
    if(queueVector.size() > 0)
      { 
        queueVector.removeElementAt(0);
      }
  }

  /** Clear the elements of the queue. **/
  public void clear()
  {
    queueVector.removeAllElements();
  }
  
  
  /** Get the number of elements in the queue. **/
  public synchronized int size()
  {
    return queueVector.size();
  }
}
