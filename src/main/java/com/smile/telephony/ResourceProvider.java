package com.smile.telephony;

import java.util.Map;

/**
 * A device that gives ports: the phone device (its lines) and the SIP device (its ports).
 * ResourceManager creates each by its class name.
 */
public interface ResourceProvider {
	/**
	 * @param params one byte per port wanted
	 */
	public void startBoard(String name, byte[] params) throws Exception;

	public Resource[] getResources();

	/**
	 * @return the properties handed to each port's setEndpointProperties.
	 */
	public Map getProperties();

	public String getDeviceName();
}
