/*
 * Holds one contact as a raw properties map plus two lists of Detail entries: user details,
 * rebuilt from the "info" property, and custom details, rebuilt from "usinfo" or "contacts".
 * setProperty is the single entry point for incoming data: it copies selected keys into fields
 * such as ids, state, status and timestamps, rebuilds detail lists and tags, then stores the value
 * itself. Getters for name, number, email and description check properties first and then the
 * detail lists, often in an order decided by whether state is STATE_UNDEFINED. State, status,
 * image and bulk updates notify registered ContactEventListeners. Transient fields are recreated
 * in readObject after deserialization.
 */
package smile.cti.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.CountryCodes;
import smile.util.Utils;

/**
 * Class represents persistent object - contact
 */
public class ContactInfo implements Comparable, Serializable, Cloneable {
	static final long serialVersionUID = 2385198523581235015L;
	
	/**
	 * Presence and call states. setState compares against STATE_DIALING, so the call states must
	 * keep the highest values: anything below 6, including STATE_UNDEFINED, clears conference
	 * data.
	 */
	public final static int STATE_OFFLINE = 0;
	public final static int STATE_ONLINE = 1;
	public final static int STATE_AWAY = 2;
	public final static int STATE_BUSY = 3;
	public final static int STATE_INVISIBLE = 4;
	public final static int STATE_FOLLOWME = 5;
	public final static int STATE_DIALING = 6;
	public final static int STATE_RINGING = 7;
	public final static int STATE_CONNECTED = 8;
	public final static int STATE_UNDEFINED = -1;
	
    /**
     * STATUS_NOTAUTH and STATUS_CONTACT share the value 0. canReceiveMessages rejects any status
     * below STATUS_DISABLED. The 126 to 129 values are compared against userStatus rather than
     * status by isAdmin, isChatbot and isSystem.
     */
    public final static int STATUS_NOTAUTH = 0;
    public final static int STATUS_REQUESTED = 1;
    public final static int STATUS_WAITING = 2;
    public final static int STATUS_DISABLED = 3;
    public final static int STATUS_APPROVED = 4;
    public final static int STATUS_WHITELIST = 5;
    public final static int STATUS_CONTACT = 0;
    public final static int STATUS_CHANNEL = 10;
    public final static int STATUS_FAVORITE = 16;
    public final static int STATUS_USER_ADMIN = 126;
    public final static int STATUS_APPLICATION = 127;
    public final static int STATUS_APPLICATION_ADMIN = 128;
    public final static int STATUS_SYSTEM_ADMIN = 129;

	/**
	 * Detail labels and property keys. DISPLAYNAME and LOGIN are lower case and USERID contains a
	 * space, unlike the rest. getDetail looks properties up by the lower-cased label, so these
	 * spellings decide which property a label reads.
	 */
	public final static String ABOUT = "About";
	public final static String ADDRESS = "Address";
	public final static String BALANCE = "Balance";
	public final static String BIRTHDAY = "Birthday";
	public final static String BRANCH = "Branch";
	public final static String BUSINESSADDRESS = "BusinessAddress";
	public final static String BUSINESSEMAIL = "BusinessEmail";
	public final static String BUSINESSPHONE = "BusinessPhone";
	public final static String BUSINESSMOBILE = "BusinessMobile";
	public final static String BUSINESSFAX = "BusinessFax";
	public final static String BUSINESSWEB = "BusinessWeb";
	public final static String CITY = "City";
	public final static String COMPANY = "Company";
	public final static String COUNTRY = "Country";
	public final static String DEPARTMENT = "Department";
	public final static String DISPLAYNAME = "displayname";
	public final static String EMAIL = "Email";
	public final static String FAX = "Fax";
	public final static String FIRSTNAME = "FirstName";
	public final static String FULLNAME = "FullName";
	public final static String GENDER = "Gender";
	public final static String GROUP = "Group";
	public final static String JOBTITLE = "JobTitle";
	public final static String LANGUAGE = "Language";
	public final static String LASTNAME = "LastName";
	public final static String LOGIN = "login";
	public final static String MOBILE = "Mobile";
	public final static String NICKNAME = "NickName";
	public final static String ORGANIZATION = "Organization";
	public final static String PHONE = "Phone";
	public final static String POSITION = "Position";
	public final static String POSTALCODE = "PostalCode";
	public final static String PREFIX = "Prefix";
	public final static String PRIVATEADDRESS = "PrivateAddress";
	public final static String PRIVATEEMAIL = "PrivateEmail";
	public final static String PRIVATEMOBILE = "PrivateMobile";
	public final static String PRIVATEPHONE = "PrivatePhone";
	public final static String PRIVATEFAX = "PrivateFax";
	public final static String PRIVATEWEB = "PrivateWeb";
	public final static String SIP = "SIP";
	public final static String SOCIAL = "SocialNetwork";
	public final static String STATE = "State";
	public final static String STREET = "Street";
	public final static String SUFFIX = "Suffix";
	public final static String TAGS = "Tags";
	public final static String USERID = "User ID";
	public final static String WEB = "Web";
	
	/**
	 * The position in this array is a Detail's priority for sorting: MOBILE gets 0, "Email" gets
	 * 6, and any label not listed gets Integer.MAX_VALUE. getNormalizedLabel also rewrites
	 * case-insensitive matches to these exact spellings, so reordering or renaming entries changes
	 * both sorting and label matching.
	 */
	public final static String[] KEYS = {
		MOBILE, 
		BUSINESSMOBILE,
		PRIVATEMOBILE,
		BUSINESSPHONE, 
		PHONE,
		PRIVATEPHONE,
		EMAIL,
		BUSINESSEMAIL,
		PRIVATEEMAIL,
		WEB, 
		FAX,
		SIP,
		ORGANIZATION,
		JOBTITLE,
		DEPARTMENT,
		POSITION,
		BIRTHDAY,
		COUNTRY,
		LANGUAGE,
		ADDRESS,
		BUSINESSADDRESS,
		PRIVATEADDRESS,
		"Facebook",
		"Skype",
		"LinkedIn",
		"Twitter",
		"Telegram",
		"Social"
	};
	
	/**
	 * Labels that getMessengerDetails collects. User-detail labels must match exactly, while
	 * custom-detail labels are matched ignoring case.
	 */
	public final static String[] MESSENGER_KEYS = new String[] {"FacebookMessenger", "Skype", "Viber", "Telegram"};
	/**
	 * Maps each KEYS entry to its index. It is filled once by the static block below and read by
	 * the Detail constructor to set priority.
	 */
	private static HashMap keys = new HashMap();
	static {
		for (int i = 0; i < KEYS.length; i++)
			keys.put(KEYS[i], Integer.valueOf(i));
	}

	/**
	 * STATE_UNDEFINED marks a contact without live presence. Many getters use it to decide whether
	 * custom details or user details are searched first. isCustom needs this value together with
	 * status -1.
	 */
	private int state = STATE_UNDEFINED;
    private int status = -1;
    private int userStatus;
	/**
	 * State and status timestamps. They are filled only from the "stime" and "sttime" properties,
	 * or through setStateTime.
	 */
	private long stime;
	private long sttime;
	/**
	 * localid is the client-side id, set from "extid" or createContact; id is the global id from
	 * "id", "oid" or "contactid". getId prefers id, and isValid needs at least one of them.
	 */
	private String localid;
	private String id;
	private String userid;
	/**
	 * Extension number, taken from the "ext" property. getNumber and hasPhoneNumber check it
	 * before any detail.
	 */
	private String number;
	private File imageFile;
	private String note;
	/**
	 * Settings arrive under the "settings" property but are kept here instead of in properties.
	 * setProperty removes that key from the map.
	 */
	private Map settings;
	private Map properties;
	private List<Detail> userDetails = new Vector<Detail>();
	private List<Detail> customDetails = new Vector<Detail>();
	/**
	 * Transient: not serialized. readObject recreates listeners and tmpvalues, while the
	 * conference fields come back as 0 and null.
	 */
	private transient int conferenceState;
	private transient String conferenceStatus;
	private transient Set<ContactEventListener> listeners = new HashSet<ContactEventListener>();
	private transient Map tmpvalues = new HashMap();
	/**
	 * -1 means no known image time. update compares this value to decide whether to take another
	 * contact's image file.
	 */
	private long imgdate = -1;
	/**
	 * Stays 0 until setHash runs; isLocal treats 0 as a local contact.
	 */
	private long hash;
	/**
	 * Passed to CountryCodes.formatToString when a phone Detail renders itself.
	 */
	private String countryCode;
	private List<Activity> activities = new Vector<Activity>();
	private List<String> tags = new Vector<String>();
	/**
	 * When true, the Detail constructor makes every detail editable except the USERID one, even
	 * user-info details.
	 */
	private boolean owner;

	/**
	 * One labelled value of a contact. The value may be a String, a Number, or a Map carrying
	 * "value", "plevel" and "nlevel". It is a non-static inner class, so it reads the enclosing
	 * contact's userid, owner and countryCode, and a Detail moved to another contact still reads
	 * the contact that created it.
	 */
	public class Detail implements Comparable, Serializable, Cloneable {
	    static final long serialVersionUID = 5938571027415039254L;

		String label;
		Object value;
		String phoneNumber;
		boolean primary;
		boolean phone;
		boolean fax;
	    boolean email;
		boolean header;
		int priority;
		boolean mobile;
		boolean uid;
		boolean editable;
		boolean negative;

		protected Detail(String label, Object value) {
			this(label, value, false);
		}
		
		/**
		 * The label is normalized first, so the later exact comparisons see the canonical
		 * spellings. userInfo is true for details coming from the server's user record. The flags,
		 * and uid, are computed before setValue runs because setValue reads phone, email and uid.
		 * uid is true only when the value equals the contact's userid at construction time.
		 */
		protected Detail(String label, Object value, boolean userInfo) {
			this.label = getNormalizedLabel(label);
			header = this.label.equalsIgnoreCase(FULLNAME) || this.label.equalsIgnoreCase(FIRSTNAME) 
					|| this.label.equalsIgnoreCase(LASTNAME)  || this.label.equalsIgnoreCase(DISPLAYNAME);
			mobile = this.label.equals(MOBILE) || this.label.equals(BUSINESSMOBILE) || this.label.equals(PRIVATEMOBILE);
			phone = mobile || this.label.equals(PHONE) || this.label.equals(BUSINESSPHONE) || this.label.equals(PRIVATEPHONE);
			fax = this.label.equals(FAX) || this.label.equals(BUSINESSFAX) || this.label.equals(PRIVATEFAX);
			email = this.label.equals(EMAIL) || this.label.equals(BUSINESSEMAIL) || this.label.equals(PRIVATEEMAIL);
			uid = value != null && value.equals(userid);
			setValue(value);
			Object level = keys.get(this.label);
			if (level != null)
				priority = ((Integer) level).intValue();
			else
				priority = Integer.MAX_VALUE;
			
			// Worked example: userInfo false, label "Tags", isUser() true and owner false gives
			// (false || false) && true, so the detail is not editable. owner overrides userInfo
			// and the Tags case, but a USERID detail is never editable.
			editable = (!userInfo && (!this.label.equals(TAGS) || !isUser()) || owner) && !this.label.equals(USERID);
		}
		
		public String getLabel()
		{
			return label;
		}
		
		public Object getValue()
		{
			// For phone details this returns the normalized number rather than the stored object,
			// so a map-valued phone yields its normalized "value" entry.
			return phone ? (Object) phoneNumber : value;
		}
		
		/**
		 * For a uid detail, a new value is written back into the contact's userid, cast to String.
		 * For phone and email values given as a Map, a "plevel" or "nlevel" above zero sets
		 * primary or negative. setValue only ever sets these flags to true and never clears them.
		 * A non-map email value leaves both flags unchanged.
		 */
		public void setValue(Object value) {
			this.value = value;
			if (uid)
				userid = (String) value;
			if (phone) {
				if (this.value instanceof Map) {
					Map map = (Map) this.value;
					phoneNumber = Utils.normalizePhoneNumber((String) map.get("value"));
					Integer plevel = (Integer) map.get("plevel");
					if (plevel != null && plevel.intValue() > 0)
						primary = true;
					Integer nlevel = (Integer) map.get("nlevel");
					if (nlevel != null && nlevel.intValue() > 0)
						negative = true;
				} else
					phoneNumber = Utils.normalizePhoneNumber(this.value.toString());
			} else if (email) {
				if (this.value instanceof Map) {
					Map map = (Map) this.value;
					Integer plevel = (Integer) map.get("plevel");
					if (plevel != null && plevel.intValue() > 0)
						primary = true;
					Integer nlevel = (Integer) map.get("nlevel");
					if (nlevel != null && nlevel.intValue() > 0)
						negative = true;
				}
			}
		}
		
		public boolean isEditable()
		{
			// Besides the stored flag, this is also false while the enclosing contact is an admin,
			// system or chatbot user.
			return editable && !isAdmin() && !isSystem() && !isChatbot();
		}
		
		public boolean isHeadInfo() {
			return header;
		}

		public boolean isMobileNumber() {
			return mobile;
		}

		public boolean isPhoneNumber() {
			return phone;
		}
		
		public boolean isFaxNumber() {
			return fax;
		}
		
		public boolean isEmail() {
			return email;
		}

		public boolean isPrimary() {
			return primary;
		}
		
		/**
		 * hasPhoneNumber(phone, true) accepts only details for which this is true.
		 */
		public boolean isChecked() {
			return primary || negative;
		}

		/**
		 * Matches the number exactly, or by suffix when the stored number is longer than 8
		 * characters. A stored "123456789" (9 characters) matches "+49123456789"; a stored
		 * "12345678" matches only itself. If the detail is not a phone, the && stops before
		 * phoneNumber, which is then null, is read.
		 */
		protected boolean hasPhoneNumber(String number) {
			return phone && (number.equals(phoneNumber) || number.endsWith(phoneNumber) && phoneNumber.length() > 8);
		}
		
		protected String getPhoneNumber() {
			return phoneNumber;
		}
		
		/**
		 * Recomputes phoneNumber from the current value, in the same way setValue does.
		 * addUserDetail and addCustomDetail call it before inserting a Detail built elsewhere.
		 */
		protected void checkUpdate() {
			if (phone)
				phoneNumber = Utils.normalizePhoneNumber(value instanceof Map ? (String) ((Map) value).get("value") : value.toString());
		}
		
		/**
		 * The checks run in this order: null becomes "", a phone is formatted with the contact's
		 * countryCode, then a String, then a Map's "value" entry. A Birthday label holding a
		 * Number is read as epoch milliseconds and rendered as a medium date in the default
		 * locale; anything else uses its own toString.
		 */
		public String toString() {
			if (value == null)
				return "";
			else if (phone)
				return CountryCodes.formatToString(phoneNumber, countryCode);
			else if (value instanceof String)
				return (String) value;
			else if (value instanceof Map)
				return String.valueOf(((Map) value).get("value"));
			else if (label.equalsIgnoreCase(BIRTHDAY))
				return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(((Number) value).longValue()));
			else
				return value.toString();				
		}
		
        /**
         * A uid detail sorts ahead of everything. Otherwise a lower KEYS priority sorts first.
         */
        public int compareTo(Object object) {
        	if (uid)
        		return -1;
        	Detail detail = (Detail) object;
        	if (detail.uid)
        		return 1;
        	return priority > detail.priority ? 1 : -1;
		}

		/**
		 * Labels are compared ignoring case; phones are then compared by normalized number, and
		 * other details by their rendered text. Detail-list contains and remove calls use this,
		 * for example in updateCustomDetails and removeCustomDetail.
		 */
		public boolean equals(Object object) {
			Detail detail = (Detail) object;
			return label.equalsIgnoreCase(detail.label) && 
				(phone && phoneNumber.equals(detail.phoneNumber) 
				|| !phone && toString().equals(detail.toString()));
		}

		/**
		 * Shallow copy: the value object, including a Map value, is shared with the original.
		 */
		public Detail clone() {
			try {
				return (Detail) super.clone();
			} catch (CloneNotSupportedException cnse) {
				return this;
			}
		}
	}
	
	/**
	 * Creates a contact that carries only a local id, with empty settings and properties.
	 */
	public static ContactInfo createContact(String localid)
	{
		ContactInfo contact = new ContactInfo();
		contact.setLocalId(localid);
		return contact;
	}
		
	protected ContactInfo() { 
		settings = new HashMap();
		properties = new HashMap();
	}

	protected ContactInfo(String userid) { 
		this.userid = userid;
		settings = new HashMap();
		properties = new HashMap();
	}


	/**
	 * An empty userid is stored as null. The id is taken from "id", then "oid", then "contactid".
	 * owner, settings and properties must be set before the loop, because setProperty writes into
	 * both maps and the Details it builds read owner. Each attribute then passes through
	 * setProperty, so a "userid" or "id" key in attr can overwrite the fields set above.
	 */
	protected ContactInfo(String userid, Map attr, boolean owner) {
		this.owner = owner;
		this.userid = userid;
		if ("".equals(userid))
			this.userid = null;
		id = (String) attr.get("id"); 
		if (id == null)
			id = (String) attr.get("oid"); 
		if (id == null)
			id = (String) attr.get("contactid"); 
		settings = new HashMap();
		properties = new HashMap();
		Set keys = attr.keySet();
		for(Iterator key = keys.iterator(); key.hasNext();) {
			String name = (String) key.next(); 
			setProperty(name, attr.get(name));
		}
	}
	
	/**
	 * defaultReadObject leaves the transient listeners and tmpvalues null, so they are recreated
	 * here. activities, tags and settings are also replaced if the stream left them null, because
	 * later code calls methods on them directly.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		listeners = new HashSet<ContactEventListener>();
		tmpvalues = new HashMap();
		if (activities == null)
			activities = new Vector<Activity>();
		if (tags == null)
			tags = new Vector<String>();
		if (settings == null)
			settings = new HashMap();
	}
	
	protected ContactInfo(Map attr)
	{
		this(attr, false);
	}
	
	protected ContactInfo(Map attr, boolean owner)
	{
		this((String) attr.get("userid"), attr, owner);
	}
	
	protected ContactInfo(String userid, Map attr)
	{
		this(userid, attr, false);
	}
	
	/**
	 * Replaces all user details. A "tags" value is passed through toString, so a list ["x","y"]
	 * becomes "[x, y]", which setTags(String) strips and splits into x and y. Each element of any
	 * other List value becomes its own Detail with the same label. Every Detail is built with
	 * userInfo set to true.
	 */
	protected void buildUserDetails(Map map) {
		userDetails.clear();
		Set keys = map.keySet();
		for(Iterator key = keys.iterator(); key.hasNext();) {
			String name = (String) key.next(); 
			Object value = map.get(name);
			if (name.equals("tags"))
				setTags(value.toString());
			else if (value instanceof List) {
				List list = (List) value;
				if (name.equals("tags"))
					setTags(list);
				else
					for (int i = 0; i < list.size(); i++)
						userDetails.add(new ContactInfo.Detail(name, list.get(i), true));
			} else
				userDetails.add(new ContactInfo.Detail(name, value, true));
		}
	}
	
	/**
	 * Replaces all custom details. A List "tags" value is taken over as the tags list itself,
	 * without copying. Any other List value yields one Detail per element, and a non-list "tags"
	 * value stays an ordinary detail.
	 */
	protected void buildCustomDetails(Map map) {
		customDetails.clear();
		Set keys = map.keySet();
		for(Iterator key = keys.iterator(); key.hasNext();) {
			String name = (String) key.next(); 
			Object value = map.get(name);
			if (value instanceof List) {
				List list = (List) value;
				if (name.equals("tags"))
					setTags(list);
				else
					for (int i = 0; i < list.size(); i++)
						customDetails.add(new ContactInfo.Detail(name, list.get(i)));
			} else
				customDetails.add(new ContactInfo.Detail(name, value));
		}
	}
	
	/**
	 * Unlike buildUserDetails, this keeps existing details: each key updates the first detail with
	 * a matching label, or adds a new one.
	 */
	protected void updateUserDetails(Map map) {
		Set keys = map.keySet();
		for(Iterator key = keys.iterator(); key.hasNext();) {
			String name = (String) key.next(); 
			setUserDetail(name, map.get(name));
		}
	}
	
	/**
	 * Rebuilds custom details from the stored "usinfo" property, which discards any local changes
	 * to the list. Nothing happens if that property is absent.
	 */
	public void restoreCustomDetails() {
		Map contacts = (Map) getProperty("usinfo");
		if (contacts != null)
			buildCustomDetails(contacts);
	}
	
	protected Map getSettings() {
		return settings;
	}

	public void addListener(ContactEventListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(ContactEventListener listener) {
		listeners.remove(listener);
	}
	
	protected File getImageFile() {
		return imageFile;
	}

	public boolean hasAvatar()
	{
		return imageFile != null;
	}
	
	/**
	 * Fallback chain: the "name" property, then the display name, the full name, the login detail
	 * and finally the "login" property. Empty strings count as missing, and "" is returned when
	 * all of them are empty.
	 */
	public String getName() {
		String name = (String) properties.get("name");
		if (name == null || name.length() == 0)
			name = getDisplayName();
		if (name == null || name.length() == 0)
			name = getFullName();
		if (name == null || name.length() == 0) {
			Detail info = getUserDetail(LOGIN); 
			if (info != null)
				name = info.toString();
		}
		if (name == null || name.length() == 0)
			name = (String) properties.get("login");
		return name == null ? "" : name;
	}

	/**
	 * getFirstNameDetail and getLastNameDetail do not return null, because getDetail creates a
	 * placeholder. For "Ann" and "Lee" this gives "Ann Lee"; "Ann" with an empty last name gives
	 * "Ann"; when both are empty it returns null.
	 */
	public String getFullName() {
		String firstName = (String) getFirstNameDetail().value;
		String lastName = (String) getLastNameDetail().value;
		if (firstName != null && firstName.length() > 0) {
			if (lastName != null && lastName.length() > 0)
				firstName += " " + lastName;
		} else if (lastName != null && lastName.length() > 0)
			firstName = lastName;
		else
			firstName = null;
		return firstName;
	}
	
	public String getFirstName() { 
		return (String) getFirstNameDetail().value;
	}

	public String getLastName() { 
		return (String) getLastNameDetail().value;
	}

	/**
	 * The "displayname" property wins; the user detail is read only when that property is missing
	 * or empty.
	 */
	public String getDisplayName() {
		String disp = (String) properties.get(DISPLAYNAME);
		if (disp == null || disp.length() == 0) {
			Detail info = getUserDetail(DISPLAYNAME); 
			if (info != null)
				disp = info.toString();
		}
		return disp;
	}
	
	/**
	 * Case-insensitive prefix test against the name property, first name, last name, display name
	 * and login, in that order. For example, "an" matches a contact whose first name is "Ann".
	 */
	public boolean matches(String name) {
		String pname = (String) properties.get("name");
		if (pname != null && pname.toLowerCase().startsWith(name.toLowerCase()))
			return true;
		String firstName = (String) getFirstNameDetail().value;
		if (firstName != null && firstName.toLowerCase().startsWith(name.toLowerCase()))
			return true;
		String lastName = (String) getLastNameDetail().value;
		if (lastName != null && lastName.toLowerCase().startsWith(name.toLowerCase()))
			return true;
		String disp = getDisplayName();
		if (disp != null && disp.toLowerCase().startsWith(name.toLowerCase()))
			return true;
		Detail login = getUserDetail(LOGIN); 
		if (login != null) {
			String userName = login.toString(); 
			if (userName != null && userName.toLowerCase().startsWith(name.toLowerCase()))
				return true;
		}
		return false;
	}

	/**
	 * Substring search over normalized phone numbers, user details first. It returns the whole
	 * stored number, so "4567" can return "+1234567890".
	 */
	public String findPhoneNumber(String number) {
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			if (detail.isPhoneNumber() && detail.getPhoneNumber().contains(number))
				return detail.getPhoneNumber();
		}
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			if (detail.isPhoneNumber() && detail.getPhoneNumber().contains(number))
				return detail.getPhoneNumber();
		}
		return null;
	}

    /**
     * Reads user details only. "Germany" and "Berlin" give "Germany, Berlin"; either one alone is
     * returned unchanged; when both are empty it returns null.
     */
    public String getLocation() { 
		Detail countryDetail = getUserDetail("Country");
		Detail cityDetail = getUserDetail("City");
		String country = countryDetail == null ? null : (String) countryDetail.value;
		String city = cityDetail == null ? null : (String) cityDetail.value;
		if (country != null && country.length() > 0) {
			if (city != null && city.length() > 0)
				country += ", " + city;
		} else if (city != null && city.length() > 0)
			country = city;
		else
			country = null;
		return country;
	}

    /**
     * The "created" detail holds epoch milliseconds and is formatted as a medium date. "" is
     * returned when the detail is absent.
     */
    public String getCreated() { 
		Detail detail = getUserDetail("created");
    	return detail == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(((Number) detail.getValue()).longValue()));
	}

    /**
     * The "Birthday" property takes precedence over the user detail. A Number is treated as epoch
     * milliseconds and formatted; any other value is returned via toString. null is returned only
     * when both sources are absent.
     */
    public String getBirthday() { 
		Object date = properties.get("Birthday");
		if (date == null) {
			Detail detail = getUserDetail("Birthday");
			if (detail == null)
				return null;
			date = detail.getValue();
		}
		if (date instanceof Number)
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(((Number) date).longValue()));
		else
			return date.toString();
	}
    
    public Date getBirthdayDate() {
		Detail detail = getUserDetail("Birthday");
		if (detail == null)
			return null;
		return new Date(((Number) detail.getValue()).longValue());
    }
    
    /**
     * Stores the date as epoch milliseconds. It adds a user-info detail if none exists, otherwise
     * it updates the existing one through setValue.
     */
    public void setBirthdayDate(Date date) {
		Detail detail = getUserDetail("Birthday");
		if (detail == null) {
			detail = new Detail("Birthday", Long.valueOf(date.getTime()), true);
			userDetails.add(detail);
		} else
			detail.setValue(date.getTime());
    }
    
    /**
     * A numeric "Gender" property wins; otherwise the user detail's number is used, and 0 when
     * there is no detail.
     */
    public int getGenderValue() { 
		Object gender = properties.get(GENDER);
		if (gender instanceof Number)
			return ((Number) gender).intValue();
		Detail detail = getUserDetail("Gender");
		return detail == null ? 0 : ((Number) detail.getValue()).intValue();
	}

    public void setGenderValue(int value) {
		Detail detail = getUserDetail("Gender");
		if (detail == null) {
			detail = new Detail("Gender", Integer.valueOf(value), true);
			userDetails.add(detail);
		} else
			detail.setValue(value);
    }
    
    /**
     * The "Country" property wins over the user detail. setCountry writes only the detail, so a
     * stored property still shadows it.
     */
    public String getCountry() { 
		Object country = properties.get(COUNTRY);
		if (country != null)
			return country.toString();
		Detail detail = getUserDetail(COUNTRY);
		return detail == null ? null : detail.toString();
	}

    public void setCountry(String value) {
		setUserDetail(COUNTRY, value);
    }
    
    /**
     * Same lookup order as getCountry. setLanguage updates only the user detail.
     */
    public String getLanguage() { 
		Object language = properties.get(LANGUAGE);
		if (language != null)
			return language.toString();
		Detail detail = getUserDetail(LANGUAGE);
		return detail == null ? null : detail.toString();
	}

    public void setLanguage(String value) {
		setUserDetail(LANGUAGE, value);
    }
    
    /**
     * The first source found wins: the "group" property, then the Organization, JobTitle and About
     * custom details, then the first phone or email detail, then the first activity rendered as
     * "type: channel". null is returned when none of them exists.
     */
    public String getDescription() { 
    	String desc = (String) properties.get("group");
    	if (desc != null)
    		return desc;
		Detail info = getCustomDetail(ORGANIZATION); 
		if (info != null)
			return info.toString();
		info = getCustomDetail(JOBTITLE); 
		if (info != null)
			return info.toString();
		info = getCustomDetail(ABOUT); 
		if (info != null)
			return info.toString();
		List phones = getPhoneDetails(); 
		if (!phones.isEmpty())
			return phones.get(0).toString();
		List emails = getEmailDetails(); 
		if (!emails.isEmpty())
			return emails.get(0).toString();
		if (!activities.isEmpty())
			return activities.get(0).getType() + ": " + activities.get(0).getChannel();
		return null;
	}

	/**
	 * Without live state, this returns the About custom detail, or a blank About detail that is
	 * not added to the list. Otherwise it returns a fresh, non-editable USERID detail holding
	 * userid.
	 */
	public Detail getDescriptionDetail() {
		Detail info;
		if (state == STATE_UNDEFINED) {
			info = getCustomDetail(ABOUT);
			if (info == null)
				info = new ContactInfo.Detail(ABOUT, "");
		} else
			info = new ContactInfo.Detail(USERID, userid, true);
		return info;
	}

	public Detail getFirstNameDetail() {
		return getDetail(FIRSTNAME);
	}

	public Detail getLastNameDetail() {
		return getDetail(LASTNAME);
	}

	public Detail getGroupNameDetail() {
		return getDetail(GROUP);
	}

	/**
	 * Always returns a new list: it copies a List value, wraps a single value, or stays empty when
	 * the key is absent.
	 */
	public List getList(String key) {
		List list = new Vector();
		Object value = properties.get(key);
		if (value instanceof List) {
			List values = (List) value;
			for (int i = 0; i < values.size(); i++)
				list.add(values.get(i));
		} else if (value != null)
			list.add(value);
		return list;
	}
	
	public Map getProperties() { 
        return properties;
	}
	
	public Object getProperty(String key) { 
        return properties.get(key);
	}
	
	/**
	 * A missing key yields a new empty map that is not stored, so changes to it are lost. A Map
	 * value is returned as the live object, and any other value is wrapped as {key: value}.
	 */
	protected Map getPropertiesMap(String key)
	{
		Object value = properties.get(key);
		if (value == null)
			return new HashMap();
		if (value instanceof Map)
			return (Map) value;
		HashMap map = new HashMap();
		map.put(key, value);
		return map;
	}
	
	/**
	 * Unlike getList, this returns null for a missing key and returns a stored List itself rather
	 * than a copy.
	 */
	protected List getPropertiesList(String key)
	{
		Object value = properties.get(key);
		if (value == null)
			return null;
		if (value instanceof List)
			return (List) value;
		List list = new Vector();
		list.add(value);
		return list;
	}
	
	/**
	 * The "login" property, then the login detail; getName is used when neither exists.
	 */
	public String getUsername() { 
		String username = (String) properties.get(LOGIN);
		if (username == null) {
			Detail info = getUserDetail(LOGIN); 
			if (info != null)
				username = info.toString();
		}
		return username == null ? getName() : username;
	}
	
	public List<Map> getUserInfo() { 
        return (List) properties.get("props");
	}
	
	public List<Detail> getUserInfoDetails() {
		return getUserInfoDetails(null);
	}

	/**
	 * Reads the "props" list of maps. An entry is kept when its "lang", or the requested language,
	 * is null, or when the two are equal. The label comes from "label", or from "image" when that
	 * is missing, and the value from "text". It returns null, not an empty list, when "props" is
	 * absent or empty, and the Details are not stored.
	 */
	public List<Detail> getUserInfoDetails(String language) { 
		List<Map> info = (List) properties.get("props");
		if (info == null || info.isEmpty())
			return null;
		List<Detail> details = new ArrayList<Detail>();
		for (int i = 0; i < info.size(); i++) {
			Map map = info.get(i);
			String lang = (String) map.get("lang");
			if (lang == null || language == null || lang.equals(language)) {
				String label = (String) map.get("label");
				if (label == null)
					label = (String) map.get("image");
				String value = (String) map.get("text");
				details.add(new ContactInfo.Detail(label, value));
			}				
		}
        return details;
	}

	public List<Detail> getUserDetails() {
		return userDetails;
	}
	
	/**
	 * Returns every user detail whose label matches key, ignoring case, in list order.
	 */
	public List getUserDetails(String key) {
	    Vector usinfo = new Vector();
		for (int i = 0; i < userDetails.size(); i++) {
			ContactInfo.Detail detail = userDetails.get(i);
			if (key.equalsIgnoreCase(detail.getLabel()))
				usinfo.add(detail);
		}
		return usinfo;
	}
	
	/**
	 * TAGS is not stored as a detail: a fresh one is built from the tags list on each call. Any
	 * other key returns the first user detail whose label matches, ignoring case.
	 */
	public Detail getUserDetail(String key) {
		if (key.equals(TAGS))
			return getTagsDetail();
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			if (key.equalsIgnoreCase(detail.getLabel()))
				return detail;
		}
		return null;
	}
	
	/**
	 * TAGS is routed to setTags; any other key updates the first matching user detail or appends a
	 * user-info one.
	 */
	public void setUserDetail(String key, Object value) {
		if (key.equals(TAGS)) {
			setTags(value.toString());
			return;
		}
		Detail info = getUserDetail(key);
		if (info == null) {
			userDetails.add(new ContactInfo.Detail(key, value, true));
		} else
			info.setValue(value);
	}
	
	public void addUserDetail(Detail detail) {
		detail.checkUpdate();
		userDetails.add(detail);
	}
	
	/**
	 * Built with userInfo false, so the detail can be editable, unlike the ones created by
	 * setUserDetail.
	 */
	public void addUserDetail(String key, Object value) {
		userDetails.add(new ContactInfo.Detail(key, value));
	}
	
	public void removeUserDetail(Detail detail) {
		userDetails.remove(detail);
	}
	
	/**
	 * Keeps the caller's list itself, so later changes on either side are shared.
	 */
	public void setUserDetails(List<Detail> details) {
		userDetails = details;
	}
	
	public List<Detail> getCustomDetails() {
		return customDetails;
	}
	
	public void setCustomDetails(List<Detail> details) {
		customDetails = details;
	}
	
	/**
	 * Removes matching labels walking backwards, so that deleting an entry does not shift an
	 * unvisited index and skip it. New entries are then appended with key as the label.
	 */
	public void setCustomDetails(String key, List details) {
		for (int i = (customDetails.size() - 1); i >= 0; i--)
			if (key.equalsIgnoreCase(customDetails.get(i).getLabel()))
				customDetails.remove(i);
		for (int i = 0; i < details.size(); i++)
			addCustomDetail(key, details.get(i));
	}
	
	public List getCustomDetails(String key) {
	    Vector usinfo = new Vector();
		for (int i = 0; i < customDetails.size(); i++) {
			ContactInfo.Detail detail = customDetails.get(i);
			if (key.equalsIgnoreCase(detail.getLabel()))
				usinfo.add(detail);
		}
		return usinfo;
	}
	
	public Detail getCustomDetail(String key) {
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			if (key.equalsIgnoreCase(detail.getLabel()))
				return detail;
		}
		return null;
	}
	
	/**
	 * Updates the first custom detail whose label matches, or appends a new non-user one.
	 */
	public void setCustomDetail(String key, Object value) {
		Detail info = getCustomDetail(key);
		if (info == null) {
			customDetails.add(new ContactInfo.Detail(key, value, false));
		} else
			info.setValue(value);
	}
	
	/**
	 * A string property under the lower-cased key wins and is wrapped in a fresh detail. Otherwise
	 * the list searched first depends on state: custom details when STATE_UNDEFINED, user details
	 * otherwise. A detail that renders as "" falls through to the other list; if that list has
	 * none, a blank placeholder not held in either list is returned. The method does not return
	 * null.
	 */
	private Detail getDetail(String key) { 
		String value = (String) properties.get(key.toLowerCase());
		
		Detail info = null;
        if (value != null)
        	info = new Detail(key, value, true);
        else {
        	if (state == STATE_UNDEFINED) {
        		info = getCustomDetail(key);
        		if (info == null || info.toString().equals("")) { 
        			info = getUserDetail(key);
        		}
        	} else {
	        	info = getUserDetail(key);
   				if (info == null || info.toString().equals("")) {
   					info = getCustomDetail(key);  
           		}
	        }
	        if (info == null)
	        	info = new ContactInfo.Detail(key, null, state != STATE_UNDEFINED);
        }
		return info;
	}	
	
	/**
	 * Tags [a, b] render as "#a #b " with a trailing space. setTags splits on '#', space and
	 * comma, so this text parses back to the same tags.
	 */
	public Detail getTagsDetail() {
		String tagsStr = "";
		for (int i = 0; i < tags.size(); i++)
			tagsStr += "#" + tags.get(i) + " ";
		
		return new Detail(TAGS, tagsStr);
	}

	/**
	 * The list searched depends on state, and the result can be null.
	 */
	public Detail getPrefix() {
		if (state == STATE_UNDEFINED)
			return getCustomDetail(PREFIX);
		return getUserDetail(PREFIX);  
	}
	
	public Detail getSuffix() {
		if (state == STATE_UNDEFINED)
			return getCustomDetail(SUFFIX);
		return getUserDetail(SUFFIX);  
	}
	
	/**
	 * Collects the normalized numbers of phone-flagged details, user details first. Duplicates are
	 * kept.
	 */
	public List<String> getPhoneNumbers() {
		List<String> phones = new Vector<String>();
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			String phone = detail.getPhoneNumber();
			if (phone != null && phone.length() > 0)
				phones.add(phone);
		}
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			String phone = detail.getPhoneNumber();
			if (phone != null && phone.length() > 0)
				phones.add(phone);
		}
		return phones;
	}
	
	/**
	 * Selects by label substring rather than by the phone flag, so any label containing "phone" or
	 * "mobile" in any case is included.
	 */
	public List<Detail> getPhoneDetails() {
		List<Detail> phones = new Vector<Detail>();
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			String name = detail.getLabel().toLowerCase();
			if (name.contains("phone") || name.contains("mobile"))
				phones.add(detail);
		}
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			String name = detail.getLabel().toLowerCase();
			if (name.contains("phone") || name.contains("mobile"))
				phones.add(detail);
		}
		return phones;
	}
	
	/**
	 * Label-substring match, so any label containing "email" in any case is included.
	 */
	public List<Detail> getEmailDetails() {
		List<Detail> emails = new Vector<Detail>();
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			if (detail.getLabel().toLowerCase().contains("email"))
				emails.add(detail);
		}
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			if (detail.getLabel().toLowerCase().contains("email"))
				emails.add(detail);
		}
		return emails;
	}
	
	public List<Detail> getFaxDetails() {
		List<Detail> fax = new Vector<Detail>();
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			if (detail.getLabel().toLowerCase().contains("fax"))
				fax.add(detail);
		}
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			if (detail.getLabel().toLowerCase().contains("fax"))
				fax.add(detail);
		}
		return fax;
	}
	
	public List<Detail> getMessengerDetails() {
		List<Detail> messengers = new Vector<Detail>();
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			String name = detail.getLabel();
			for (int j = 0; j < MESSENGER_KEYS.length; j++) {
				if (name.equals(MESSENGER_KEYS[j])) {
					messengers.add(detail);
					break;
				}
			}
		}
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			String name = detail.getLabel().toLowerCase();
			for (int j = 0; j < MESSENGER_KEYS.length; j++) {
				if (name.equalsIgnoreCase(MESSENGER_KEYS[j])) {
					messengers.add(detail);
					break;
				}
			}
		}
		return messengers;
	}	
	
	/**
	 * "web" is matched as a substring and so covers Web, BusinessWeb and PrivateWeb; "sip" must
	 * match the whole label.
	 */
	public List<Detail> getCustomContacts() {
		List<Detail> details = new Vector<Detail>();
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			String name = detail.getLabel().toLowerCase();
			if (name.contains("phone") || name.contains("mobile") 
					|| name.contains("email") || name.contains("fax") 
					|| name.contains("web") || name.equals("sip"))
				details.add(detail);
		}
		return details;
	}	
	
	/**
	 * The first user detail whose label contains "mobile" wins at once; otherwise the first one
	 * containing "phone" is remembered. Custom details are searched only when no user detail
	 * matched either, with the same rule. The result is the formatted text, not the normalized
	 * number.
	 */
	public String getPrimaryPhoneNumber() {
		String primary = null;
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			String name = detail.getLabel().toLowerCase();
			if (name.contains("mobile"))
				return detail.toString();
			else if (name.contains("phone") && primary == null)
				primary = detail.toString();
		}
		if (primary != null)
			return primary;
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			String name = detail.getLabel().toLowerCase();
			if (name.contains("mobile"))
				return detail.toString();
			else if (name.contains("phone") && primary == null)
				primary = detail.toString();
		}
		return primary;
	}
	
	/**
	 * Any email user detail wins. Among custom details, BusinessEmail returns at once; otherwise
	 * the last email seen is returned.
	 */
	public String getPrimaryEmail() {
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			if (detail.isEmail())
				return detail.toString();
		}
		String primary = null;
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			if (detail.isEmail()) {
				if (detail.getLabel().equals(ContactInfo.BUSINESSEMAIL))
					return detail.toString();
				primary = detail.toString();
			}
		}
		return primary;
	}

	public void addCustomDetail(Detail detail) {
		detail.checkUpdate();
		customDetails.add(detail);
	}
	
	public void addCustomDetail(String key, Object value) {
		customDetails.add(new ContactInfo.Detail(key, value));
	}
	
	/**
	 * Removal uses Detail.equals. Removing the uid detail also clears userid, and clears number
	 * when that detail is a phone whose rendered text equals number.
	 */
	public void removeCustomDetail(Detail detail) {
		customDetails.remove(detail);
		if (detail.uid) {
			userid = null;
			if (detail.phone && detail.toString().equals(number))
				number = null;
		}
	}

	/**
	 * A positive userStatus is enough. Otherwise the contact needs a defined state and a "kind"
	 * that is absent or "user".
	 */
	public boolean isUser() {
		String kind = (String) properties.get("kind");
		return userStatus > 0 || state != STATE_UNDEFINED && (kind == null || "user".equals(kind)); 		
	}

	public boolean isPhone() {
		return "phone".equals(properties.get("kind"));
	}
	
	public boolean isChannel() {
		return status == STATUS_CHANNEL;
	}

	/**
	 * True only for the defaults: no state and no status ever set.
	 */
	public boolean isCustom() {
		return state == STATE_UNDEFINED && status == -1; 		
	}
	
	/**
	 * True until setHash stores a non-zero value.
	 */
	public boolean isLocal() { 		
		return hash == 0;
	}

	public boolean isGlobal() { 		
		return id != null;
	}
	
	public boolean isAdmin() { 		
		return userStatus == STATUS_USER_ADMIN;
	}
	
	public boolean isChatbot() { 		
		return userStatus == STATUS_APPLICATION;
	}
	
	public boolean isSystem() { 		
		return userStatus == STATUS_APPLICATION_ADMIN || userStatus == STATUS_SYSTEM_ADMIN;
	}

	public boolean isValid() { 
		return id != null || localid != null;
	}

	public int getState() {
        return state;
	}

	public long getStateTimestamp() {
        return stime;
	}
	
	public String getNote() {
		return note;
	}
	
	public int getStatus() {
        return status;
	}

	public long getStatusTimestamp() {
        return sttime;
	}
	
	public int getUserStatus() {
        return userStatus;
	}

	public String getId() {
        return id == null ? localid : id;
	}
	
	public String getGlobalId() {
        return id;
	}
	
	public String getLocalId() { 
        return localid;
	}

	public String getUserID() {
        return userid;
	}
	
	/**
	 * When both ids are null, string concatenation yields "nullava".
	 */
	protected String getImageId() {
        return userid == null ? localid + "ava" : userid + "ava";
	}
	
	/**
	 * With a live state this prefers the extension, then userid. Otherwise, or when both are null,
	 * it uses the first label-matched phone detail and finally userid.
	 */
	public String getNumber() {
        if (state != STATE_UNDEFINED) {
        	if (number != null)
        		return number;
        	if (userid != null) 
        		return userid;
        }
        List<Detail> details = getPhoneDetails();
        if (!details.isEmpty())
        	return details.get(0).toString();
        return userid;
	}
	
	/**
	 * File.lastModified gives 0 for a file that does not exist. Each listener call is wrapped, so
	 * one throwing listener does not stop the others from being told.
	 */
	protected void setImageFile(File file) {
		imageFile = file;
		imgdate = file != null ? file.lastModified() : -1;
		for (Iterator<ContactEventListener> it = listeners.iterator(); it.hasNext();) {
			try {
				it.next().imageLoaded(this);
			} catch (Exception e) {}
		}
	}
	
	protected void setGlobalId(String id) { 
		this.id = id;
	}

	protected void setUserId(String userid) { 
		this.userid = userid;
	}

	public void setNumber(String number) {
		this.number = number;
	}
	
	public void setName(String name) { 
		properties.put("name", name);
	}
	
	/**
	 * A null value removes the key. "settings" is kept outside properties. The first chain mirrors
	 * scalar keys into fields; "state", "status" and "ustatus" must be Integer and the times
	 * Number, or the casts fail. The second chain rebuilds details, tags or imgdate. "usinfo" and
	 * "contacts" both rebuild custom details, so whichever arrives last wins. Every other value is
	 * also stored in properties as given.
	 */
	public void setProperty(String key, Object value) {
		if (value == null) {
            properties.remove(key);
            return;
		}
		if (key.equals("settings")) {
			settings = (Map) value;
	        properties.remove(key);
			return;
		}
		if (key.equals("userid"))
			setUserId((String) value);
		else if (key.equals("id") || key.equals("contactid"))
			id = (String) value;
		else if (key.equals("ext"))
			number = (String) value;
		else if (key.equals("extid"))
			localid = (String) value;
		else if (key.equals("state"))
			setState(((Integer) value).intValue());
		else if (key.equals("note"))
			note = (String) value;
		else if (key.equals("status"))
			setStatus(((Integer) value).intValue());
		else if (key.equals("sttime"))
			sttime = ((Number) value).longValue();
		else if (key.equals("stime"))
			stime = ((Number) value).longValue();
		else if (key.equals("ustatus"))
			userStatus = ((Integer) value).intValue();
		if (key.equals("info"))
			buildUserDetails((Map) value);
		else if (key.equals("usinfo"))
			buildCustomDetails((Map) value);
		else if (key.equals("contacts"))
			buildCustomDetails((Map) value);
		else if (key.equals("tags"))
			setTags(value.toString());
		else if (key.equals("imgdate"))
			imgdate = ((Number) value).longValue();
		properties.put(key, value);
	}
	
	/**
	 * Scratch values kept in the transient map, so they are not serialized and are gone after
	 * deserialization.
	 */
	public void setKeyValue(String key, Object value) { 
        tmpvalues.put(key, value);
	}
	
	public Object getKeyValue(String key) { 
        return tmpvalues.get(key);
	}
	
	/**
	 * Clears the current list in place, which also empties a list handed over through
	 * setTags(List). A leading '[' drops the first and last characters. Tokens split on '#', space
	 * and comma, so "[#a, b]" becomes "#a, b", which gives the tags a and b.
	 */
	public void setTags(String tagsStr) { 
		tags.clear();
		if (tagsStr.startsWith("["))
			tagsStr= tagsStr.substring(1, tagsStr.length() - 1);
		StringTokenizer st = new StringTokenizer(tagsStr, "# ,");
		while (st.hasMoreTokens()) {
			String tag = st.nextToken().trim();
			if (tag.length() > 0)
				tags.add(tag);
		}
	}
	
	public void setTags(List<String> tagsList) { 
		tags = tagsList;
	}
	
	public List<String> getTags() { 
		return tags;
	}
	
	/**
	 * Stored in properties under "consent"; getLawfulBase reads 0 when the key is absent.
	 */
	public void setLawfulBase(int base) {
		properties.put("consent", base);
	}
	
	public int getLawfulBase() {
		Integer base = (Integer) properties.get("consent");
		return base == null ? 0 : (int) base;
	}

	/**
	 * Only the presence of "consby" is checked, not its value.
	 */
	public boolean hasLawfulBaseDoc()
	{
		return properties.get("consby") != null;
	}
	
	/**
	 * Applies each entry through setProperty, then notifies dataChanged once after all of them.
	 * Keys missing from map stay as they were, and listener exceptions are swallowed.
	 */
	protected void updateProperties(Map map) {
		Set keys = map.keySet();
		for(Iterator key = keys.iterator(); key.hasNext();) {
			String name = (String) key.next(); 
			setProperty(name, map.get(name));
		}
		for (Iterator<ContactEventListener> it = listeners.iterator(); it.hasNext();) {
			try {
				it.next().dataChanged(this);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Merges the other contact's raw properties. Its image file is taken only when its imgdate is
	 * newer, so equal timestamps keep the current file.
	 */
	protected void update(ContactInfo contact) {
		updateProperties(contact.getProperties());	
		if (contact.imgdate > imgdate)
			setImageFile(contact.getImageFile());
	}
		
	/**
	 * Unlike updateProperties, an exception thrown by a listener here propagates to the caller and
	 * skips the remaining listeners.
	 */
	protected void setCustomDetails(Map attributes) {
		buildCustomDetails(attributes);
		for (Iterator<ContactEventListener> it = listeners.iterator(); it.hasNext();) {
			it.next().dataChanged(this);
		}
	}
	
	/**
	 * Any state below STATE_DIALING, STATE_UNDEFINED included, resets the conference fields before
	 * the listeners are told.
	 */
	protected void setState(int state) { 
        this.state = state;
        if (state < STATE_DIALING) {
        	conferenceState = 0;
        	conferenceStatus = null;
        }
		for (Iterator<ContactEventListener> it = listeners.iterator(); it.hasNext();) {
			it.next().stateChanged(this);
		}
	}

	protected void setStateTime(long time) { 
        this.stime = time;
	}
	
	protected void setNote(String note) {
        this.note = note;
	}
	
	public void setStatus(int status) { 
        this.status = status;
		for (Iterator<ContactEventListener> it = listeners.iterator(); it.hasNext();) {
			it.next().statusChanged(this);
		}
	}
	
	protected void setConferenceStatus(String status) { 
        conferenceStatus = status;
	}
	
	public String getConferenceStatus() { 
        return conferenceStatus;
	}
	
	/**
	 * Reports through stateChanged, the same callback setState uses.
	 */
	protected void setConferenceState(int state) { 
        conferenceState = state;
		for (Iterator<ContactEventListener> it = listeners.iterator(); it.hasNext();) {
			it.next().stateChanged(this);
		}
	}
	
	public int getConferenceState() { 
        return conferenceState;
	}
	
	/**
	 * Only contacts without a "kind" property can be deleted.
	 */
	public boolean canBeDeleted()
	{
		return !properties.containsKey("kind");
	}

	/**
	 * A status below STATUS_DISABLED returns false, including the default -1, so a contact whose
	 * status was never set cannot receive messages. Otherwise it needs no "kind" and a live state,
	 * or kind "user", or at least one messenger detail.
	 */
	public boolean canReceiveMessages() { 
        if (status < STATUS_DISABLED)
        	return false;
        String type = (String) getProperty("kind");
		return type == null && state != ContactInfo.STATE_UNDEFINED || "user".equals(type) || !getMessengerDetails().isEmpty();
	}
		
	/**
	 * Either a userid with a live state, or any detail whose label looks like a phone.
	 */
	public boolean canReceiveCalls() { 
		return userid != null && state != ContactInfo.STATE_UNDEFINED || !getPhoneDetails().isEmpty();
	}
		
	/**
	 * A missing "pmask" allows the action; otherwise bit value 4 must be set. The next two methods
	 * test bit values 16 and 32 the same way.
	 */
	protected boolean canCallPickup() { 
		Integer rights = (Integer) getProperty("pmask");
		return rights == null || (rights & 4) != 0;
	}
		
	protected boolean canCallBargein() { 
		Integer rights = (Integer) getProperty("pmask");
		return rights == null || (rights & 16) != 0;
	}
		
	protected boolean canCallMonitor() { 
		Integer rights = (Integer) getProperty("pmask");
		return rights == null || (rights & 32) != 0;
	}
		
	public boolean canReceiveVideoCalls() {
		return state != ContactInfo.STATE_UNDEFINED;
	}
			
	/**
	 * Needs STATE_RINGING, and bit value 64 of "fmask" must be clear; a missing mask allows it.
	 * For example, fmask 64 returns false.
	 */
	protected boolean callPickupAllowed() {
		Integer rights = (Integer) getProperty("fmask");
		return (state == STATE_RINGING) && (rights == null || (rights & 64) == 0);
		
	}
	
	/**
	 * Needs STATE_CONNECTED, and bit value 128 of "fmask" must be clear.
	 */
	protected boolean callBargeinAllowed() {
		Integer rights = (Integer) getProperty("fmask");
		return (state == STATE_CONNECTED) && (rights == null || (rights & 128) == 0);
	}

	/**
	 * Needs STATE_CONNECTED, and bit value 512 of "fmask" must be clear.
	 */
	protected boolean callMonitorAllowed() {
		Integer rights = (Integer) getProperty("fmask");
		return (state == STATE_CONNECTED) && (rights == null || (rights & 512) == 0);
	}

	protected long getImageTimestamp()
	{
		return imgdate;
	}

	public void setImageTimestamp(long timestamp)
	{
		imgdate = timestamp;
	}

	protected long getHash() { 
		return hash;
	}

	/**
	 * Stores the value that isLocal checks against 0.
	 */
	protected long setHash() { 
		hash = calculateHash();
		return hash;
	}

	/**
	 * Hashes the display text together with the custom details and tags; the int hash code is
	 * widened to long.
	 */
	protected long calculateHash()
	{
		return (toString() + getCustomDetailsMap().toString()).hashCode();
	}
	
	protected void setCountryCode(String code) {
		countryCode = code;
	}

	protected String getCountryCode() {
		return countryCode;
	}

	public void setLocalId(String id) {
		this.localid = id;	
	}

	/**
	 * Adds each of the other contact's custom details not already present here by Detail.equals.
	 * The Detail objects are shared, not copied, and as inner objects they keep reading the other
	 * contact's userid and countryCode.
	 */
	public void updateCustomDetails(ContactInfo contact) {
		List<Detail> details = contact.customDetails;
		for (int i = 0; i < details.size(); i++) {
			Detail detail = details.get(i);
			if (!customDetails.contains(detail))
				addCustomDetail(detail);
		}
	}
	
	/**
	 * True if any number in the list passes hasPhoneNumber(String).
	 */
	protected boolean matches(List<String> numbers) {
		for (int i = 0; i < numbers.size(); i++)
			if (hasPhoneNumber(numbers.get(i)))
				return true;
		return false;
	}
	
	/**
	 * True on any tag shared by both lists, compared case-sensitively.
	 */
	protected boolean hasTag(List<String> tags) {
		for (int i = 0; i < tags.size(); i++) {
			if (this.tags.contains(tags.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * Shallow: the copy shares the detail lists, maps, tags, activities and listener set with this
	 * contact.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Fallback chain: name, primary phone, primary email, extension, then userid. Empty, "null"
	 * and "0" all become "Unknown". compareTo and calculateHash depend on this text.
	 */
	public String toString() {
		String text = getName(); 
		if (text == null || text.length() == 0)
			text = getPrimaryPhoneNumber();
		if (text == null || text.length() == 0)
			text = getPrimaryEmail(); 
		if (text == null || text.length() == 0) {
			text = number;
			if (text == null || text.length() == 0)
				text = userid;
		}
		return text == null || text.length() == 0 || text.equals("null") || text.equals("0") ? "Unknown" : text;
	}

	/**
	 * When this contact has a userid, only the userids are compared. Otherwise getId is compared,
	 * global id first and then local. A contact with neither equals only itself.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ContactInfo))
			return false;
		String id = getId();
		if (userid != null)
			return userid.equals(((ContactInfo) obj).userid);
		return id != null && id.equals(((ContactInfo) obj).getId());
	}

	/**
	 * Sorts by display text, ignoring case.
	 */
	public int compareTo(Object obj) {
		return toString().compareToIgnoreCase(obj.toString());
	}
	
	public boolean hasPhoneNumber(String phone) {
		return hasPhoneNumber(phone, false);
	}

	/**
	 * An exact match on the extension or userid succeeds even when checked is true. For details,
	 * checked requires the matching one to be primary or negative.
	 */
	public boolean hasPhoneNumber(String phone, boolean checked) {
		if (phone.equals(number) || phone.equals(userid))
			return true;
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			if (detail.hasPhoneNumber(phone) && !(checked && !detail.isChecked()))
				return true;
		}
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			if (detail.hasPhoneNumber(phone) && !(checked && !detail.isChecked()))
				return true;
		}
		return false;
	}

	/**
	 * Uses the phone flag set from known labels, unlike getPhoneDetails, which matches label
	 * substrings.
	 */
	public boolean hasPhoneNumber() {
		for (int i = 0; i < userDetails.size(); i++) 
			if (userDetails.get(i).isPhoneNumber()) 
				return true;
		for (int i = 0; i < customDetails.size(); i++) 
			if (customDetails.get(i).isPhoneNumber()) 
				return true;
		return false;
	}
	
	/**
	 * Exact, case-sensitive comparison with the rendered text; for a map value that text is its
	 * "value" entry.
	 */
	public boolean hasEmail(String email) {
		for (int i = 0; i < userDetails.size(); i++) {
			Detail detail = userDetails.get(i);
			if (detail.isEmail() && email.equals(detail.toString()))
				return true;
		}
		for (int i = 0; i < customDetails.size(); i++) {
			Detail detail = customDetails.get(i);
			if (detail.isEmail() && email.equals(detail.toString()))
				return true;
		}
		return false;
	}

	public boolean hasEmail() {
		for (int i = 0; i < userDetails.size(); i++) 
			if (userDetails.get(i).isEmail()) 
				return true;
		for (int i = 0; i < customDetails.size(); i++) 
			if (customDetails.get(i).isEmail()) 
				return true;
		return false;
	}

	/**
	 * Returns a new list in reverse storage order, leaving out activities of type "update".
	 */
	public List<Activity> getActivities() {
		List<Activity> list = new ArrayList<Activity>();
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i);
			if (!activity.getType().equals("update"))
				list.add(activity);
		}
		return list;
	}

	protected void addActivities(List<Activity> list) {
		for (int i = 0; i < list.size(); i++) 
			addActivity(list.get(i));
		for (Iterator<ContactEventListener> it = listeners.iterator(); it.hasNext();) {
			it.next().dataChanged(this);
		}
	}

	/**
	 * An existing equal entry is replaced in place and keeps its position. The activity is then
	 * stamped with this contact's userid.
	 */
	protected void addActivity(Activity activity) {
		int pos = activities.indexOf(activity);
		if (pos == -1) 
			activities.add(activity);
		else 
			activities.set(pos, activity);
		activity.setUserId(userid);
	}

	/**
	 * Only details flagged as phone or email are included.
	 */
	protected Map getCustomContactsMap() {
		return getDetailsMap(customDetails, true);
	}

	protected Map getCustomDetailsMap() {
		Map map = getDetailsMap(customDetails, false);
		map.put("tags", tags);
		return map;
	}

	/**
	 * Adds the settings map and the tags list under "settings" and "tags" as well.
	 */
	protected Map getUserDetailsMap() {
		Map map = getDetailsMap(userDetails, false);
		map.put("settings", settings);
		map.put("tags", tags);
		return map;
	}

	/**
	 * Keys are lower-cased labels and values come from getValue, so phones appear normalized.
	 * Repeated labels gather into a Vector: two Phone details give {"phone": [a, b]}, while one
	 * gives {"phone": a}.
	 */
	private Map getDetailsMap(List<Detail> details, boolean contacts) {
		Map map = new HashMap();
		for (int i = 0; i < details.size(); i++) {
			Detail detail = details.get(i);
			if (!contacts || detail.phone || detail.email) {
				String key = detail.getLabel().toLowerCase();
				Object value = detail.getValue();
				Object existing = map.get(key);
				if (existing instanceof Vector) {
					((Vector) existing).add(value);
					value = existing;
				} else if (existing != null)  {
					Vector values = new Vector();
					values.add(existing);
					values.add(value);
					value = values;
				}
				map.put(key, value);
			}
		}
		return map;
	}

	/**
	 * Builds vCard 4.0 text with CRLF line ends. getDetail returns a placeholder instead of null,
	 * so ORG, TITLE and URL lines are written even when blank, and FN reads "null" when no name
	 * part exists. A "BusinessMobile" phone becomes "TEL;TYPE=voice, cell, work", and a
	 * "PrivateFax" becomes "TEL;TYPE=fax, home".
	 */
	public String toVcard() {
		getName();
		
		String vcard = "BEGIN:VCARD\r\nVERSION:4.0\r\n" 
				+ "N:" + getName() + "\r\n";
		vcard += "FN:" + getFullName() + "\r\n";
		Detail org = getDetail(ORGANIZATION);
		if (org != null)
			vcard += "ORG:" + org + "\r\n";
		Detail title = getDetail(JOBTITLE);
		if (title != null)
			vcard += "TITLE:" + title + "\r\n";
		List emails = getEmailDetails();
		for (int i = 0; i < emails.size(); i++)
			vcard += "EMAIL;TYPE=INTERNET:" + ((Detail) emails.get(i)).toString() + "\r\n";
		String type = null;
		List<Detail> phones = getPhoneDetails();
		for (int i = 0; i < phones.size(); i++) {
			String name = phones.get(i).label.toLowerCase();
			if (name.contains("mobile"))
				type = "TEL;TYPE=voice, cell";
			else 
				type = "TEL;TYPE=voice";
			if (name.startsWith("business"))
				type += ", work";
			else if (name.contains("private"))
				type += ", home";
			vcard += type + ":" + phones.get(i).toString() + "\r\n";
		}
		List faxes = getFaxDetails();
		for (int i = 0; i < faxes.size(); i++) {
			String name = ((Detail) faxes.get(i)).label.toLowerCase();
			if (name.startsWith("business"))
				type = "TEL;TYPE=fax, work";
			else if (name.contains("private"))
				type = "TEL;TYPE=fax, home";
			else 
				type = "TEL;TYPE=fax";
			vcard += type + ":" + ((Detail) faxes.get(i)).toString() + "\r\n";
		}
		Detail www = getDetail(WEB);
		if (www != null)
			vcard += "URL:" + www + "\r\n";
		vcard += "END:VCARD\r\n";
		return vcard;
	}

	/**
	 * Blank template details offered for adding. Organization, Department, JobTitle, Birthday and
	 * Language appear only when the contact has no custom detail of that label; the phone, email,
	 * fax, web, SIP, Facebook and address templates are offered every time.
	 */
	public List<Detail> getAvailableCustomDetails() {
		List<Detail> details = new Vector<Detail>();
		
		if (getCustomDetail(ORGANIZATION) == null)
			details.add(new Detail(ORGANIZATION, ""));
		if (getCustomDetail(DEPARTMENT) == null)
			details.add(new Detail(DEPARTMENT, ""));
		if (getCustomDetail(JOBTITLE) == null)
			details.add(new Detail(JOBTITLE, ""));
		details.add(new Detail(MOBILE, ""));
		details.add(new Detail(BUSINESSMOBILE, ""));
		details.add(new Detail(PRIVATEMOBILE, ""));
		details.add(new Detail(PHONE, ""));
		details.add(new Detail(BUSINESSPHONE, ""));
		details.add(new Detail(PRIVATEPHONE, ""));
		details.add(new Detail(EMAIL, ""));
		details.add(new Detail(BUSINESSEMAIL, ""));
		details.add(new Detail(PRIVATEEMAIL, ""));
		details.add(new Detail(FAX, ""));
		details.add(new Detail(BUSINESSFAX, ""));
		details.add(new Detail(PRIVATEFAX, ""));
		details.add(new Detail(WEB, ""));
		details.add(new Detail(SIP, ""));
		details.add(new Detail("Facebook", ""));
		details.add(new Detail(ADDRESS, ""));
		details.add(new Detail(BUSINESSADDRESS, ""));
		details.add(new Detail(PRIVATEADDRESS, ""));
		if (getCustomDetail(BIRTHDAY) == null)
			details.add(new Detail(BIRTHDAY, ""));
		if (getCustomDetail(LANGUAGE) == null)
			details.add(new Detail(LANGUAGE, ""));
		return details;
	}
	
	/**
	 * Keys outside the Organization to Language group are offered every time; keys in that group
	 * are offered only when neither detail list already holds them.
	 */
	public List<Detail> getAvailableCustomDetails(String[] keys) {
		List<Detail> details = new Vector<Detail>();
		for (int i = 0; i < keys.length; i++) {
			if ((!keys[i].equals(ORGANIZATION) && !keys[i].equals(DEPARTMENT) 
					&& !keys[i].equals(JOBTITLE) && !keys[i].equals(COMPANY) 
					&& !keys[i].equals(POSITION) && !keys[i].equals(ABOUT) 
					&& !keys[i].equals(BIRTHDAY)  && !keys[i].equals(COUNTRY)  
					&& !keys[i].equals(LANGUAGE)) 
					|| (getCustomDetail(keys[i]) == null && getUserDetail(keys[i]) == null))
				details.add(new Detail(keys[i], ""));
		}
		return details;
	}
	
	/**
	 * Linear search: "businessphone" becomes "BusinessPhone", and a label not in KEYS is returned
	 * unchanged.
	 */
	private String getNormalizedLabel(String label)
	{
		for (int i = 0; i < KEYS.length; i++) {
			if (label.equalsIgnoreCase(KEYS[i]))
				return KEYS[i];
		}
		return label;
	}
	
	/**
	 * Returns the same live list as getUserDetails().
	 */
	public List<Detail> getUserDetailList()
	{
		return userDetails;
	}
}
