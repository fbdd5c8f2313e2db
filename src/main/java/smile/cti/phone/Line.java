/*
 * Keeps the call state of one phone line and mirrors every change onto a LinePane that displays
 * it. Events come in through lineStateChanged, which updates the state code, the dialled or
 * calling numbers and the hold, park, transfer and conference flags, then sets the pane's display
 * state. Setters such as setHold, setPark and setAuto do the same for single flags. showActionMenu
 * reads this state to pick which menu entries to offer. lineStateChanged is synchronized and calls
 * notify() on CONNECTED and DISCONNECTED, so threads waiting on the Line's monitor wake on those
 * events.
 */
package smile.cti.phone;

import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;

public class Line
{
  /**
   * State codes used both as linestate values and as pane display states; some, such as RESUMED,
   * CONNECTED2, HOLD2 and DIALING2, are only shown on the pane and are mapped back to CONNECTED or
   * another code in linestate.
   */
  public static final int
        IDLE =                   0,
        DIALING =                1,
        RINGING =                2,
        CONNECTED =              3,
        HOLD =                   4,
        CONFERENCE =             5,
        ERROR =                  6,
        MUTE =                   7,
        DISCONNECTED =           8,
        RESUMED =                9,
        CONNECTED2 =            10,
        FAXSND =                11,
        FAXRCV =                12,
        FAXEND =                13,
        ANSMACH =               14,
        DIALING2 =              15,
        HOLD2 =                 16,
        PARK =                  17,
        TERMINATED =            18,
        CONFERENCE_START =      19,
        CONFERENCE_STOP =       20,
        CONFERENCE_ADDED =      21,
        CONFERENCE_REMOVED =    22;

  /**
   * 0 means a single call, 1 and 2 mark a two-call pair and swap on every HOLD or RESUMED event,
   * and 3 marks a joined or conference line; split, transfer and conference menu entries depend on
   * 1 or 2.
   */
  private int voiceconn = 0;
  /**
   * firstParty holds the number of the ringing call or of a call dialled from idle, and
   * secondParty a number dialled while connected or held; both start as "" so dropParty can
   * compare them.
   */
  private String name, firstParty="", secondParty="";
  private String conferenceId, conferenceLine, recfile, stateDescription;
  private boolean inbound, connected, hold, auto, park, xferon, video;
  private int linestate;
  /**
   * Set only on the first CONNECTED event of a call, so hold and resume do not restart the call
   * timer.
   */
  private long startTime;
  private LinePane lineLabel;
  private String connectedNumber = "";
  private String callId;

  /**
   * Most methods call into the pane, so it must be non-null, here or through setLinePane, before
   * they run.
   */
  public Line (String name, LinePane lineLabel)
  {
    this.name = name;
    this.lineLabel = lineLabel;
  }

  public void setLinePane(LinePane lineLabel)
  {
    this.lineLabel = lineLabel;
  }

  public LinePane getLinePane()
  {
    return lineLabel;
  }

  public String toString()
  {
    return name;
  }

  public void setActive(boolean active)
  {
    lineLabel.setActive(active);
  }

  public void setAuto()
  {
    this.auto = true;
    lineLabel.setState(ANSMACH);
  }

  public void setHold(boolean hold)
  {
    this.hold = hold;
    lineLabel.setState(hold ? HOLD : RESUMED);
  }

  public void setPark()
  {
    this.park = true;
    lineLabel.setState(PARK);
  }

  public String getName()
  {
    return name;
  }

  public int getState()
  {
    return linestate;
  }

  protected void setState(int state)
  {
    linestate = state;
  }

  public boolean isInbound()
  {
    return inbound;
  }

  public boolean isAuto()
  {
    return auto;
  }

  public boolean isHold()
  {
    return hold;
  }

  public boolean isPark()
  {
    return park;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public boolean isTransferring()
  {
    return xferon;
  }

  public boolean canBeTransferred()
  {
    // True while a second number is being dialled (xferon) or while the line holds a two-call
    // pair.
    return (xferon || voiceconn == 1 || voiceconn == 2);
  }

  public boolean inConference()
  {
    return conferenceId != null || voiceconn == 3;
  }

  public String getConferenceId()
  {
    return conferenceId;
  }

  /**
   * The pane switches to CONFERENCE only for a non-empty id; the two-argument overload switches it
   * regardless.
   */
  public void setConferenceId(String id)
  {
    conferenceId = id;
    if (id != null && id.length() > 0)
      lineLabel.setState(CONFERENCE);
  }

  public void setConferenceId(String id, String details)
  {
    conferenceId = id;
    lineLabel.setState(CONFERENCE);
    lineLabel.setStateDescription(details);
  }

  public String getConferenceLine()
  {
    return conferenceLine;
  }

  public void setConferenceLine(String line)
  {
    conferenceLine = line;
  }

  public void setRecordingFile(String recfile)
  {
    this.recfile = recfile;
  }

  public String getRecordingFile()
  {
    return recfile;
  }

  public void fireAction(String action)
  {
    lineLabel.fireAction(action);
  }

  /**
   * The given line is not used; this line is marked as joined (voiceconn 3) and shown as a
   * conference.
   */
  public void setJoined(Line line)
  {
    voiceconn = 3;
    lineLabel.setState(CONFERENCE);
  }

  /**
   * phone must be non-null because equals is called on it. Dropping one party makes the other
   * party's number the description; a number matching neither leaves the description unchanged. A
   * joined line keeps voiceconn 3, and any other line falls back to 0.
   */
  public void dropParty(String phone)
  {
    if (phone.equals(firstParty)){
      firstParty = "";
      stateDescription = secondParty;
    }else if (phone.equals(secondParty)){
      secondParty = "";
      stateDescription = firstParty;
    }
    if (voiceconn != 3)
      voiceconn = 0;
    lineLabel.setStateDescription(stateDescription);
  }

  public void setCallProperties(Map properties)
  {
    // Video is assumed whenever the map holds a non-null "cti.VideoCodec" entry.
    this.video = (properties.get("cti.VideoCodec") != null);
    this.callId = (String)properties.get("cti.CallID");
    lineLabel.setCallProperties(properties);
  }

  public void setVideo(boolean video)
  {
    this.video = video;
    lineLabel.setVideo(video);
  }

  public boolean isVideo()
  {
    return video;
  }

  public String getCallId()
  {
    return callId;
  }

  public long getConnectionTime()
  {
    // Milliseconds since the first connect, or 0 when not connected; connected at 1000 and read at
    // 61000 gives 60000.
    return connected ? System.currentTimeMillis() - startTime : 0;
  }

  public String getStateDescription()
  {
    return stateDescription;
  }

  public String getConnectedNumber()
  {
    return connectedNumber;
  }

  public void setConnectedNumber(String cn, int ton)
  {
    // Anything from the first underscore on is dropped, so "123_4" becomes "123".
    int i = cn.indexOf("_");
    if (i != -1)
      cn = cn.substring(0, i);
    connectedNumber = cn;

    // A trailing "***" is stripped, so "123***" becomes "123", and a lone "#***" becomes "".
    if (cn.endsWith("***")){
      connectedNumber = connectedNumber.substring(0, connectedNumber.length()-3);
      if (connectedNumber.equals("#"))
        connectedNumber = "";
    }

    lineLabel.setStateDescription(connectedNumber);
  }

  /**
   * Clears only one flag per call, auto before hold, and leaves linestate unchanged; with neither
   * flag set nothing happens.
   */
  public void setActive()
  {
    if (auto){
      auto  = false;
      lineLabel.setState(CONNECTED);
    }else if (hold){
      hold = false;
      lineLabel.setState(CONNECTED);
    }
  }

  public void showActionMenu(Line activeLine, int x, int y, Vector groupLines, String session)
  {
    // An idle line shows no menu, and a ringing line gets the separate answer menu listing the
    // group lines.
    if (linestate == IDLE)
      return;

    if (linestate == RINGING)
      lineLabel.showAnswerActionMenu(x, y, groupLines);
    else{
      Vector items = new Vector();

      for (int i=0; i<Lines.MENU_ITEMS2.length; i++){
        boolean on = true;
        // A held or auto-answered line keeps only entries 0 and 1 (answer, disconnect).
        if (i > 1 && (hold || auto))
          continue;
        // Split, transfer and conference (entries 4 to 6) are offered only on the active line.
        if ((i > 3 && i < 7) && this!=activeLine)
          continue;

        switch (i){
          case 0: //answer
            on = (hold || auto);
            break;
          case 1: //disconnect
            on = (linestate == CONNECTED && (voiceconn==1 || voiceconn==2));
            break;
          case 2: //hold
            on = (linestate == CONNECTED);
            break;
          case 3: //resume
            on = (linestate == HOLD);
            break;
          case 4: //split
            on = (voiceconn==1 || voiceconn==2);
            break;
          case 5: //transfer
            on = canBeTransferred();
            break;
          case 6: //conference
            on = (voiceconn==1 || voiceconn==2);
            break;
          case 7: //park
            // session must be non-null, and parking also needs it to be non-empty.
            on = (session.length() > 0 && (linestate==CONNECTED || linestate==HOLD));
            break;
          case 8: //join
            on = (this!=activeLine && activeLine!=null);
            break;
          case 9: //cancel call
            on = (linestate == DIALING);
            break;
          default:
            on = false;
            break;
        }

        if (on)
          items.add(Lines.MENU_ITEMS2[i]);
      }
      lineLabel.showActionMenu(x, y, items);
    }
  }

  public synchronized void lineStateChanged(int newstate, String details)
  {
    // Old state, new state, pair mode and both parties are logged before anything changes.
    ResourceStore.toLog(name + ": state=" + linestate + " newstate=" + newstate + " - " + details
                        + " vc=" + voiceconn + " d1=" + firstParty + " d2=" + secondParty);

    if (newstate == RINGING){
      lineLabel.setState(RINGING);
      lineLabel.setStateDescription(details);
      stateDescription = details;
      firstParty = details;
      inbound = true;
      linestate = newstate;
    }else if (newstate == DIALING){
      // DIALING from an already connected or held line starts a second call, whose number is kept
      // in secondParty.
      if (linestate == CONNECTED){
        lineLabel.setState(DIALING2, details);
        secondParty = details;
        xferon = true;
      }else if (linestate == HOLD){
        lineLabel.setState(DIALING2, details);
        secondParty = details;
        xferon = true;
      }else{
        lineLabel.setState(DIALING, details);
        firstParty = details;
      }
      linestate = newstate;
      stateDescription = details;
    }else if (newstate == HOLD){
      // On a two-call pair a HOLD event swaps which call is shown, and linestate stays CONNECTED;
      // on a line already in HOLD it acts as a toggle back to CONNECTED, or CONFERENCE if in a
      // conference.
      if (voiceconn == 1){
        voiceconn = 2;
        stateDescription = secondParty;
        linestate = CONNECTED;
        lineLabel.setState(CONNECTED2, secondParty);
      }else if (voiceconn == 2){
        voiceconn = 1;
        stateDescription = firstParty;
        linestate = CONNECTED;
        lineLabel.setState(HOLD2, firstParty);
      }else if (linestate == HOLD){
        if (inConference()){
          lineLabel.setState(CONFERENCE);
          linestate = CONFERENCE;
        }else{
          lineLabel.setState(CONNECTED);
          linestate = CONNECTED;
        }
      }else{
        lineLabel.setState(HOLD);
        linestate = newstate;
      }
    }else if (newstate == RESUMED){
      // Resuming always returns linestate to CONNECTED, swaps a pair as HOLD does, and clears the
      // transfer, hold and park flags.
      linestate = CONNECTED;
      if (voiceconn == 1){
        voiceconn = 2;
        lineLabel.setState(CONNECTED, stateDescription);
      }else if (voiceconn == 2){
        voiceconn = 1;
        lineLabel.setState(CONNECTED, stateDescription);
      }else if (voiceconn == 3){
        lineLabel.setState(CONFERENCE, stateDescription);
      }else{
        lineLabel.setState(RESUMED, stateDescription);
      }
      xferon = hold = park = false;
    }else if (newstate == CONFERENCE){
      voiceconn = 3;
      lineLabel.setState(CONFERENCE, details);
      stateDescription = details;
      linestate = CONFERENCE;
      connected = true;
      xferon = false;
    }else if (newstate == CONNECTED2){
      voiceconn = 2;
      linestate = CONNECTED;
      lineLabel.setState(CONNECTED2);
    }else if (newstate == CONNECTED){
      // A conference id, or a comma-separated details string on a line already in CONFERENCE,
      // keeps the conference view; this path leaves linestate and startTime untouched.
      if (conferenceId != null || (linestate == CONFERENCE && details.indexOf(',') != -1))
        lineLabel.setState(CONFERENCE);
      else{
        // An auto-answered or held line keeps its current pane state.
        if (!auto && !hold)
          lineLabel.setState(CONNECTED);
        if (!connected)
          startTime = System.currentTimeMillis();
        linestate = newstate;
      }
      connected = true;
      // Wakes one thread waiting on this line for the connect.
      notify();
      xferon = false;
    }else if (newstate == DISCONNECTED){
      // Resets the same fields as clear, but leaves the line in DISCONNECTED and passes details to
      // the pane.
      connectedNumber = firstParty = secondParty = stateDescription = "";
      voiceconn = 0;
      lineLabel.setState(DISCONNECTED, details);
      conferenceId = conferenceLine = null;
      connected = inbound = hold = auto = park = xferon = false;
      linestate = DISCONNECTED;
      recfile = null;
      notify();
      callId = null;
    }else if (newstate == FAXSND){
      lineLabel.setState(FAXSND);
      linestate = newstate;
    }else if (newstate == FAXRCV){
      lineLabel.setState(FAXRCV);
      linestate = newstate;
    }else if (newstate == FAXEND && (linestate==FAXSND || linestate==FAXRCV)){
      lineLabel.setState(CONNECTED);
      linestate = CONNECTED;
    }else{
      // Any other code is stored and shown as given, together with its details.
      linestate = newstate;
      stateDescription = details;
      lineLabel.setState(newstate);
      lineLabel.setStateDescription(details);
    }
  }

  /**
   * Performs the same reset as a DISCONNECTED event but ends in IDLE; unlike that event it is not
   * synchronized and wakes no waiting thread.
   */
  public void clear()
  {
    connectedNumber = firstParty = secondParty = stateDescription = "";
    voiceconn = 0;
    conferenceId = conferenceLine = null;
    connected = inbound = hold = auto = park = xferon = false;
    linestate = IDLE;
    recfile = null;
    callId = null;
    lineLabel.setState(IDLE);
  }
}
