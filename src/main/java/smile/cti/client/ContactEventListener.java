/*
 * Callbacks about one ContactInfo: its image loaded, or its data, state or status changed.
 */
package smile.cti.client;

public interface ContactEventListener
{
  public void imageLoaded(ContactInfo contactInfo);

  public void dataChanged(ContactInfo contactInfo);

  public void stateChanged(ContactInfo contactInfo);

  public void statusChanged(ContactInfo contactInfo);
}
