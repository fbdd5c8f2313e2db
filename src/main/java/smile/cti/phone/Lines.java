/*
 * Keeps the phone lines of one PhoneDevice and tracks which one is active, turning user actions
 * (dial, answer, hold, swap, transfer, join, park, record, fax) into calls on the device and state
 * updates on the Line objects. setProperties loads settings from a map. setIncomingCall uses those
 * settings and the count of non-idle lines to choose an answer mode; for delayed modes it starts
 * an Answer thread, which acts only if the line is still ringing when the delay ends. Nearly every
 * method reads or changes the shared activeLine field, but only processEnter, setIncomingCall and
 * Answer.run are synchronized. setCallInfo can start a configured program or open a URL, with call
 * data put into a parameter template.
 */
package smile.cti.phone;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.ResourceStore;

public class Lines
{
	/**
	 * Keys that setProperties reads from its map; EXT_LINES_ACTION, INCOMING_LINES and the four
	 * delay or time keys expect Integer values, with delays and times given in seconds.
	 */
	public static final String	ANSM_AUTORUN = "Answering machine autorun";
	public static final String	ANSM_MAX_TIME = "Max recording time";
	public static final String	ANSM_PROMPT = "Answering machine prompt";
	public static final String	ANSM_SCREENING = "Live call screening";
	public static final String	ANSM_START_DELAY = "Answering machine start";
	public static final String	AUTO_ANSWER = "Auto answer";
	public static final String	AUTO_ANSWER_DELAY = "Auto answer delay";
	public static final String	EXT_LINES_ACTION = "Extended action";
	public static final String	FORWARD_NUMBER = "Forward number";
	public static final String	HOLD_DELAY = "Hold delay";
	public static final String	HOLD_GREETING = "Hold greeting";
	public static final String	INCOMING_LINES = "Incoming lines";
	public static final String	PLAY_GREETING = "Play greeting";
	public static final String	PLAY_GREETING_FILE = "Play greeting file";
	public static final String	PLAY_RING = "Play Ringtone";
	public static final String	RING_TONE = "Ring tone";
	public static final String	RUN_APPLICATION = "Run application";
	public static final String	RUN_APPLICATION_FILE = "Run application file";
	public static final String	RUN_APPLICATION_PRMS = "Run application parameters";
	public static final String	SET_ON_HOLD = "Set on hold";

	/**
	 * The EXT_LINES_ACTION property picks one of these as extansMode, and setIncomingCall and
	 * Answer switch on them.
	 */
	public static final int		ANSWER_INTERACTIVE = 0;	// what to do with incoming calls
	public static final int		ANSWER_AUTO = 1;
	public static final int		ANSWER_HOLD = 2;
	public static final int		ANSWER_BUSY = 3;
	public static final int		ANSWER_FWD = 4;
	public static final int		ANSWER_MACHINE = 5;

	/**
	 * Menu label sets start at language index 0 and setLang replaces them; menuCommand matches
	 * command strings against the current set, so commands must use the current language's labels.
	 */
	public static String[]	MENU_ITEMS0 = LinePane.MENU_ITEMS_0 [0];
	public static String[]	MENU_ITEMS1 = LinePane.MENU_ITEMS_1 [0];
	public static String[]	MENU_ITEMS2 = LinePane.MENU_ITEMS_2 [0];
	public static String[]	MENU_ITEMS3 = LinePane.MENU_ITEMS_3 [0];

	/**
	 * Leaves the labels unchanged when lang matches no entry in LANGS; lang must not be null.
	 */
	public static void setLang(String lang)
	{
		for (int i = 0; i < LinePane.LANGS.length; i++)
			if (lang.equals(LinePane.LANGS[i]))
			{
				MENU_ITEMS0 = LinePane.MENU_ITEMS_0 [i];
				MENU_ITEMS1 = LinePane.MENU_ITEMS_1 [i];
				MENU_ITEMS2 = LinePane.MENU_ITEMS_2 [i];
				MENU_ITEMS3 = LinePane.MENU_ITEMS_3 [i];
			}
	}

	/**
	 * Holds Line objects in the order they were added; getLine() hands out the first idle one and
	 * processEnter falls back to the first element.
	 */
	private Vector			lines = new Vector ();
	private PhoneDevice		device;

	/**
	 * Null when no line is active, which most methods check before use.
	 */
	private Line			activeLine;

	private String			apprms = "";
	private boolean			autohold, autooffhook, execapp = false, ansmauto, ansmscreening, playgreeting;
	/**
	 * In milliseconds; setProperties overwrites this from a value in seconds.
	 */
	private int				ansmdelay = 10000;			// 10s
	private int				ansmmaxtime = 60000;		// 60s
	/**
	 * setProperties falls back to lines.size() when INCOMING_LINES is missing, so lines should be
	 * added before properties are set.
	 */
	private int				maxinlines = 3;				// number of busy lines at which the extended action is taken

	private String			application, fwdNumber;
	/**
	 * In milliseconds; setProperties never lets either value fall below 1000.
	 */
	private int				offhookdelay = 3000, holddelay = 7000;
	private int				extansMode = ANSWER_BUSY;	// what to do with calls after max lines is reached

	//
	// Initialization
	//
	
	public Lines (PhoneDevice device)
	{
		this.device = device;
	}

	public void addLine (Line line)
	{
		lines.add(line);
	}

	//
	// Getters
	//

	public String getConferenceId ()
	{
		return activeLine.getConferenceId();
	}

	public String getStateDescription ()
	{
		return activeLine.getStateDescription();
	}

	/**
	 * Returns the live Vector itself, so changes made by a caller change this object's lines.
	 */
	public Vector	getLines ()
	{
		return lines;
	}

	public Line		getActiveLine ()
	{
		return activeLine;
	}

	public void setMaxinlines (int maxinlines) { this.maxinlines = maxinlines; }

	/**
	 * Each Boolean or Integer read is wrapped in a try block, so a missing key (null unboxing) or
	 * a value of the wrong type keeps the field's current value instead of failing.
	 */
	public void setProperties (Map properties) throws Exception
	{
		int ringmode = 1;

		try
		{
			// With no usable PLAY_RING value, ring mode stays 1.
			ringmode = ((Boolean) properties.get (PLAY_RING)).booleanValue() ? 1 : 0;
		}catch(Exception e){}
		device.setRingMode (ringmode);
		try
		{
			extansMode = ((Integer) properties.get (EXT_LINES_ACTION)).intValue();
		}catch(Exception e){}
		fwdNumber = (String) properties.get (FORWARD_NUMBER);
		String ringTone = (String) properties.get (RING_TONE);
		if (ringTone != null && ringTone.length() > 0)
			device.setRingtone (ringTone);
		try
		{
			// Unlike the other keys, a missing value here resets the limit to the number of lines
			// rather than keeping the old one.
			maxinlines = ((Integer) properties.get (INCOMING_LINES)).intValue();
		}catch(Exception e){maxinlines = lines.size();}
		try
		{
			autooffhook = ((Boolean) properties.get (AUTO_ANSWER)).booleanValue();
		}catch(Exception e){}
		try
		{
			// Seconds become milliseconds: 5 gives 5000, and 0 gives 0, which the next line raises
			// to 1000.
			offhookdelay = ((Integer) properties.get (AUTO_ANSWER_DELAY)).intValue() * 1000;
		}catch(Exception e){}
		if (offhookdelay < 1000) offhookdelay = 1000;
		try
		{
			playgreeting = ((Boolean) properties.get (PLAY_GREETING)).booleanValue();
		}catch(Exception e){}
		// The greeting file reaches the device only when PLAY_GREETING is true; otherwise the
		// device receives null.
		if (!playgreeting)
			device.setPlayGreeting (null);
		else
			device.setPlayGreeting ((String) properties.get (PLAY_GREETING_FILE));
		try
		{
			autohold = ((Boolean) properties.get (SET_ON_HOLD)).booleanValue();
		}catch(Exception e){}
		try
		{
			holddelay = ((Integer) properties.get (HOLD_DELAY)).intValue() * 1000;
		}catch(Exception e){}
		if (holddelay < 1000) holddelay = 1000;
		try
		{
			execapp = ((Boolean) properties.get (RUN_APPLICATION)).booleanValue();
		}catch(Exception e){}
		application = (String) properties.get (RUN_APPLICATION_FILE);
		// apprms is never null after this, and setCallInfo relies on that when it calls
		// apprms.length().
		if ((apprms = (String) properties.get (RUN_APPLICATION_PRMS)) == null)
			apprms = "";

		// The prompt and hold greeting are sent to the device only when present, so an absent key
		// leaves the device setting unchanged.
		String apmprompt = (String) properties.get (ANSM_PROMPT);
		if (apmprompt != null)
			device.setAnsmPrompt (apmprompt);
		try
		{
			ansmauto = ((Boolean) properties.get (ANSM_AUTORUN)).booleanValue();
		}catch(Exception e){}
		try
		{
			ansmdelay = ((Integer) properties.get (ANSM_START_DELAY)).intValue() * 1000;
		}catch(Exception e){}
		try
		{
			ansmmaxtime = ((Integer) properties.get (ANSM_MAX_TIME)).intValue() * 1000;
		}catch(Exception e){}
		try
		{
			ansmscreening = ((Boolean) properties.get (ANSM_SCREENING)).booleanValue();
		}catch(Exception e){}

		String holdgreeting = (String) properties.get (HOLD_GREETING);
		if (holdgreeting != null)
			device.setHoldGreeting (holdgreeting);
	}

	//
	// Functions
	//

	/**
	* This method initiates a new call and returns newly created Line object.
	* If a busy line already shows this number, no new call is initiated:
	* a ringing line is answered, a held line is swapped, and that line
	* is returned.
	* @param number: number to call
	* @return : new or existing Line object
	*
	*/
	public Line makeCall (String number)
	{
		return makeCall (number, true);
	}

	/**
	 * When no busy line shows the number, takes the first idle line that is not active and returns
	 * null if there is none; passing false for setactive dials without changing the active line.
	 */
	public Line makeCall (String number, boolean setactive)
	{
		Enumeration e = lines.elements();
		while (e.hasMoreElements())
		{
			Line l = (Line) e.nextElement();
			if (l.getState() != Line.IDLE && number.equals(l.getStateDescription()))
			{
				if (l.getState() == Line.RINGING)
					answerCall (l.getName());
				else if (l.getState() == Line.HOLD || l.getState() == Line.HOLD2)
					swapCall (l);
				return l;
			}
		}

		Line line = getLine();
		if (line == null) return null;

		if (setactive)
			setActiveLine (line);
		makeCall (number, line);
		return line;
	}

	/**
	 * Passes 1 to setConnectedNumber, where setIncomingCall passes 2, then marks the line as
	 * DIALING.
	 */
	public void	makeCall (String number, Line line)
	{
		device.makeCall (number, line.getName());
		line.setConnectedNumber (number, 1);
		line.setState (Line.DIALING);
	}

	public	void	initCall (String number)
	{
		processEnter (number);
	}

	/**
	 * With a line already active, the same number does nothing; otherwise a free line is made
	 * active before dialing. For example, if the active line shows "100", initCall2("200") makes a
	 * free line active, which swaps the old line if it is CONNECTED, and processEnter then dials
	 * on that IDLE line.
	 */
	public void initCall2 (String number)
	{
		ResourceStore.toLog ("initCall2 " + number + " activeLine=" + activeLine);

		if (activeLine != null && number.length() > 0)
		{
			if (number.equals (activeLine.getStateDescription()))
				return;

			Line line = getLine();
			if (line == null) return;

			setActiveLine (line);
		}

		initCall (number);
	}

	public void	transferCall2 (String number)
	{
		Line line = activeLine;
		if (line != null)
			transferCall (number, line.getName());
	}

	/**
	 * The number may also be the name of another line, in which case the two lines are joined
	 * rather than the call being sent to an outside number.
	 */
	public void	transferCall (String number, String callId)
	{
		Line line = getLine (callId);
		ResourceStore.toLog ("transferCall " + number + " line=" + line + " activeLine=" + activeLine);
		Line target = getLine (number);
		if (target != null)
		{
			// Makes sure one of the two lines is active, because join(Line, Line) treats its first
			// argument as the active line.
			if (activeLine != line && activeLine != target) setActiveLine (line);
			// The name is read before joining, because the conference branch of join calls
			// setActiveLine and changes activeLine.
			String id = activeLine.getName();
			boolean res = activeLine == line ? join (line, target) : join (target, line);
			if (res)
			{
				try
				{
					// Waits a second on the caller's thread before dropping the line.
					Thread.sleep (1000);
				}catch (Exception e) {}
				dropCall (id);
			}
		}
		else if (line == activeLine)
			transferCall (number);
		else if (activeLine == null)
		{
			setActiveLine (line);
			transferCall (number);
		}
		else
		{
			device.transferCall (callId, number);
			line.lineStateChanged (Line.DIALING, number);
		}
	}

	/**
	 * Only a connected active line is passed on; processEnter then swaps it and sends the
	 * transfer.
	 */
	public void	transferCall (String number)
	{
		if (activeLine != null && activeLine.isConnected())
			processEnter (number);
	}

	public void	transfer ()
	{
		if (activeLine != null && activeLine.canBeTransferred())
			dropCall (activeLine.getName());
	}

	/**
	 * Starts the answering machine with screening off, unlike the Answer timer, which uses the
	 * ansmscreening setting.
	 */
	public void	answerMachine (String name)
	{
		Line line = getLine (name);
		device.answerMachine (line.getName(), false, ansmmaxtime);
		line.setAuto();
		if (activeLine == line)
			activeLine = null;
	}

	/**
	 * Compares command against the current language's labels from setLang.
	 */
	public void	menuCommand (String name, String command)
	{
		ResourceStore.toLog ("menuCommand name=" + name + " command=" + command);

		if (command.equals (MENU_ITEMS1 [0]))	// Answer
		{
			answerCall (name);
		}
		else if (command.equals (MENU_ITEMS1 [1]))	// Disconnect
		{
			dropCall (name);
		}
		else if (command.equals (MENU_ITEMS1 [2]))	// Set on hold
		{
			holdCall (name);
		}
		else if (command.startsWith (MENU_ITEMS1 [3]))	// Forward call
		{
			// Forward uses startsWith, so any text after the label becomes the target; with no
			// text, forwardCall falls back to fwdNumber.
			forwardCall (name, command.substring (MENU_ITEMS1[3].length()));
		}
		else if (command.equals (MENU_ITEMS1 [4]))	// Answering machine
		{
			answerMachine (name);
		}
		else if (command.equals (MENU_ITEMS2 [0]))	// Set active
		{
			setActiveLine (name);
		}
		else if (command.equals (MENU_ITEMS2 [1]))	// Drop call
		{
			dropCall (name);
		}
		else if (command.equals (MENU_ITEMS2 [2]) ||
				command.equals (MENU_ITEMS2 [3]) ||
				command.equals (MENU_ITEMS2 [4]))
		{
			device.swapCall (name);
		}
		else if (command.equals (MENU_ITEMS2 [5]))		// Transfer
		{
			transfer();
		}
		else if (command.equals (MENU_ITEMS2 [6]))		// Make Conference
		{
			device.makeConference();
		}
		else if (command.equals (MENU_ITEMS2 [7]))		// Park Call
		{
			// Parks with an empty number, so parkCall targets "PARK*", or "!PARK*" when the line
			// is not on hold.
			parkCall (name, "");
		}
		else if (command.equals (MENU_ITEMS2 [8]))		// Join Call
		{
			join (name);
		}
		else if (command.equals (MENU_ITEMS2 [9]))		// Swap Call
		{
			swapCall (name);
		}
	}

	/**
	* Drops the active call, or swaps it back while it is being transferred.
	*/
	public void	dropCall ()
	{
		if (activeLine != null)
		{
			if (activeLine.isTransferring())
				swapCall (activeLine.getName());
			else
				dropCall (activeLine.getName());
		}
	}

	public void	dropCall (String name)
	{
		device.dropCall (name);
	}

	/**
	 * Skips a line already in HOLD, so calling this twice does not swap the line back.
	 */
	public void	holdCall ()
	{
		ResourceStore.toLog ("holdCall activeLine=" + activeLine + " state=" + (activeLine != null ? activeLine.getState() : -1));

		if (activeLine != null && activeLine.getState() != Line.HOLD)
		{
			device.swapCall (activeLine.getName());
			activeLine.setHold (true);
		}
	}

	public void	resumeCall ()
	{
		ResourceStore.toLog ("resumeCall activeLine=" + activeLine + " state=" + (activeLine != null ? activeLine.getState() : -1));

		if (activeLine != null && activeLine.getState() == Line.HOLD)
		{
			device.swapCall (activeLine.getName());
			activeLine.setHold (false);
		}
	}

	/**
	* Answers a ringing line on hold, otherwise toggles hold on the line.
	*/
	public void	holdCall (String name)
	{
		Line line = getLine (name);
		ResourceStore.toLog ("holdCall line=" + line + " state=" + line.getState());

		if (line.getState() == Line.RINGING)
		{
			device.answerOnHold (name);
			line.setHold (true);
		}
		else
		{
			device.swapCall (name);
			// Flips the hold flag from its current value, so two calls in a row put the line on
			// hold and take it off again.
			line.setHold (!line.isHold());
		}
	}

	public void	resumeCall (String name)
	{
		Line line = getLine (name);

		if (line.getState() == Line.HOLD)
		{
			device.holdCall (name);
			line.setHold (false);
		}
	}

	/**
	 * For example, number "5" on a held line gives "PARK*5", and on a line in any other state
	 * gives "!PARK*5".
	 */
	public void	parkCall (String name, String number)
	{
		Line line = getLine (name);
		line.setPark();

		String callto = "PARK*" + number;
		if (line.getState() != Line.HOLD)
			callto = '!' + callto;
		device.transferCall (name, callto);
	}

	public void	splitCall ()
	{
		Line line = activeLine;
		if (line != null)
			device.swapCall (line.getName());
	}

	public void	swapCall ()
	{
		Line line = activeLine;
		if (line != null)
			swapCall (line);
	}

	public void swapCall (String name)
	{
		swapCall (getLine (name));
	}

	/**
	 * A line that reports it is not connected has its call dropped; for a connected line, only
	 * DIALING or HOLD states are swapped and other states do nothing.
	 */
	public void swapCall (Line line)
	{
		if (!line.isConnected())
		{
			device.dropCall (line.getName());
			return;
		}

		int state = line.getState();
		if (state == Line.DIALING || state == Line.HOLD)
			device.swapCall (line.getName());
	}

	/**
	 * to must not be null; an empty to falls back to fwdNumber, and if that is also empty or null
	 * nothing is sent.
	 */
	public void forwardCall (String name, String to)
	{
		if (to.length() == 0)
			to = fwdNumber;
		if (to != null && to.length() > 0)
			device.forwardCall (name, to);
	}

	/**
	 * Linear search by line name that returns null when nothing matches; transferCall uses this to
	 * test whether a number names a line.
	 */
	public Line getLine (String name)
	{
		Enumeration e = lines.elements();
		while (e.hasMoreElements())
		{
			Line l = (Line) e.nextElement();
			if (l.getName().equals (name))
				return l;
		}
		return null;
	}

	public void	setActiveLine (String name)
	{
		Line line = getLine (name);
		if (line != null)
			setActiveLine (line);
	}

	/**
	 * Acts as a toggle: choosing another line, or the active line while it rings, makes it active,
	 * while choosing the active line in any other state clears the active line on both sides.
	 */
	public void	switchLine (String name)
	{
		Line line = getLine (name);
		if (line != activeLine || activeLine.getState() == Line.RINGING)
			setActiveLine (line);
		else if (activeLine != null)
		{
			activeLine.setActive (false);
			device.setActiveLine (null);
			activeLine = null;
		}
	}

	/**
	* Clears line state and properties and can set active line
	* to the other
	* @param  l	line to be cleared
	* @param  resume	set this flag true to set active line
	* 			to one of existing active lines
	*/
	public void	clearLine (Line l, boolean resume)
	{
		ResourceStore.toLog ("clearLine " + l + " autoresume=" + resume + " activeLine=" + activeLine);

		if (l == activeLine)
		{
			activeLine = null;
			if (resume)
			{
				// The loop does not break, so the last line in list order that is neither
				// disconnected nor idle becomes active.
				Enumeration e = lines.elements();
				while (e.hasMoreElements())
				{
					Line line = (Line) e.nextElement();
					if (line != l && line.getState() != Line.DISCONNECTED && line.getState() != Line.IDLE)
						activeLine = line;
				}
			}
			device.setActiveLine (activeLine != null ? activeLine.getName() : null);
		}
		device.clearLine (l.getName());
	}
	
	/**
	 * Clears the active line first, then clears each line locally and on the device.
	 */
	public void	clearLines()
	{
		activeLine = null;
		device.setActiveLine (null);

		Enumeration e = lines.elements();
		while (e.hasMoreElements())
		{
			Line l = (Line) e.nextElement();
			l.clear();
			device.clearLine (l.getName());
		}
	}

	/**
	 * A null name picks the first connected line other than the active one; naming the active line
	 * returns true without joining anything.
	 */
	public boolean	join (String name)
	{
		if (activeLine == null)
			return false;

		Line line = null;

		if (name == null)
		{
			Enumeration e = getLines().elements();
			while (e.hasMoreElements())
			{
				Line l = (Line) e.nextElement();
				if (l.isConnected() && l != activeLine)
				{
					line = l;
					break;
				}
			}
		}
		else
		{
			line = getLine (name);
			if (activeLine == line)
				return true;
		}

		if (line == null)
			return false;

		return join (activeLine, line);
	}

	/**
	 * Makes sure the active line is the first argument to join(Line, Line); if neither line is
	 * active, line1 is made active first.
	 */
	public boolean	join (String name1, String name2)
	{
		if (activeLine == null)
			return false;
		Line line1 = getLine (name1);
		Line line2 = getLine (name2);
		if (line1 == null || line2 == null)
			return false;
		if (activeLine == line1) return join (line1, line2);
		if (activeLine == line2) return join (line2, line1);
		setActiveLine (line1);
		return join (line1, line2);
	}

	/**
	 * Returns false, dropping nothing, when device.join fails.
	 */
	public boolean join (Line line1, Line line2)
	{
		ResourceStore.toLog ("join line1=" + line1 + " state=" + line1.getState() + " line2=" + line2 + " state=" + line2.getState() + " conf=" + line2.inConference());

		// conference
		if (line2.inConference())
		{
			// line1 is joined into line2's conference: line2 becomes active, and after a 500 ms
			// pause line2 records line1 as joined and line1 is dropped.
			setActiveLine (line2);

			try { Thread.sleep (500); } catch (InterruptedException e) {}

			if (!device.join (line2.getName(), line1.getName()))
				return false;
			line2.setJoined (line1);
			dropCall (line1.getName());
		}
		// joined
		else if (line1.getState() == Line.DIALING)
		{
			if (!device.join (line2.getName(), line1.getName()))
				return false;
			dropCall (line2.getName());
		}
		// join
		else
		{
			if (!device.join (line1.getName(), line2.getName()))
				return false;
			line1.setJoined (line2);
			dropCall (line2.getName());
		}
		return true;
	}

	/**
	 * line must not be null, because it is logged and used before any check.
	 */
	public	void setActiveLine (Line line)
	{
		ResourceStore.toLog ("setActiveLine=" + line + " state=" + line.getState() + " old=" + activeLine);

		if (activeLine != line && activeLine != null)
		{
			// A CONNECTED line that loses focus is swapped on the device before its active flag is
			// cleared.
			if (activeLine.getState() == Line.CONNECTED)
			{
				device.swapCall (activeLine.getName());
			}
			activeLine.setActive (false);
		}

		device.setActiveLine (line.getName());

		activeLine = line;
		activeLine.setActive (true);
		activeLine.setActive();
		// A newly active line that is on hold is swapped back after the device has been told which
		// line is active.
		if (line.getState() == Line.HOLD)
		{
			device.swapCall (line.getName());
		}
	}

	/**
	 * Counts every line that is not IDLE, including ringing and disconnected ones; setIncomingCall
	 * compares this count with maxinlines.
	 */
	public int getActiveLinesCount ()
	{
		Enumeration e = lines.elements();
		int count = 0;
		while (e.hasMoreElements())
			if (((Line) e.nextElement()).getState() != Line.IDLE)
				count++;
		return count;
	}

	public boolean isConnected ()
	{
		return activeLine != null && activeLine.getState() == Line.CONNECTED;
	}

	/**
	 * Makes a "records" folder under path if needed and names the file after the current time in
	 * milliseconds, such as "<millis>.wav"; getCanonicalPath may throw IOException, which is
	 * passed to the caller.
	 */
	public boolean startRecording (String path) throws Exception
	{
		ResourceStore.toLog ("startRecording path=" + path + " activeLine=" + activeLine);

		if (activeLine == null) return false;
		File dir = new File (path + "/records");
		if (!dir.exists()) dir.mkdirs();
		String fn = new File (dir, System.currentTimeMillis() + ".wav").getCanonicalPath();
		device.startRecording (activeLine.getName(), fn);
		activeLine.setRecordingFile (fn);
		return true;
	}

	public void	startFax ()
	{
		if (activeLine != null && activeLine.isConnected())
			device.startFax (activeLine.getName());
	}

	public void stopFax ()
	{
		if (activeLine != null && activeLine.isConnected())
			device.stopFax (activeLine.getName());
	}

	/**
	 * Digits are sent only in the CONNECTED state, not in CONNECTED2 or CONFERENCE.
	 */
	public void keyPressed (char ch)
	{
		if (activeLine != null && activeLine.getState() == Line.CONNECTED)
			device.sendChar (ch);
	}

	/**
	* Finds free line or returns null. Is used to make outgoing and incoming calls.
	*/
	public Line	getLine ()
	{
		// Skips the active line even when it is idle, so a line that processEnter made active but
		// has not dialed yet is not handed to an incoming call.
		Enumeration e = lines.elements();
		while (e.hasMoreElements())
		{
			Line line = (Line) e.nextElement();
			if (line != activeLine && line.getState() == Line.IDLE)
				return line;
		}
		return null;
	}

	public Line findLine (String number)
	{
		Enumeration e = lines.elements();
		while (e.hasMoreElements())
		{
			Line line = (Line) e.nextElement();
			if (number.equals (line.getConnectedNumber()))
				return line;
		}
		return null;
	}

	/**
	 * The number is only logged; only the properties are stored on the line.
	 */
	public void	setOutgoingCall (String id, String number, Hashtable props)
	{
		Line line = getLine (id);
		line.setCallProperties (props);
		ResourceStore.toLog ("setOutgoingCall activeLine=" + activeLine + " lineName=" + id + " connectedNumber=" + number + " props=" + props);
	}

	public synchronized Line setIncomingCall (String id, String from, Hashtable props)
	{
		// A caller already listed in the active line's conference id returns the active line with
		// no further handling; for example, confid "100#200" and from "200".
		if (activeLine != null)
		{
			String confid = activeLine.getConferenceId();
			ResourceStore.toLog ("setIncomingCall activeLine=" + activeLine + " callingNumber=" + from + " confid=" + confid + " props=" + props);
			if (confid != null)
			{
				String parties[] = confid.split ("#");
				for (int i = 0; i < parties.length; i++)
					if (parties[i].equals (from))
						return activeLine;
			}
		}

		Line line = null;
		Enumeration e = lines.elements();
		while (e.hasMoreElements())
		{
			line = (Line) e.nextElement();
			// A line that is dialing the same number that is now calling in is reused; otherwise a
			// free line is taken, and null is returned if there is none.
			if (line.getState() == Line.DIALING && from.equals (line.getConnectedNumber())) break;
			line = null;
		}
		if (line == null)
			line = getLine();
		if (line == null) return null;

		line.setConnectedNumber (from, 2);
		line.setCallProperties (props);

		// Checks run in order: auto answer applies only when no line is busy, then the limit
		// applies, then auto hold. For example, with maxinlines 3 and a count of 3, extansMode is
		// used, and with the default ANSWER_BUSY this returns null.
		int mode = ANSWER_INTERACTIVE, busyLines = getActiveLinesCount();
		if (busyLines == 0 && autooffhook)
			mode = ANSWER_AUTO;
		else if (busyLines >= maxinlines)
			mode = extansMode;
		else if (autohold)
			mode = ANSWER_HOLD;

		ResourceStore.toLog ("setIncomingCall activeLine=" + activeLine + " lines=" + busyLines + " maxinlines=" + maxinlines + " ansMode=" + mode);

		switch (mode)
		{
			case ANSWER_INTERACTIVE:
				// Only the first call becomes active at once; with ansmauto set, the answering
				// machine takes the call if it still rings after ansmdelay.
				if (busyLines == 0)
					setActiveLine (line);
				if (ansmauto)
					setAnswerTimer (line, ansmdelay, ANSWER_MACHINE);
				line.fireAction ("arise");
			break;
			case ANSWER_AUTO:
				setAnswerTimer (line, offhookdelay, ANSWER_AUTO);
			break;
			case ANSWER_HOLD:
				setAnswerTimer (line, holddelay, ANSWER_HOLD);
			break;
			case ANSWER_BUSY:
				return null;
			case ANSWER_FWD:
				device.forwardCall (line.getName(), fwdNumber);
			break;
			case ANSWER_MACHINE:
				// Machine mode, reached through extansMode, starts after a fixed one-second delay.
				setAnswerTimer (line, 1000, ANSWER_MACHINE);
			break;
		}

		return line;
	}

	/**
	 * ci is an id followed by ";key=value" pairs; a pair with no "=" throws, and that exception is
	 * caught and printed below. Ids ending in "***" are ignored.
	 */
	public void setCallInfo (String ci, String parms, String conf)
	{
		if (execapp && application != null && application.length() > 0)
			try
			{
				String call[] = ci.split (";");
				String id = call[0];
				if (id.endsWith ("***"))
					return;
				Hashtable prop = new Hashtable();
				for (int i = 1; i < call.length; i++)
				{
					int idx = call[i].indexOf ("=");
					prop.put (call[i].substring (0, idx), call[i].substring (idx+1));
				}

				String command = null;
				String parameters = apprms;
				if (apprms.length() == 0)
				{
					parameters = application;
					command = null;
				}
				else
					command = application;
				String template = parameters;

				// Only the first of each mark is replaced: $ by the id, * by the "to" property, ~
				// by the "id" property, | by parms and ^ by conf. For example, "-c $ -n *" with id
				// "7" and to "100" gives "-c 7 -n 100".
				int idx = parameters.indexOf ("$");
				if (idx != -1)
					parameters = parameters.substring (0, idx) + id + parameters.substring (idx+1);
				idx = parameters.indexOf ("*");
				if (idx != -1)
					parameters = parameters.substring (0, idx) + (String) prop.get ("to") + parameters.substring (idx+1);
				idx = parameters.indexOf ("~");
				if (idx != -1)
					parameters = parameters.substring (0, idx) + (String) prop.get ("id") + parameters.substring (idx+1);
				idx = parameters.indexOf ("|");
				if (idx != -1)
					parameters = parameters.substring (0, idx) + parms + parameters.substring (idx+1);
				idx = parameters.indexOf ("^");
				if (idx != -1)
					parameters = parameters.substring (0, idx) + conf + parameters.substring (idx+1);

				if (command == null)
				{
					if (parameters.startsWith ("http://"))
						Desktop.getDesktop().browse (new URI (parameters));
				}
				else
				{
					// The command path does not use the string built above; it splits the raw
					// template into items and then fills the marks in each item.
					String cmditems[] = getParametersArray (command, template);
					// Skips the program name that getParametersArray puts first, so it is never
					// filled.
					int first = (command.length() > 0 && !command.endsWith (".class")) ? 1 : 0;
					fillParameters (cmditems, first, new String[]{id, (String) prop.get ("to"), (String) prop.get ("id"), parms, conf});
					// A ".class" application is loaded by the name before its last dot, and its
					// static main is called with the array.
					if (application.endsWith (".class"))
						Class.forName (application.substring (0, application.lastIndexOf ('.'))).getMethod ("main", cmditems.getClass()).invoke (null, new Object[]{cmditems});
					else
						Runtime.getRuntime().exec (cmditems);
				}

				// After a one-second pause, "arise" is fired on the first free line, if there is
				// one.
				Thread.sleep (1000);
				Line line = getLine();
				if (line != null)
					line.fireAction ("arise");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	/**
	 * The used flags are shared across all items, so each mark is replaced only once in the whole
	 * array. For example, {"$", "$x"} with id "7" becomes {"7", "$x"}; values must follow the
	 * order of marks.
	 */
	private static void fillParameters (String[] items, int from, String[] values)
	{
		String marks = "$*~|^";
		boolean used[] = new boolean[marks.length()];
		for (int i = from; i < items.length; i++)
		{
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < items[i].length(); j++)
			{
				char ch = items[i].charAt (j);
				int k = marks.indexOf (ch);
				if (k != -1 && !used[k])
				{
					used[k] = true;
					sb.append (values[k]);
				}
				else
					sb.append (ch);
			}
			items[i] = sb.toString();
		}
	}

	/**
	 * Splits on spaces but keeps a double-quoted run as one item without its quotes; a quote
	 * counts as opening only at the start or after a space. For example, -t "a b" c gives {-t, a
	 * b, c}.
	 */
	private String[] getParametersArray (String command, String parameters)
	{
		Vector v = new Vector();
		if (command.length() > 0 && !command.endsWith (".class"))
			v.add (command);

		String parms = parameters;
		int closeQuote, openQuote = parms.indexOf ('"');
		while (openQuote != -1)
		{
			if (openQuote > 0 && parms.charAt(openQuote-1) != ' ')
			{
				openQuote = parms.indexOf ('"', openQuote+1);
				continue;
			}
			StringTokenizer st = new StringTokenizer (parms.substring (0, openQuote), " ");
			while (st.hasMoreTokens())
				v.addElement (st.nextToken());
			parms = parms.substring (openQuote);
			closeQuote = parms.indexOf ('"', 1);
			// An unclosed quote stops the loop, and the rest is split on spaces with the quote
			// kept, so x "a b gives {x, "a, b}.
			if (closeQuote == -1) break;
			v.addElement (parms.substring (1, closeQuote));
			parms = parms.substring (closeQuote+1);
			openQuote = parms.indexOf ('"');
		}
		StringTokenizer st = new StringTokenizer (parms, " ");
		while (st.hasMoreTokens())
			v.addElement (st.nextToken());
		String res[] = new String[v.size()];
		v.copyInto (res);
		return res;
	}

	/**
	* Makes the named line active; a ringing line takes the device video mode.
	*/
	public	void	answerCall (String name)
	{
		setActiveLine (name);
		if (activeLine.getState() == Line.RINGING)
			activeLine.setVideo (device.getVideoMode() != -1);
	}

	/**
	 * Acts on Enter: with no active line, a ringing line is chosen first, then the first line if a
	 * number was typed; at least one line must have been added.
	 */
	public synchronized void	processEnter (String number)
	{
		// if first call (line) ringing - accept it instead of creating new call
		if (activeLine == null)
		{
			Line line = null;

			Enumeration e = lines.elements();
			while (e.hasMoreElements())
			{
				Line l = (Line) e.nextElement();
				if (l.getState() == Line.RINGING)
				{
					line = l;
					break;
				}
			}

			// first line is used when just digit entered and there are no ringing calls
			if (line == null)
			{
				if (number.length() == 0)
					return;

				line = (Line) lines.firstElement();
			}

			setActiveLine (line);
			line.setActive (true);
		}

		int state = activeLine.getState();
		ResourceStore.toLog ("processEnter activeLine=" + activeLine + " number=" + number + " linestate=" + state);

		switch (state)
		{
			case Line.FAXSND:
			case Line.FAXRCV:
			break;
			case Line.RINGING:
				// Answers through the device without giving a line name.
				device.answerCall();
				activeLine.setActive (true);
			break;
			default:
				// The string "video_call" starts a re-invite on a new thread only for CONNECTED or
				// CONFERENCE lines; the thread reads activeLine when it runs.
				if (number.equals ("video_call"))
				{
					if (state == Line.CONNECTED || state == Line.CONFERENCE)
						new Thread()
						{
							public void run() { device.reinvite (activeLine.getName()); }
						}.start();
					break;
				}

				if (number.equals (""))
					break;
				if (state == Line.IDLE)
				{
					makeCall (number, activeLine);
					break;
				}
				// A connected or conference line is swapped before the transfer is sent, a HOLD
				// line is transferred as it is, and other states do nothing.
				if (state == Line.CONNECTED2 || state == Line.CONNECTED || state == Line.CONFERENCE)
					device.swapCall (activeLine.getName());
				else if (state != Line.HOLD)
					break;
				device.transferCall (number);
				activeLine.lineStateChanged (Line.DIALING, number);
		}
	}

	public void lineActionMenu (Line line, int x, int y, String id)
	{
		Vector v = null;
		// Only an empty id gets a list of extra entries, holding fwdNumber when one is set;
		// otherwise null is passed.
		if (id.length() == 0)
		{
			v = new Vector();
			if (fwdNumber != null && fwdNumber.length() > 0)
				v.add (fwdNumber);
		}
		line.showActionMenu (activeLine, x, y, v, id);
	}

	public void lineActionMenu (Line line, int x, int y)
	{
		line.showActionMenu (activeLine, x, y, null, "");
	}

	/**
	 * Starts a new thread on each call, and nothing here cancels it.
	 */
	public void setAnswerTimer (Line line, int delay, int mode)
	{
		new Answer (line, delay, mode).start();
	}

	/**
	 * Waits for the delay, then acts on the line only if it is still RINGING, so a call that was
	 * answered or dropped in the meantime is left alone.
	 */
	class Answer extends Thread
	{
		Line	line;
		int		timeout;
		int		ansmode;

		public Answer (Line line, int timeout, int ansmode)
		{
			this.line = line;
			this.timeout = timeout;
			this.ansmode = ansmode;
		}

		/**
		 * Synchronized because wait needs the thread's own monitor.
		 */
		public synchronized void run()
		{
			try
			{
				wait (timeout);
			}catch(InterruptedException e){}
			if (line.getState() != Line.RINGING) return;

			switch (ansmode)
			{
				case ANSWER_AUTO:
					setActiveLine (line);
					line.setActive (true);
				break;
				case ANSWER_HOLD:
					device.answerOnHold (line.getName());
					line.setHold (true);
				break;
				case ANSWER_BUSY:
					device.dropCall (line.getName());
				break;
				case ANSWER_FWD:
					device.forwardCall (line.getName(), fwdNumber);
				break;
				// Both modes start the answering machine with the screening and maximum time
				// settings in effect when the timer ends.
				case ANSWER_INTERACTIVE:
				case ANSWER_MACHINE:
					device.answerMachine (line.getName(), ansmscreening, ansmmaxtime);
					line.setAuto();
				break;
			}
		}
	}
}
