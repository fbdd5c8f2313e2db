package smile.cti.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager {
    private File filedir;
    private KeyStore keyStore;
    private ContactInfo myInfo;
    private boolean online;
    protected ServerConnector server;
    private boolean startedOnline;
    private int messagesByRequest = 15;
    protected ClientConnector client;
    private Map localProperties;
    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions;

    /**
     * Executed on outgoing call request.
     * @param trunk cloud PBX trunk name, empty string means no call is made
     * @param number called party number
     * @param conf call option passed to the server
     */
    public void makeCall(String trunk, String number, boolean conf) {
        // An empty trunk name means no call is placed and nothing is sent to the server.
        if (trunk.length() == 0) {
            return;
        }
        String to = getTrunkNumber(trunk, number);
        makeCall(to, conf);
    }
            
    private void makeCall(String to, boolean conf) {
        server.makeCall(to, conf);
    }
    
    /**
     * Executed to get available SIP trunks.
     * @param number called party number
     * @return list of trunks names
    */
    public List getTrunks(String number) {
        return getSIPTrunks();
    }
    
    /**
     * Executed to get default SIP trunk name.
     * @return default trunk name
     */
    public String getDefaultSIPTrunk() {
        String trunkName = null;
        
        if (myInfo != null) {
            List trunks = (List) myInfo.getProperty("trunks");
            if (trunks != null) {
                Map trunk = null;
                // If several trunks are flagged default, the last one in the list wins. The flag
                // must be Boolean.TRUE; other values are ignored.
                for (int i = 0; i < trunks.size(); i++) {
                    trunk = (Map) trunks.get(i);
                    if (Boolean.TRUE.equals(trunk.get("default"))) {
                        trunkName = (String) trunk.get("name");
                    }
                }
            }
        }
        // Falls back to the service trunk name from local properties.
        if (trunkName == null) {
            trunkName = (String) localProperties.get("serviceTrunkName");
        }
        return trunkName;
    }
    
    /**
     * Executed to set default SIP trunk name.
     * @param trunkName default trunk name
     */
    public void setDefaultSIPTrunk(String trunkName) {
        List trunks = (List) myInfo.getProperty("trunks");
        if (trunks == null) {
            return;
        }
        // Flags every trunk with the given name and clears the flag on all others, then persists
        // the change. trunkName must not be null.
        for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map) trunks.get(i);
            if (trunkName.equals(trunk.get("name"))) {
                trunk.put("default", true);
            } else {
                trunk.remove("default");
            }
        }
        saveObjects();
    }

    /**
     * Executed to get list for available SIP trunk names.
     * @return list of trunk names
     */
    public List getSIPTrunks() {
        List list = new ArrayList();

        // The service trunk, if any, is listed first, ahead of the user's trunks.
        String trunkName = (String) getProperty("serviceTrunkName");
        if (trunkName != null) {
            list.add(trunkName);
        }
        if (myInfo != null) {
            List trunks = (List) myInfo.getProperty("trunks");
            if (trunks != null) {
                for (int i = 0; i < trunks.size(); i++) {
                    Map trunk = (Map) trunks.get(i);
                    // Only a state equal to Integer 1 counts as available; the value must be an
                    // Integer, not another number type.
                    if (new Integer(1).equals(trunk.get("state"))) {
                        list.add(trunk.get("name"));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Executed to get list for available SIP trunk names with SMS enabled.
     * @return list of trunk names
     */
    public List getSIPTrunksForSMS() {
        List list = new ArrayList();

        // Unlike getSIPTrunks, the service trunk is never included here.
        if (myInfo != null) {
            List trunks = (List) myInfo.getProperty("trunks");
            if (trunks != null) {
                for (int i = 0; i < trunks.size(); i++) {
                    Map trunk = (Map) trunks.get(i);
                    if (new Integer(1).equals(trunk.get("state")) &&
                            new Boolean(true).equals(trunk.get("sms"))) {
                        list.add(trunk.get("name"));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Get list of user's SIP accounts from server, or the locally stored list.
     */
    public List getSIPAccounts() throws Exception {
        List trunks = null;
        Object response = sendCommand("getSIPAccounts", new HashMap());
        // A list reply replaces the cached trunks in memory without saving them. Any other reply
        // falls back to the cache, or an empty list.
        if (response instanceof List) {
            trunks = (List) response;
            myInfo.setProperty("trunks", trunks);
        } else {
            trunks = (List) myInfo.getProperty("trunks");
            if (trunks == null) {
                trunks = new ArrayList();
            }
        }
        return trunks;
    }

    /**
     * Add new SIP account to the server.
     */
    public Map setSIPAccount(Map trunk) throws Exception {
        Map response = (Map) sendCommand("setSIPAccount", trunk);
        if (response == null) {
            throw new Exception("CommunicationError");
        }

        Integer state = (Integer) response.get("state");
        // A missing state or -1 is a server rejection; its description becomes the exception
        // message.
        if (state == null || state.intValue() == -1) {
            throw new Exception((String) response.get("description"));
        }

        // The caller's map is changed in place, then cached and saved only after the server
        // accepted it.
        trunk.put("oid", response.get("id"));
        trunk.put("state", state);

        List trunks = (List) myInfo.getProperty("trunks");
        if (trunks == null) {
            trunks = new ArrayList();
            myInfo.setProperty("trunks", trunks);
        }
        trunks.add(trunk);

        saveObjects();

        return trunk;
    }

    /**
     * Update SIP account enable/disable state on the server.
     * @param oid SIP account id
     * @param state new account state
     */
    public void setSIPAccountState(String oid, int state) throws Exception {
        Map args = new HashMap();
        args.put("oid", oid);
        // Any nonzero state is sent as enabled. The local cache is updated only after the
        // indication returned without an exception.
        args.put("enabled", state != 0);
        sendIndication("setSIPAccountState", args);

        List trunks = (List) myInfo.getProperty("trunks");
        for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map) trunks.get(i);
            // Only the first trunk with a matching id is updated.
            if (oid.equals(trunk.get("oid"))) {
                trunk.put("state", state);
                break;
            }
        }

        saveObjects();
    }

    /**
     * Delete SIP account from the server and local cache.
     * @param oid SIP account id
     */
    public void deleteSIPAccount(String oid) throws Exception {
        Map args = new HashMap();
        args.put("oid", oid);
        sendCommand("deleteSIPAccount", args);

        List trunks = (List) myInfo.getProperty("trunks");
        for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map) trunks.get(i);
            if (oid.equals(trunk.get("oid"))) {
                trunks.remove(i);
                break;
            }
        }

        saveObjects();
    }

    /**
     * Get user SIP credentials from the server.
     */
    public Map getSIPCredentials(boolean reset) throws Exception {
        Map args = new HashMap();
        args.put("reset", reset);
        return (Map) sendCommand("getSIPCredentials", args);
    }

    /**
     * Get list of configured email channels.
     */
    public List getEmailChannels() {
        List channels = new Vector();
        boolean addPrimaryEmail = false;
        String primaryEmail = myInfo.getPrimaryEmail();
        if (primaryEmail != null && primaryEmail.length() > 0) {
            addPrimaryEmail = true;
        }
        if (online) {
            try {
                Map args = new HashMap();
                args.put("type", "Email");
                List list = (List) sendCommand("getChannels", args);
                for (int i = 0; i < list.size(); i++) {
                    Map channel = (Map) list.get(i);
                    channels.add(channel);
                    // The primary email is added as a private channel unless the server already
                    // lists a channel with the same profile id, compared ignoring case. Offline,
                    // or when the request fails, only the primary email is returned.
                    if (primaryEmail != null && primaryEmail.equalsIgnoreCase(
                            (String) channel.get("profileid"))) {
                        addPrimaryEmail = false;
                    }
                }
            } catch (Exception ex) {
                ResourceStore.error("getChannels", ex);
            }
        }
        if (addPrimaryEmail) {
            Map channel = new HashMap();
            channel.put("profileid", primaryEmail);
            channel.put("private", true);
            channel.put("name", myInfo.toString());
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Update email channel.
     */
    public String setEmailChannel(Map channel) throws Exception {
        Map args = new HashMap();
        args.put("type", "Email");
        args.put("name", channel.get("name"));
        // The channel's username is sent as the profile id; the whole map also goes along as
        // properties.
        args.put("profileid", channel.get("username"));
        args.put("enabled", channel.get("enabled"));
        args.put("properties", channel);
        return (String) sendCommand("setChannel", args);
    }

    /**
     * Delete email channel.
     */
    public void deleteEmailChannel(String oid) throws Exception {
        Map args = new HashMap();
        args.put("oid", oid);
        sendCommand("deleteChannel", args);
    }

    /**
     * Save user email signature to profile.
     * @param key signature key
     * @param value signature body
     */
    public void setEmailSignature(String key, String value) {
        Map signatures = (Map) myInfo.getProperty("email_signatures");
        if (signatures == null) {
            signatures = new HashMap();
            myInfo.setProperty("email_signatures", signatures);
        }
        // The signature is stored locally before sending, so a failed send is only logged and the
        // local value stays.
        signatures.put(key, value);
        saveProperties();
        try {
            Map args = new HashMap();
            args.put("email_signatures", signatures);
            sendIndication("setProfile", args);
        } catch (Exception ex) {
            ResourceStore.error("setEmailSignature", ex);
        }
    }

    /**
     * Retrieve email signature from user profile.
     * @param key signature key
     */
    public String getEmailSignature(String key) {
        Map signatures = (Map) myInfo.getProperty("email_signatures");
        return (signatures != null) ? (String) signatures.get(key) : null;
    }

    /**
     * Executed on email message read notification.
     */
    public void mailRead(EmailInfo email, SessionInfo session) {
        String sessionId = session.getSessionId();
        // A session without an id is replaced by the session recorded for the email.
        if (sessionId == null) {
            sessionId = email.getSessionId();
            session = (SessionInfo) sessions.get(sessionId);
        }
        Map args = new HashMap();
        args.put("sessionid", sessionId);
        args.put("messageid", email.getId());
        try {
            sendIndication("mailRead", args);
        } catch (Exception ex) {
            // The read state is applied and reported locally only when the indication fails.
            saveSessionMessage(session, (MessageInfo) session.messageRead(args));
            client.sessionUpdated(session);
        }
    }

    /**
     * Executed on message read notification.
     */
    public void adRead(MessageInfo message, SessionInfo session) throws Exception {
        Map args = new HashMap();
        args.put("sessionid", session.getSessionId());
        List list = new ArrayList();
        list.add(message.getId());
        args.put("messages", list);
        sendIndication("messageRead", args);
    }

    /**
     * Executed on message spam report.
     */
    public void markSpam(MessageInfo message) throws Exception {
        // Status 2 is set before sending, so it stays even if the send throws.
        message.setStatus(2);
        Map args = new HashMap();
        args.put("messageid", message.getId());
        sendIndication("markSpam", args);
    }

    /**
     * Add given party to conference.
     */
    public void conferenceAddParty(String confid, String party) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        args.put("party", party);
        sendIndication("conferenceAddParty", args);
    }

    /**
     * Drop given party from conference.
     */
    public void conferenceDropParty(String confid, String party) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        args.put("party", party);
        sendIndication("conferenceDropParty", args);
    }

    /**
     * Set given party as conference current speaker.
     */
    public void conferenceSetSpeaker(String confid, String party) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        args.put("party", party);
        sendIndication("conferenceSetSpeaker", args);
    }

    /**
     * Add given party as conference speaker.
     */
    public void conferenceAddSpeaker(String confid, String party) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        args.put("party", party);
        sendIndication("conferenceAddSpeaker", args);
    }

    /**
     * Remove given party as conference speaker.
     */
    public void conferenceRemoveSpeaker(String confid, String party) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        args.put("party", party);
        sendIndication("conferenceRemoveSpeaker", args);
    }

    /**
     * Close conference for given id.
     */
    public void conferenceClose(String confid) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        sendIndication("conferenceClose", args);
    }

    /**
     * Update conference options.
     */
    public void conferenceSetOptions(Map args) throws Exception {
        sendIndication("conferenceSetOptions", args);
    }

    //--- utility methods -----------------------------

    private Object loadObject(File file) throws Exception {
        return loadObject(new FileInputStream(file));
    }

    /**
     * Reads the whole stream into memory before deserializing; for a CipherInputStream, reading to
     * the end is what consumes the final block.
     */
    private Object loadObject(InputStream input) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int len = -1; (len = input.read(buf)) != -1; ) {
            baos.write(buf, 0, len);
        }
        input.close();

        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
        Object o = ois.readObject();
        ois.close();

        return o;
    }

    /**
     * Serialize object to file.
     * @param file destination file
     * @param o object to write
     */
    public void saveObject(File file, Object o) throws Exception {
        saveObject(new FileOutputStream(file), o);
    }

    /**
     * Serialize object to OutputStream.
     * Closes the stream after writing.
     */
    public void saveObject(OutputStream outputStream, Object o) throws Exception {
        // Holds the object's monitor while it is serialized, so code that also synchronizes on it
        // cannot change it mid-write. Serializing into memory first means a serialization failure
        // throws before any byte reaches the stream.
        synchronized (o) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            oos.flush();
            byte[] b = baos.toByteArray();
            oos.close();

            // The buffer holds 500 * 1024 = 512,000 bytes. Closing it also closes the underlying
            // stream; for a CipherOutputStream that close writes the final cipher block, so it
            // must not be skipped.
            BufferedOutputStream bos = new BufferedOutputStream(outputStream, 500 * 1024);
            bos.write(b);
            bos.close();
        }
    }

    /**
     * Deserialize object from file.
     * @param file object source file
     * @param transformation cipher transformation or null
     * @return deserialized object
     */
    public Object loadObject(File file, String transformation) throws Exception {
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        if (transformation != null) {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, transformation);
            input = new CipherInputStream(input, cipher);
        }
        return loadObject(input);
    }

    /**
     * Serialize object to file.
     * @param file destination file
     * @param o object to write
     * @param transformation cipher transformation or null
     */
    public void saveObject(File file, Object o, String transformation) throws Exception {
        OutputStream output = new FileOutputStream(file);
        if (transformation != null) {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, transformation);
            output = new CipherOutputStream(output, cipher);
        }
        saveObject(output, o);
    }

    /**
     * Deserialize object from local file storage.
     */
    public Object loadObject(String fileName) throws Exception {
        // The "encrypt_data" local property is the cipher transformation. When it is absent, files
        // are read and written unencrypted, so it must match the setting used when a file was
        // written.
        String transformation = (String) localProperties.get("encrypt_data");
        return loadObject(new File(filedir, fileName), transformation);
    }

    /**
     * Serialize object to local file storage.
     */
    public void saveObject(String fileName, Object o) throws Exception {
        String transformation = (String) localProperties.get("encrypt_data");
        saveObject(new File(filedir, fileName), o, transformation);
    }

    /**
     * The key entry "fkey" is protected by the terminal id, separately from the keystore password.
     * A key stored under one terminal id can only be read back with that same id. loadKeyStore
     * must have run first.
     */
    protected Cipher getCipher(int mode, String transformation) throws Exception {
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(
                client.getTerminalId().toCharArray());
        KeyStore.SecretKeyEntry pk = (KeyStore.SecretKeyEntry)
                keyStore.getEntry("fkey", pp);

        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, pk.getSecretKey());
        return cipher;
    }

    /**
     * Loads user keystore for local resource encryption.
     * @param password keystore password
     */
    protected void loadKeyStore(char[] password) throws Exception {
        // An existing ".k" file is opened with the given password; otherwise a new keystore with a
        // fresh AES key is created and written to that file.
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        File file = new File(filedir, ".k");
        if (file.exists()) {
            loadKeystore(file, password);
        } else {
            createKeyStore(file, password);
        }
    }

    private void loadKeystore(File file, char[] password) throws Exception {
        InputStream input = new FileInputStream(file);
        keyStore.load(input, password);
        input.close();
    }

    private void createKeyStore(File file, char[] password) throws Exception {
        // Loading with a null stream initializes an empty keystore, which setEntry requires.
        keyStore.load(null, password);

        byte[] key = Utils.generateCryptoKey(128);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        KeyStore.SecretKeyEntry ssk = new KeyStore.SecretKeyEntry(keySpec);
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(
                client.getTerminalId().toCharArray());
        keyStore.setEntry("fkey", ssk, pp);

        saveKeystore(file, password);
    }

    private void saveKeystore(File file, char[] password) throws Exception {
        FileOutputStream outputStream = new FileOutputStream(file);
        keyStore.store(outputStream, password);
        outputStream.close();
    }

    //--- data loading --------------------------------

    private void loadAvatars() {
        // Sessions get their avatars before contacts, each in sorted order.
        List list = getSorted(sessions.values());
        for (int i = 0; i < list.size(); i++) {
            loadAvatar((SessionInfo) list.get(i));
        }

        list = getSorted(contacts.values());
        for (int i = 0; i < list.size(); i++) {
            loadAvatar((ContactInfo) list.get(i));
        }
    }

    /**
     * Load conversation messages by session.
     * @param session session to load messages for
     * @param to timestamp to load messages back to, or 0
     */
    public void loadMessages(SessionInfo session, long to) {
        // A bound time means load everything back to it; without one a page of messagesByRequest
        // (15) is loaded.
        int count = (to > 0) ? Integer.MAX_VALUE : messagesByRequest;
        loadMessages(session, count, to);
    }

    public void loadMessages(SessionInfo session, int count, long to) {
        loadMessages(session, count, false, to);
    }

    /**
     * Merges stored messages into the session, then asks the server for older history when needed.
     * The last argument is a lower time bound; 0 means stop after count messages instead. In add
     * mode only local storage is read and no remote request is made.
     */
    private void loadMessages(SessionInfo session, int count, boolean add, long since) {
        int localCount = 0;
        long loadEnd = 0;
        List localMessages = loadSessionMessages(session);

        // walk local storage
        if (localMessages != null && localMessages.size() > 0) {
            try {
                List list = new Vector();
                long now = System.currentTimeMillis();

                if (add) {
                    // Takes the newest count stored messages, newest first. Example: 40 stored and
                    // count 15 gives from = 25, so indices 39 down to 25 are read.
                    int from = Math.max(localMessages.size() - count, 0);
                    for (int i = localMessages.size() - 1; i >= from; i--) {
                        MessageInfo o = (MessageInfo) localMessages.get(i);
                        if (o.getType() != 14 && o.getExpired() - now > 0) {
                            if (o instanceof FileInfo) {
                                checkFileInfo((FileInfo) o);
                            }
                            list.add(o);
                        }
                    }

                    // Continues past that window into older messages only while status is 1 or 12.
                    // The first message with any other status ends it, whatever lies before it.
                    for (int i = from - 1; i >= 0; i--) {
                        MessageInfo o = (MessageInfo) localMessages.get(i);
                        if (o.getStatus() != 1 && o.getStatus() != 12) {
                            break;
                        }
                        if (o.getExpired() - now > 0) {
                            if (o instanceof FileInfo) {
                                checkFileInfo((FileInfo) o);
                            }
                            list.add(o);
                        }
                    }
                    localCount = session.addMessages(list).size();

                    // The accepted time of the newest stored message is used here, not the send
                    // time used in the other branch. Setting count to 0 means nothing more is
                    // requested.
                    loadEnd = ((MessageInfo) localMessages.get(localMessages.size() - 1)).getAcceptedTime();
                    count = 0;

                } else {
                    MessageInfo firstMessage = session.getFirstMessage();
                    if (firstMessage == null) {
                        loadEnd = System.currentTimeMillis();
                    } else if (firstMessage.getTime() <= ((MessageInfo) localMessages.get(0)).getTime()) {
                        loadEnd = firstMessage.getTime();
                    } else {
                        // The session already holds messages newer than some stored ones. Skip
                        // stored messages at or after the session's first message, so walking back
                        // from index to - 1 only adds older ones.
                        long firstMessageTime = firstMessage.getTime();
                        int to = localMessages.size();
                        while (to > 0 && firstMessageTime <= ((MessageInfo) localMessages.get(to - 1)).getTime()) {
                            to--;
                        }
                        int i = to - 1;
                        for (; i >= 0;  i--) {
                            MessageInfo o = (MessageInfo) localMessages.get(i);
                            if (o.getType() == 14) {
                                continue;
                            }
                            if (o.getExpired() - now > 0) {
                                if (o instanceof FileInfo) {
                                    checkFileInfo((FileInfo) o);
                                }
                                list.add(o);
                            }
                            // The first message older than the bound is still added if unexpired,
                            // then the walk stops. Expired and type 14 messages are never added,
                            // but expired ones still count for this check.
                            if (o.getTime() < since) {
                                break;
                            }
                            // With no time bound, stop once count messages were collected. Skipped
                            // expired messages do not count toward the limit.
                            if (since == 0 && list.size() >= count) {
                                break;
                            }
                        }
                        localCount = session.addMessages(list).size();
                        // older local messages remain, no remote request needed
                        if (i > 0) {
                            return;
                        }
                        loadEnd = ((MessageInfo) localMessages.get(0)).getTime();
                    }
                }
            } catch (Exception ex) {
                // Any failure while reading storage discards local progress. loadEnd then falls
                // back to the session's first message or the current time.
                loadEnd = 0;
                localCount = 0;
                toLog(session + " loadMessages - "  + ex.getMessage());
                toLog(ex);
            }
        }

        if (loadEnd == 0) {
            MessageInfo firstMessage = session.getFirstMessage();
            loadEnd = (firstMessage != null) ? firstMessage.getTime() : System.currentTimeMillis();
        }

        // load remote conversation history
        if (add) {
            return;
        }
        int remoteCount = 0;
        // The server is asked only if the client both started online and is online now. Otherwise
        // the local count decides whether the session is told nothing was loaded.
        if (startedOnline && online) {
           remoteCount = loadMessages(session, loadEnd, since, count);
        } else {
           remoteCount = localCount;
        }

        if (remoteCount == 0) {
            session.messageNotLoaded();
        }
    }

    private void checkFileInfo(FileInfo messageInfo) {
        // A stored file path that no longer exists is redirected to the client's current file
        // folder under the same file name. A null file is left unchanged.
        File file = messageInfo.getFile();
        if (file != null && !file.exists()) {
            File fileFolder = client.getFileDir(messageInfo);
            messageInfo.setFile(new File(fileFolder, messageInfo.getFilename()));
        }
    }

    /**
     * Search for messages on server and in the local session by given search options map.
     * @param session session to search for
     * @param options search options
     */
    public List<MessageInfo> findMessages(SessionInfo session, Map options) throws Exception {
        List list = new Vector();

        // Local filters apply in priority order: find, then type, then orig, then code. Only the
        // first one present is used; with none set, no local message matches.
        String find = (String) options.get("find");
        String orig = (String) options.get("orig");
        Integer code = (Integer) options.get("code");
        Integer type = (Integer) options.get("type");
        Long since = (Long) options.get("since");
        if (since == null) {
            since = System.currentTimeMillis();
        }
        // The server is queried from the earlier of since and the session's first message, so it
        // returns history older than what the session holds.
        long end = since;

        MessageInfo firstMessage = session.getFirstMessage();
        if (firstMessage != null && end > firstMessage.getTime()) {
            end = firstMessage.getTime();
        }

        if (online) {
            // These keys are written into the caller's options map, so the caller sees them
            // changed.
            options.put("sessionid", session.getSessionId());
            options.put("since", end);
            options.put("limit", messagesByRequest);

            List responseList = getMessages(options);
            // Server results are added in reverse of the order received, before any local matches.
            for (int i = responseList.size() - 1; i >= 0; i--) {
                MessageInfo message = getMessageInfo((Map) responseList.get(i), session);
                list.add(message);
            }
        }

        List localMessages = (List) session.getMessages();
        for (int i = 0; i < localMessages.size(); i++) {
            MessageInfo message = (MessageInfo) localMessages.get(i);
            if (message.getTime() >= since) {
                continue;
            }
            if (find != null) {
                if (message.getContent().toLowerCase().contains(find.toLowerCase())) {
                    list.add(message);
                }
            } else {
                if (type != null) {
                    if (message.getType() == type.intValue()) {
                        list.add(message);
                    }
                } else if (orig != null) {
                    if (message.getSenderId().equals(orig)) {
                        list.add(message);
                    }
                } else if (code != null) {
                    if ((message.getCode() & code.intValue()) != 0) {
                        list.add(message);
                    }
                }
            }
        }

        toLog("findMessages since=" + since + " list=" + list.size());

        return list;
    }

    /*
     * Creates message object by given exchange parameters Map.
     */
    private MessageInfo getMessageInfo(Map msg, SessionInfo session) {
        return getMessageInfo(msg, session, null);
    }

    private MessageInfo getMessageInfo(Map map, SessionInfo session, Map messages) {
        MessageInfo messageInfo = null;
        // "event" takes precedence over "status" and "id" over "mid". time, type and one of the
        // status keys must be present, or unboxing fails.
        Integer status = (Integer) map.get("event");
        if (status == null) {
            status = (Integer) map.get("status");
        }
        long time = ((Long) map.get("time")).longValue();
        String oid = (String) map.get("id");
        if (oid == null) {
            oid = (String) map.get("mid");
        }
        String sender = (String) map.get("orig");
        // An empty sender keeps the equals checks against the user id from failing on a missing
        // "orig".
        if (sender == null) {
            sender = "";
        }
        int type = ((Integer) map.get("type")).intValue();
        String content = (String) map.get("content");

        if (type == 2 || type == 13 || type == 6 || type == 7) {
            messageInfo = new FileInfo(oid, sender, content, type, status.intValue(), time);
            Number fileLen = (Number) map.get("length");
            if (fileLen != null) {
                ((FileInfo) messageInfo).setFileLength(fileLen.longValue());
            }

        } else if (type == 5) {
            messageInfo = new EmailInfo(oid, sender, content, type, status.intValue(), time);
            Number fileLen = (Number) map.get("length");
            if (fileLen != null) {
                ((FileInfo) messageInfo).setFileLength(fileLen.longValue());
            }

        } else if (type == 17) {
            messageInfo = new MenuInfo(oid, sender, content, type, status.intValue(), time);

        } else {
            messageInfo = new MessageInfo(oid, sender, content, type, status.intValue(), time);
        }

        messageInfo.setSessionId(session.getSessionId());

        // optional parameters
        Integer expireTimeout = (Integer) map.get("lifetime");
        // A lifetime of zero or less is ignored.
        if (expireTimeout != null && expireTimeout.intValue() > 0) {
            messageInfo.setLifetime(expireTimeout.intValue());
        }
        Integer code = (Integer) map.get("code");
        if (code != null) {
            messageInfo.setCode(code);
        }
        Number deliveryTimestamp = (Number) map.get("delivery");
        if (deliveryTimestamp != null) {
            messageInfo.setDeliveryTime(deliveryTimestamp.longValue());
        }
        List recepients = (List) map.get("dest");
        if (recepients != null) {
            messageInfo.setRecepients(recepients);
        }

        List mentions = (List) map.get("mentions");
        if (mentions != null) {
            messageInfo.setMentions(mentions);
        }

        // update status and content
        if (!sender.equals(getUserId()) || !(messageInfo instanceof FileInfo)) {
            checkUpdateContent(session, messageInfo);
        }

        // check external gateway
        if (!sender.equals(getUserId())) {
            String extid = (String) map.get("extid");
            if (extid != null) {
                messageInfo.setChannel(extid);
            }
        }

        // get proxy parameters
        String subjectId = (String) map.get("subjid");
        if (subjectId != null) {
            messageInfo.setSubjectId(subjectId);
        }

        // get replied message
        String repliedId = (String) map.get("replied");
        if (repliedId != null) {
            // The replied message is looked up first in the batch map, then through the session.
            // Only when both miss is it loaded separately.
            MessageInfo replied = null;
            if (messages != null)
                replied = (MessageInfo) messages.get(repliedId);
            if (replied == null) {
                replied = getMessageInfo(repliedId, session);
            }
            if (replied != null) {
                messageInfo.setRepliedMessage(replied);
            } else {
                loadRepliedMessage(messageInfo, repliedId, session);
            }
        }

        return messageInfo;
    }
}
