package utils.listeners;

import javafx.event.ActionEvent;

/**
 * Used to communicate information by means of an event
 * 
 */
public class QActionEvent extends ActionEvent
{
	private static final long serialVersionUID = 1L;
	private Object sender;
	private String eventMessage;
	private Object eventObject;
	
	/**
	 * Constructs a default event
	 */
	public QActionEvent() 
	{
		// Only the no-argument constructor sets the message to empty; the others store whatever is
		// passed, including null, and eventObject stays null unless the three-argument constructor
		// or the setter assigns it.
		this.sender=null;
		this.eventMessage="";
	}
	
	/**
	 * Constructs an event with the message string passed in
	 * @param eventMessage
	 */
	public QActionEvent(String eventMessage) 
	{
		this.sender=null;
		this.eventMessage=eventMessage;
	}

	/**
	 * Constructs an event with the sender object and message string passed in
	 * @param sender
	 * @param eventMessage
	 */
	public QActionEvent(Object sender, String eventMessage) 
	{
		// The sender is held as a plain reference and is not checked, so listeners must cope with
		// a null sender.
		this.sender=sender;
		this.eventMessage=eventMessage;
	}
	
	/**
	 * Constructs an event with the sender object, event data object and message string passed in
	 * @param sender
	 * @param eventObject
	 * @param eventMessage
	 */
	public QActionEvent(Object sender, Object eventObject, String eventMessage) 
	{
		this.sender=sender;
		this.eventObject=eventObject;
		this.eventMessage=eventMessage;
	}
	
	/**
	 * Get the sender object reference
	 * @return
	 */
	public Object getSender() {
		return sender;
	}

	/**
	 * Set the sender object reference
	 * @param sender
	 */
	public void setSender(Object sender) {
		this.sender = sender;
	}
	
	/**
	 * Get the supporting event data object
	 * @return
	 */
	public Object getEventObject() 
	{
		return eventObject;
	}

	/**
	 * Set the event data object reference
	 * @param eventObject
	 */
	public void setEventObject(Object eventObject) 
	{
		this.eventObject = eventObject;
	}
	
	/**
	 * Get the supporting event message string
	 * @return
	 */
	public String getEventMessage() {
		return eventMessage;
	}

	/**
	 * set the supporting event message string
	 * @param eventMessage
	 */
	public void setEventMessage(String eventMessage) {
		this.eventMessage = eventMessage;
	}
	
}
