/*
 * Holds the messages from one response plus a cursor, so getNext hands them out in order and
 * returns null once all have been taken.
 */
package com.norbezo.jarvis.remote;

import java.io.Serializable;
import java.util.ArrayList;

public class MessageList implements Serializable 
{
	private static final long serialVersionUID = 420698548222924046L;
	public ArrayList<Message> messages;
	private int last = 0;

	public MessageList(){}
	
	public boolean hasMessages(){
		return messages != null && !messages.isEmpty();
	}

	public Message getNext() {
		// Example: with two messages, successive calls return index 0, then index 1, then null
		// from then on, with last staying at 2.
		return last == messages.size() ? null : messages.get(last++);
	}
}
