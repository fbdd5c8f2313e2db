/*
 * Holds one contact of a contact book: a raw property map plus two lists of labelled details, user
 * details built from the "info" entry and custom details built from "usinfo". The map-taking
 * constructors read id, number, status, status timestamp, presence state and note out of the map,
 * then build both detail lists. setProperty and updateProperties rebuild a list whenever "info" or
 * "usinfo" is replaced. Name and name details are looked up in the map first and in the detail
 * lists after that. A state of -1 marks a custom contact, which changes how name details,
 * description and user ID are resolved. The inner Detail class classifies each label as phone,
 * mobile, fax, email or header, and reduces phone values to bare digits for matching.
 */
package smile.m1project.contacts.contactbook;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.smile.JSONArray;
import org.json.smile.JSONObject;

import smile.cti.client.ContactEventListener;

/**
 * Ordered through compareTo and compared for equality by getUserID; compareTo casts its argument,
 * so it only accepts other MyContactInfo instances.
 */
public class MyContactInfo implements Comparable {
    
    /** Status value that is sorted as if it were 3.5. */
    public static final int STATUS_PERMANENT = 9;
    
    /**
     * The index of a label in this array becomes the priority of a Detail with that label, so
     * "Organization" gets 0 and "Mobile" gets 3. Labels not listed here get Integer.MAX_VALUE and
     * sort after every listed one.
     */
    private static final String[] KEYS = { "Organization", "Department", "JobTitle", "Mobile", "BusinessMobile", "PrivateMobile", "BusinessPhone",
            "Phone", "PrivatePhone", "SIP", "Email", "BusinessEmail", "PrivateEmail", "Web", "BusinessWeb", "PrivateWeb", "Fax", "BusinessFax",
            "PrivateFax", "Address", "BusinessAddress", "PrivateAddress", "Birthday", "Language" };
            
    /**
     * Maps each KEYS label to its Integer index; filled once by the static block below and read by
     * every Detail constructor.
     */
    private static HashMap keys;
    private File imageFile;
    private boolean selected;
    /**
     * Stays -1, meaning a custom contact, unless the properties carry an Integer under "state".
     */
    private int state = -1;
    /**
     * Defaults to the creation time of this object unless a "sttime" value is supplied.
     */
    private long sttime = System.currentTimeMillis();
    private Vector<Detail> userDetails = new Vector<Detail>();
    private Vector<Detail> customDetails = new Vector<Detail>();
    private Set<ContactEventListener> listeners = new HashSet<ContactEventListener>();
    public int num=0;
    
    /**
     * The map handed to the constructor is kept as is, and the constructor removes "status",
     * "sttime", "state" and "note" from that same map.
     */
    private Map properties;
    private String userid;
    private String number;
    private boolean owner;
    public String id;
    private int status;
    private String note;

    static {
        keys = new HashMap();
        for (int i = 0; i < KEYS.length; i++) {
            keys.put(KEYS[i], Integer.valueOf(i));
        }
    }

    /**
     * Leaves userid and number null and state at -1, so the result is a custom contact.
     */
    public MyContactInfo() {
       
        properties = new HashMap();
    }

    protected MyContactInfo(String userid) {
        this.userid = userid;
        number = userid;
        properties = new HashMap();
    }

    protected MyContactInfo(String userid, Map properties, boolean owner) {
        this.owner = owner;
        this.properties = properties;
        this.userid = userid;
        // An empty user ID is treated as absent, so getUserID falls back to id.
        if ("".equals(userid)) {
            this.userid = null;
        }
        // "oid" takes precedence over "id" when both are present.
        id = (String) properties.get("oid");
        if (id == null) {
            id = (String) properties.get("id");
        }
        // Without an "ext" entry the contact is dialled by its user ID.
        number = (String) properties.get("ext");
        if (number == null) {
            number = this.userid;
        }
        // These transient values are removed rather than read, so they never stay in properties; a
        // non-Integer status leaves the field at 0.
        Object status = properties.remove("status");
        if (status instanceof Integer) {
            this.status = ((Integer) status).intValue();
        }
        Object sttime = properties.remove("sttime");
        if (sttime != null) {
            // The cast requires a Long; any other non-null type throws ClassCastException.
            this.sttime = ((Long) sttime).longValue();
        }
        Object state = properties.remove("state");
        if (state instanceof Integer) {
            this.state = ((Integer) state).intValue();
        }
        
        Object note = properties.remove("note");
        if (note != null) {
            this.note = (String) note;
        }

        // owner and userid are assigned above before the details are built, because each Detail
        // reads them to set its uid and editable flags. "info" may arrive as a JSONObject or as a
        // plain Map.
        Object oi = properties.get("info");
        if (oi != null) {
            if (oi instanceof JSONObject) {
                oi = ((JSONObject) oi).getMap();
            }
            buildUserDetails((Map) oi);
        }
        Object uinf = properties.get("usinfo");
        if (uinf != null) {
            if (uinf instanceof JSONObject) {
                uinf = ((JSONObject) uinf).getMap();
            }
            buildCustomDetails((Map) uinf);
        }
    }

    
    protected MyContactInfo(Map properties) {
        this(properties, false);
    }

    /**
     * Constructs a new instance of this class with the provided parameters.
     * 
     * @param properties
     *            the properties to assign to the instance.
     */
    protected MyContactInfo(Map properties, boolean owner) {
        // "userid" is removed from the map here, so it does not also remain as a property.
        this((String) properties.remove("userid"), properties, owner);
    }

    protected MyContactInfo(String userid, Map properties) {
        this(userid, properties, false);
    }

    /**
     * Clears the list first, so each call replaces the previous user details. A JSONArray value
     * yields one Detail per element, all with the same label. Details are built with add set to
     * true, so they are editable only when this contact is the owner.
     */
    protected void buildUserDetails(Map props) {
        userDetails.clear();
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
            String label = (String) it.next();
            Object value = props.get(label);
            if (value instanceof JSONArray) {
                List list = ((JSONArray) value).getList();
                for (int i = 0; i < list.size(); i++) {
                    Detail d = new Detail(label, list.get(i), true);
                    userDetails.add(d);
                }
            } else {
                Detail d = new Detail(label, value, true);
                userDetails.add(d);
            }
        }
    }

    /**
     * Same expansion as buildUserDetails, but with add set to false, so these details stay
     * editable unless they hold the user ID.
     */
    protected void buildCustomDetails(Map props) {
        customDetails.clear();
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
            String label = (String) it.next();
            Object value = props.get(label);
            if (value instanceof JSONArray) {
                List list = ((JSONArray) value).getList();
                for (int i = 0; i < list.size(); i++) {
                    Detail d = new Detail(label, list.get(i));
                    customDetails.add(d);
                }
            } else {
                Detail d = new Detail(label, value);
                customDetails.add(d);
            }
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Rebuilds the custom details from the stored "usinfo" entry and discards in-memory additions
     * or removals. Without such an entry the current list is kept.
     */
    public void restoreCustomDetails() {
        Object uinf = properties.get("usinfo");
        if (uinf != null) {
            if (uinf instanceof JSONObject) {
                uinf = ((JSONObject) uinf).getMap();
            }
            buildCustomDetails((Map) uinf);
        }
    }

    public void addListener(ContactEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ContactEventListener listener) {
        listeners.remove(listener);
    }

    public File getImageFile() {
        return imageFile;
    }

    /**
     * Falls back in this order: "name", "displayname", first and last name joined by a space,
     * number, userid. For example, with no names in the map, a first name of "Ann" and a last name
     * of "Lee" give "Ann Lee", and a last name alone gives "Lee". The detail lookups can append
     * empty name details to customDetails as a side effect.
     */
    public String getName() {
        String name = (String) properties.get("name");
        if (name == null || name.length() == 0) {
            name = (String) properties.get("displayname");
        }
        if (name == null || name.length() == 0) {
            name = (String) getFirstNameDetail().value;
            String tmp = (String) getLastNameDetail().value;
            if (name != null && name.length() > 0) {
        	if (tmp != null && tmp.length() > 0) {
        	    name += " " + tmp;
        	}
            } else {
        	name = tmp;
            }
        }
        
        if ((name == null || name.length() == 0)) {
            name = number;
        }

        return (name != null) ? name : userid;
    }

    /**
     * A "group" property wins over the custom "About" detail.
     */
    public String getDescription() {
        String desc = (String) properties.get("group");
        if (desc != null) {
            return desc;
        }
        Detail d = getCustomDetail("About");
        if (d != null) {
            return d.toString();
        }
        return null;
    }

    /**
     * For a custom contact, returns the stored "About" detail and creates and keeps an empty one
     * if none exists. Other contacts get a fresh "User ID" detail that is not stored and never
     * editable.
     */
    public Detail getDescriptionDetail() {
        Detail d;
        if (state == -1) {
            d = getCustomDetail("About");
            if (d == null) {
                d = new Detail("About", "");
                customDetails.add(d);
            }
        } else {
            d = new Detail("User ID", userid, true);
        }
        return d;
    }
    
    /**
     * A "firstname" property yields a new detail on each call that is not stored, so edits to it
     * are not kept. Otherwise a custom contact uses or creates an empty custom detail. Other
     * contacts try user details, then custom details, and finally store a null-valued detail.
     */
    public Detail getFirstNameDetail() {
        String fn = (String) properties.get("firstname");
        if (fn != null) {
            return new Detail("FirstName", fn, true);
        }
        Detail d;
        if (state == -1) {
            d = getCustomDetail("FirstName");
            if (d == null) {
                d = new Detail("FirstName", "");
                customDetails.add(d);
            }
        } else {
        	d = getUserDetail("FirstName");
        	if (d == null) {
        		d = getCustomDetail("FirstName");
        	}
        	if (d == null) {
        		d = new Detail("FirstName", null, true);
        		customDetails.add(d);
        	}
        }
        return d;
    }

    /**
     * Mirrors getFirstNameDetail for "lastname" and the "LastName" label.
     */
    public Detail getLastNameDetail() {
        String ln = (String) properties.get("lastname");
        if (ln != null) {
            return new Detail("LastName", ln, true);
        }
        Detail d;
        if (state == -1) {
            d = getCustomDetail("LastName");
            if (d == null) {
                d = new Detail("LastName", "");
                customDetails.add(d);
            }
        } else {
        	d = getUserDetail("LastName");
    		if (d == null) {
    			d = getCustomDetail("LastName");
    		}
    		if (d == null) {
    			d = new Detail("LastName", null, true);
    			customDetails.add(d);
    		}
        }
        return d;
    }

    protected Map getProperties() {
        return properties;
    }

    /**
     * Gets the <code>Object</code> associated with the passed
     * attribute name.
     * 
     * @param name
     *            the name of the property.
     * @return the associated property.
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Gets the <code>Map</code> associated with the passed
     * attribute name.
     * 
     * @param name
     *            the name of the property.
     * @return the associated property.
     */
    protected Map getPropertiesMap(String name) {
        // Converts a JSONObject to its Map; any other non-null value must already be a Map, or the
        // cast throws.
        Object value = properties.get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).getMap();
        } else {
            return (Map) value;
        }
    }

    /**
     * Gets the <code>List</code> associated with the passed
     * attribute name.
     * 
     * @param name
     *            the name of the property.
     * @return the associated property.
     */
    protected List getPropertiesList(String name) {
        // Converts a JSONArray to its List; any other non-null value must already be a List, or
        // the cast throws.
        Object value = properties.get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).getList();
        } else {
            return (List) value;
        }
    }

    public List<Detail> getUserDetails() {
        return userDetails;
    }

    /**
     * Matching ignores case and returns the first hit in list order.
     */
    public Detail getUserDetail(String label) {
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (label.equalsIgnoreCase(d.getLabel())) {
                return d;
            }
        }
        return null;
    }

    public List<Detail> getCustomDetails() {
        return customDetails;
    }

    /**
     * Case-insensitive like getUserDetail; several details may share a label, and only the first
     * is returned.
     */
    public Detail getCustomDetail(String label) {
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (label.equalsIgnoreCase(d.getLabel())) {
        	return d;
            }
        }
        return null;
    }

    
    public void addCustomDetail(Detail d) {
    	customDetails.add(d);
    }

    public void addCustomDetail(String label, Object value) {
        Detail d = new Detail(label, value);
        customDetails.add(d);
    }

    /**
     * If the removed detail held the user ID, the contact loses its user ID, and also its number
     * when that detail was a phone. A later checkUserId call can then choose a new one.
     */
    public void removeCustomDetail(Detail d) {
        customDetails.remove(d);
        if (d.uid) {
            userid = null;
            if (d.phone) {
                number = null;
            }
        }
    }

    /**
     * Verifies if this contact is a user
     * 
     * @return true if this contact has no kind or is of kind "user"
     */
    public boolean isUser() {
        String kind = (String) properties.get("kind");
        return (kind == null || "user".equals(kind));
    }

    /**
     * Verifies if this contact is custom
     * 
     * @return true if this contact is custom
     */
    public boolean isCustom() {
        return (state == -1);
    }

    /**
     * Gets the contact presence state. Value is -1 for a custom contact.
     * 
     * @return the contact presence state.
     */
    public int getState() {
        return state;
    }
    
    public String getNote(){
        return note;
    }

    /**
     * Gets the current status associated with this object.
     * 
     * @return the associated status.
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * Gets the timestamp of the status of this contact.
     * 
     * @return the status timestamp
     */
    public long getStatusTimestamp() {
    	return sttime;
    }


    /**
     * Gets the unique id for this contact item.
     * 
     * @return the object id.
     */
    public String getId() {
        return id;
    }


    /**
     * Gets the unique user ID of this contact.
     * 
     * @return a string containing the contact user identifier
     */
    public String getUserID() {
        return (userid != null) ? userid : id;
    }

    /**
     * Gets the number of this contact.
     * 
     * @return a string containing the contact number
     */
    public String getNumber() {
        return number;
    }
    
    /**
     * Sets the file associated to the picture of this contact. 
     * 
     * @param  imageFile the file containing the picture image
     */
    public void setImageFile(File imageFile) {
        listeners.iterator();
        this.imageFile = imageFile;
    }
    
    protected void setId(String id) {
        this.id = id;
    }
    
    /**
     * Sets the user ID of this contact.
     * 
     * @param  userid the user ID to set for this contact
     */
    public void setUserId(String userid) {
        this.userid = userid;
    }
    
    /**
     * Sets the number of this contact.
     * 
     * @param  number the number to set for this contact
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Sets the name of this contact.
     * 
     * @param  name the name to set for this contact
     */
    public void setName(String name) {
        properties.put("name", name);
    }

    
    /**
     * "info" and "usinfo" rebuild their detail lists, and the converted Map is what gets stored.
     * Every other key is stored unchanged.
     */
    protected void setProperty(String name, Object value) {
        if (name.equals("info")) {
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).getMap();
            }
            buildUserDetails((Map) value);
        } else if (name.equals("usinfo")) {
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).getMap();
            }
            buildCustomDetails((Map) value);
        }
        properties.put(name, value);
    }

    /**
     * Each entry goes through setProperty. Keys such as "status" or "state" only land in the map
     * and do not change the status or state fields.
     */
    public void updateProperties(Map props) {
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            setProperty(key, props.get(key));
        }
    }

    protected void setNote(String note){
        this.note = note;
    }
    
    /**
     * Sets the current status associated with this object.
     */
    protected void setStatus(int status) {
        this.status = status;
    }
    
    /**
     * Any contact carrying a "kind" property, whatever its value, cannot be deleted.
     */
    public boolean canBeDeleted() {
        return !properties.containsKey("kind");
    }

    /**
     * Verifies if messages can be sent to this contact item.
     * 
     * @return true if messages can be sent to this contact.
     */
    public boolean canReceiveMessages() {
        String kind = (String) getProperty("kind");
        // Parsed as (kind == null && state != -1) || kind is "user". So a kind-less custom contact
        // cannot receive messages, while a "user" contact can in any state.
        return kind == null && (state != -1) || "user".equals(kind);
    }

    /**
     * Verifies if a call can be placed to this contact item.
     * 
     * @return true if a call can be placed to this contact, false otherwise.
     */
    public boolean canReceiveCalls() {
        return (number != null);
    }

    public String toString() {
        return getName();
    }

    /**
     * Contacts with neither userid nor id are equal only to themselves; hashCode follows the same
     * rule, which keeps the two consistent.
     */
    public boolean equals(Object o) {
        if (!(o instanceof MyContactInfo)) {
            return false;
        }
        String u = getUserID();
        return (u != null) ? u.equals(((MyContactInfo) o).getUserID()) : this == o;
    }

    public int hashCode() {
        String u = getUserID();
        return (u != null) ? u.hashCode() : System.identityHashCode(this);
    }

    /**
     * Contacts with a positive state come before those with state 0 or below. Next, a higher
     * status comes first, with STATUS_PERMANENT ranked as 3.5. For example, with both states at 1,
     * status 4 sorts before status 9, and status 9 sorts before status 3. Next a higher state
     * comes first, and finally names are compared ignoring case.
     */
    public int compareTo(Object o) {
        int thisState = state;
        int otherState = ((MyContactInfo) o).state;
        if (thisState <= 0 && otherState > 0) {
            return 1;
        }
        if (otherState <= 0 && thisState > 0) {
            return -1;
        }
        float thisStatus = status != STATUS_PERMANENT ? status : 3.5f;
        float otherStatus = ((MyContactInfo) o).status != STATUS_PERMANENT ? ((MyContactInfo) o).status : 3.5f;
        if (thisStatus < otherStatus) {
            return 1;
        }
        if (thisStatus > otherStatus) {
            return -1;
        }
        if (thisState < otherState) {
            return 1;
        }
        if (thisState > otherState) {
            return -1;
        }
        return toString().compareToIgnoreCase(o.toString());
    }

    /**
     * Only custom contacts are resolved here; others return userid unchanged. The first custom
     * detail flagged as user ID wins outright. Otherwise the first phone detail is remembered,
     * replaced by the first mobile one seen after a non-mobile, along with the first email detail.
     */
    protected String checkUserId() {
        if (state != -1) {
            return userid;
        }
        Detail nd = null;
        Detail ed = null;
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (d.uid) {
                userid = (String) d.value;
                if (d.phone) {
                    number = userid;
                }
                return userid;
            } else if (d.phone && (nd == null || (!nd.mobile && d.mobile))) {
                nd = d;
            } else if (ed == null && d.email) {
                ed = d;
            }
        }
        // An existing user ID is kept. A phone detail is preferred over email and also becomes the
        // number. For example, Phone "123", Mobile "456" and Email "a@b" give userid and number
        // "456".
        if (userid == null) {
            if (nd != null) {
                number = userid = (String) nd.value;
            } else if (ed != null) {
                userid = (String) ed.value;
            }
        }
        return userid;
    }

    /**
     * nr must not be null. It is compared exactly with number, then with the separator-free
     * phoneNumber of every phone detail. So nr "493012345" matches a detail whose value is "+49
     * (30) 123-45".
     */
    protected boolean hasPhoneNumber(String nr) {
        if (nr.equals(number)) {
            return true;
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (d.isPhoneNumber() && nr.equals(d.getPhoneNumber())) {
                return true;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (d.isPhoneNumber() && nr.equals(d.getPhoneNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups custom details by label: a single value is stored as is, and a second value with the
     * same label turns the entry into a Vector holding both. For example, two "Email" details give
     * one Vector entry.
     */
    protected Map getCustomDetailsMap() {
        HashMap map = new HashMap();
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            String label = d.getLabel();
            Object value = d.getValue();
            Object existing = map.get(label);
            if (existing instanceof Vector) {
                ((Vector) existing).add(value);
                value = existing;
            } else if (existing != null) {
                Vector v = new Vector();
                v.add(existing);
                v.add(value);
                value = v;
            }
            map.put(label, value);
        }
        return map;
    }

    /**
     * Single-valued labels are offered only while the contact lacks them; phone, email, fax, web
     * and address labels are always offered. The returned details are new, empty and not added to
     * this contact.
     */
    public Detail[] getAvailableCustomDetails() {
        Vector v = new Vector();
        if (getCustomDetail("Organization") == null) {
            v.addElement(new Detail("Organization", ""));
        }
        if (getCustomDetail("Department") == null) {
            v.addElement(new Detail("Department", ""));
        }
        if (getCustomDetail("JobTitle") == null) {
            v.addElement(new Detail("JobTitle", ""));
        }
        v.addElement(new Detail("Mobile", ""));
        v.addElement(new Detail("BusinessMobile", ""));
        v.addElement(new Detail("PrivateMobile", ""));
        v.addElement(new Detail("Phone", ""));
        v.addElement(new Detail("BusinessPhone", ""));
        v.addElement(new Detail("PrivatePhone", ""));
        v.addElement(new Detail("Email", ""));
        v.addElement(new Detail("BusinessEmail", ""));
        v.addElement(new Detail("PrivateEmail", ""));
        v.addElement(new Detail("Fax", ""));
        v.addElement(new Detail("BusinessFax", ""));
        v.addElement(new Detail("PrivateFax", ""));
        v.addElement(new Detail("Web", ""));
        v.addElement(new Detail("SIP", ""));
        v.addElement(new Detail("Facebook", ""));
        v.addElement(new Detail("Address", ""));
        v.addElement(new Detail("BusinessAddress", ""));
        v.addElement(new Detail("PrivateAddress", ""));
        if (getCustomDetail("Birthday") == null) {
            v.addElement(new Detail("Birthday", ""));
        }
        if (getCustomDetail("Language") == null) {
            v.addElement(new Detail("Language", ""));
        }
        Detail[] res = new Detail[v.size()];
        v.copyInto(res);
        return res;
    }

    /**
     * Non-static, because the constructor reads the enclosing contact's userid and owner. The
     * flags are computed once, and setValue does not recompute them.
     */
    public class Detail implements Comparable {
        String label;
        Object value;
        boolean header;
        boolean mobile;
        boolean phone;
        boolean fax;
        boolean email;
        boolean uid;
        String phoneNumber;
        int priority;
        boolean editable;

        protected Detail(String label, Object value) {
            this(label, value, false);
        }

        protected Detail(String label, Object value, boolean add) {
            this.label = label;
            this.value = value;
            // FirstName and LastName are matched ignoring case, while "About" must match exactly.
            header = label.equalsIgnoreCase("FirstName") || this.label.equalsIgnoreCase("LastName") || this.label.equals("About");
            mobile = this.label.equals("Mobile") || this.label.equals("BusinessMobile") || this.label.equals("PrivateMobile");
            phone = mobile || this.label.equals("Phone") || this.label.equals("BusinessPhone") || this.label.equals("PrivatePhone");
            fax = this.label.equals("Fax") || this.label.equals("BusinessFax") || this.label.equals("PrivateFax");
            email = this.label.equals("Email") || this.label.equals("BusinessEmail") || this.label.equals("PrivateEmail");
            // Compared against the user ID at construction time; later changes to userid do not
            // update this flag.
            uid = value != null && value.equals(userid);
            // Phone values must be Strings. The tokens are joined with every listed separator
            // dropped, so "+49 (30) 123-45" becomes "493012345". An empty value leaves phoneNumber
            // null.
            if (phone && ((String) this.value).length() > 0) {
                StringTokenizer st = new StringTokenizer(((String) this.value), "-+()_.,<> ");
                phoneNumber = st.hasMoreTokens() ? st.nextToken() : null;
                while (st.hasMoreTokens()) {
                    phoneNumber += st.nextToken();
                }
            }
            Object p = keys.get(label);
            if (p != null) {
                priority = ((Integer) p).intValue();
            } else {
                priority = Integer.MAX_VALUE;
            }
            // Details built with add set to false are editable unless they hold the user ID or are
            // labelled "User ID". Details built with add set to true additionally require this
            // contact to be the owner.
            editable = (!add || owner) && !uid && !this.label.equals("User ID"); 
        }

        public String getLabel() {
            return label;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object v) {
            value = v;
        }

        public boolean isEditable() {
            return editable;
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

        protected boolean isUserId() {
            return uid;
        }

        protected String getPhoneNumber() {
            return phoneNumber;
        }

        public String toString() {
            if (value == null) {
                return "";
            }
            if (value instanceof String) {
                return (String) value;
            }
            if (label.equals("Birthday")) {
                // A Birthday is expected to be a Number of epoch milliseconds, formatted as a
                // medium date in the default locale.
                return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(((Number) value).longValue()));
            }
            return value.toString();
        }

        /**
         * A detail whose value equals the contact's user ID sorts ahead of all others. Otherwise
         * details follow their KEYS index. Two details of equal priority compare as equal.
         */
        public int compareTo(Object o) {
            if (uid != ((Detail) o).uid) {
                return uid ? -1 : 1;
            }
            if (priority == ((Detail) o).priority) {
                return 0;
            }
            return (priority > ((Detail) o).priority) ? 1 : -1;
        }
    }
    
}
