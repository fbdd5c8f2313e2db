/*
 * ServiceManager that reaches its server through a SIPMessageConnector addressed to the service
 * name and turns object and extension events into contact list changes. stateChanged is passed on
 * as state, creation and update events add or refresh contacts, deletion events remove them, and
 * any other command goes to the superclass. Contacts added here are marked approved.
 */
package smile.cti.client;

import java.util.List;
import java.util.Map;

public class UnifiedServiceManager extends ServiceManager
{
  public UnifiedServiceManager(ClientConnector client) throws Exception
  {
    super(client);
    // Every command and indication is sent as a SIP message addressed to this service name.
    setServerConnector(new SIPMessageConnector(this, "$SERVICE$"));
  }

  public void processCommand(String command, Map parameters) throws Exception
  {
    if (command.equals("stateChanged"))
    {
      super.processCommand("state", parameters);
    }
    else if (command.equals("extensionCreated"))
    {
      String kind = (String) parameters.get("kind");
      // Only these extension kinds become contacts; others are ignored.
      if ("channel".equals(kind) || "hunting".equals(kind) || "unit".equals(kind) || "selector".equals(kind))
      {
        addContactInfo(parameters);
      }
    }
    else if (command.equals("objectCreated"))
    {
      String kind = (String) parameters.get("kind");
      if ("user".equals(kind) || "phone".equals(kind))
      {
        addContactInfo(parameters);
      }
    }
    else if (command.equals("objectUpdated"))
    {
      // For users and phones the contact is looked up by userid: missing ones are added, existing
      // ones are updated, reported to the client and get their avatar reloaded.
      String kind = (String) parameters.get("kind");
      if ("user".equals(kind) || "phone".equals(kind))
      {
        ContactInfo contactInfo = findContact((String) parameters.get("userid"));
        if (contactInfo == null)
        {
          addContactInfo(parameters);
        }
        else
        {
          contactInfo.updateProperties(parameters);
          client.contactStatusChanged(contactInfo);
          loadAvatar(contactInfo);
        }
      }
      else if ("channel".equals(kind))
      {
        // Channels are keyed by oid; an existing channel is removed when a members list is given
        // without the current user, and left alone when no members list is sent.
        String extid = (String) parameters.get("oid");
        if (findContact(extid) == null)
        {
          addContactInfo(parameters);
        }
        else
        {
          List members = (List) parameters.get("members");
          if (members != null && !members.contains(getUserId()))
          {
            removeContact(extid);
          }
        }
      }
    }
    else if (command.equals("objectDeleted"))
    {
      String kind = (String) parameters.get("kind");
      if ("user".equals(kind) || "phone".equals(kind))
      {
        contactDeleted(parameters);
      }
      else if ("channel".equals(kind))
      {
        removeContact((String) parameters.get("oid"));
      }
    }
    else if (command.equals("extensionDeleted"))
    {
      removeContact((String) parameters.get("oid"));
    }
    else
    {
      super.processCommand(command, parameters);
    }
  }

  /**
   * Builds an approved contact and adds it only if no contact with that identity exists yet.
   */
  private void addContactInfo(Map parameters)
  {
    ContactInfo contactInfo = new ContactInfo(parameters);
    contactInfo.setStatus(ContactInfo.STATUS_APPROVED);
    super.addContactInfo(contactInfo, true);
  }

  /**
   * Every add through this override, including calls made inside the superclass, approves user and
   * phone contacts whose status is still -1.
   */
  protected ContactInfo addContactInfo(ContactInfo contact, boolean ifNotExist)
  {
    ContactInfo contactInfo = super.addContactInfo(contact, ifNotExist);
    if (contactInfo.getStatus() == -1 && (contactInfo.isUser() || contactInfo.isPhone()))
    {
      contactInfo.setStatus(ContactInfo.STATUS_APPROVED);
    }
    return contactInfo;
  }
}
