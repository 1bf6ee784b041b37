/**
 * Callback that receives a sender object, an event type and an event parameter.
 */
public interface EventListener
{
	public void handleEvent(Object sender,int eventType,int eventParameter);
}
