/*
 * Callback for a conference's state changes and per-party status updates.
 */
package smile.cti.client;

public interface ConferenceEventListener
{
  public void stateChanged(int state);
  public void partyStatusChanged(String party, String status);
}
