/*
 * Adapts ServiceManager for one client setup. It turns on local conference mode and sends server
 * traffic through a SIP message connector. It turns sign-in errors into status codes or a sign-up
 * attempt, and maps session type -3 to 0.
 */
package smile.cti.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class IvieServiceManager extends ServiceManager {
    private Map globalProperties;

    public IvieServiceManager(ClientConnector client) throws Exception {
    	super(client);
    	this.localConfmode = true;

		globalProperties = new HashMap();
		
		this.setServerConnector(new SIPMessageConnector(this, "$SERVICE$"));
    }

	public int signIn(String url, boolean async, boolean reconnect) throws Exception {
		try {
	        return super.signIn(url, async, reconnect);
		} catch (Exception ex) {
			toLog("signIn: " + ex.getMessage());
			// An Unauthorized failure returns 1 and Forbidden returns 0; any other failure is
			// rethrown.
			if ("Unauthorized".equals(ex.getMessage())) {
				return 1;				
			}
			if ("Forbidden".equals(ex.getMessage())) {
				return 0;				
			}
			throw ex;
		}
	}

    public boolean signIn(String url, String username, char[] password, String agentid, boolean async) throws Exception {
		try {
	        boolean result = super.signIn(url, username, password, agentid, async);

	        if (!result) {
	        	return false;
	        }

	        // After a successful sign-in, the server issues a password for this terminal, which is
	        // stored under termpass.
	        Map command = new HashMap();
            command.put("termid", client.getTerminalId()); 
            command.put("devinfo", client.getTerminalInfo()); 

    		String termPass = (String) server.sendCommand("getTerminalPassword", command);
	        
    		super.setProperty("termpass", termPass.toCharArray(), true);

            this.toLog("registered termid=" + client.getTerminalId());

            return true;
		} catch (Exception ex) {
			// Unknown credentials trigger a sign-up with the same login and password, after which
			// the server's message is thrown, so this sign-in still fails.
			if ("Unauthorized".equals(ex.getMessage())) {
	            Map command = new HashMap();
	            command.put("login", username); 
	            command.put("passw", String.valueOf(password)); 

	            Map response = signUp(url, command);

	            int status = (Integer) response.get("code");

	            throw new Exception(String.valueOf(response.get("message")));
			}
			throw ex;
		}
	}

	protected SessionInfo createSession(Collection<ContactInfo> participants, String name, int type) throws Exception {
		return super.createSession(participants, name, type == -3 ? 0 : type);
	}
	
}
