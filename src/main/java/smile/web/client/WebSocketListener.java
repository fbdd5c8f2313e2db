package smile.web.client;

import java.util.Map;

/**
 * Receives what a ClientWebSocket's server sends on its own.
 */
public interface WebSocketListener {

	/** A command (a message with no id) from the server. */
	void processCommand(String command, Map parameters);

	/** The connection was lost or closed by the server. */
	void connectionLost();
}
