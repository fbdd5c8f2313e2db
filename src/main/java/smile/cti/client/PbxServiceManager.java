package smile.cti.client;

/**
 * ServiceManager of the PBX mode: commands go through a WebSocketConnector, and pickup,
 * barge-in and monitoring of another extension's call are calls to a prefixed number, such as
 * "PICKUP*101", which the PBX acts on.
 */
public class PbxServiceManager extends ServiceManager {

	public PbxServiceManager(ClientConnector client) throws Exception {
		super(client);
		setServerConnector(new WebSocketConnector(this));
	}

	public void callPickup(ContactInfo contact) {
		makeCall("PICKUP*" + contact.getNumber());
	}

	public void callBargein(ContactInfo contact) {
		makeCall("BARGEIN*" + contact.getNumber());
	}

	public void callMonitor(ContactInfo contact) {
		makeCall("MONITOR*" + contact.getNumber());
	}
}
