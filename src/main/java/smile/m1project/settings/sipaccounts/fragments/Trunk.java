/*
 * Serializable value object that holds the same SIP trunk fields the fragments pass around as
 * maps, with conversion from and to that map form.
 */
package smile.m1project.settings.sipaccounts.fragments;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Trunk implements Serializable {
    /**
     * Fixed so that serialized instances keep a stable version identifier.
     */
    static final long serialVersionUID = 2385198523581235015L;

    public String id;
    public String user;
    public String domain;
    public String auth;
    public String pass;
    public String paddr;
    public String pauth;
    public String ppass;
    public int state;

    public String name;

    public Trunk(){
        // The default id is the creation time in milliseconds as a decimal string, so two trunks
        // created in the same millisecond share an id.
        id = String.valueOf(System.currentTimeMillis());
    }
    public Trunk( Map tr ){

        // The id is read from the "oid" key, not "id". If "state" is missing, unboxing null throws
        // NullPointerException.
        id = (String)tr.get("oid");
        user = (String)tr.get("user");
        domain = (String)tr.get("domain");
        auth = (String)tr.get("auth");
        pass = (String)tr.get("pass");
        state = (int)tr.get("state");
        paddr = (String)tr.get("paddr");
        pauth = (String)tr.get("pauth");
        ppass = (String)tr.get("ppass");

    }
    /**
     * Only non-null fields are copied, and id is left out. state is always put as 0, which the
     * list adapter shows as unchecked.
     */
    public Map getMap(){

        Map map = new HashMap();
        if(name != null) map.put("name",name);
        if(user != null) map.put("user",user);
        if(domain != null)  map.put("domain",domain);
        if(auth != null)  map.put("auth",auth);
        if(pass != null) map.put("pass",pass);
        if(paddr != null) map.put("paddr",paddr);
        if(pauth != null)  map.put("pauth",pauth);
        if(ppass != null) map.put("ppass",ppass);
        map.put("state",0);

        return map;
    }

    @Override
    public String toString() {
        // Returns null when no name has been set.
        return name;
    }
}
