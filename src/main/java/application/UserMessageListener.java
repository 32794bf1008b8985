/*
 * Declares a single callback through which a UserMessage is handed over.
 */
package application;

import tardis.app.data.UserMessage;

public interface UserMessageListener {

	public void deliverUserMessage( UserMessage m );
	
}
