/*
 * Callback that LineInfo calls with itself each time it notifies its listeners.
 */
package smile.cti.client;

public interface LineEventListener {
	public void stateChanged(LineInfo line);
}
