package smile.cti.client;

import com.smile.telephony.AudioConverter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import smile.util.ResourceStore;

public abstract class ServiceManager
{
	protected ServerConnector server;
	private File filedir;
	
	private void loadRepliedMessage(final MessageInfo messageInfo, final String replied, final SessionInfo sessionInfo)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					MessageInfo m = getMessage(replied, sessionInfo);
					messageInfo.setRepliedMessage(m);
				}
				catch (Exception e)
				{
					ResourceStore.error("getMessage", e);
				}
			}
		}.start();
	}
	
	protected void loadAvatar(ContactInfo contactInfo)
	{
		loadAvatar(contactInfo, false);
	}
	
	protected void loadAvatar(ContactInfo contactInfo, boolean reload)
	{
		File cachedImage = new File(client.getAvatarsDir(), contactInfo.getImageId());
		if (reload)
		{
			cachedImage.delete();
		}
		if (contactInfo.getImageTimestamp() == 0)
		{
			return;
		}
		if (cachedImage.exists())
		{
			long imageTimestamp = contactInfo.getImageTimestamp();
			// the cached image is considered current within one second of the known timestamp
			if (cachedImage.lastModified() >= imageTimestamp - 1000)
			{
				if (!cachedImage.equals(contactInfo.getImageFile()))
					contactInfo.setImageFile(cachedImage);
				return;
			}
		}
		if (!online)
		{
			return;
		}
		String resourceName;
		if (contactInfo.isCustom())
		{
			if (contactInfo.getGlobalId() == null)
			{
				return;
			}
			resourceName = getUserId() + "-" + contactInfo.getGlobalId();
		}
		else
		{
			String userId = contactInfo.getUserID();
			if (contactInfo.isChannel())
				userId = userId.substring(7);
			resourceName = "$AVATAR$?userid=" + userId;
		}
		loadFile(resourceName, cachedImage, contactInfo);
	}
	
	private void loadAvatar(ContactGroup group)
	{
		if (group.getName() == null)
			return;
		String resourceName = getUserId() + "-" + group.getId();
		File cachedImage = new File(client.getAvatarsDir(), group.getId());
		loadFile(resourceName, cachedImage, group);
	}
	
	protected void loadAvatar(SessionInfo sessionInfo)
	{
		if (online)
		{
			if (sessionInfo.getImageTimestamp() > 0)
			{
				File cachedImage = new File(client.getAvatarsDir(), sessionInfo.getSessionId());
				if (cachedImage.exists() && cachedImage.length() > 0 && cachedImage.lastModified() >= sessionInfo.getImageTimestamp())
				{
					sessionInfo.setImageFile(cachedImage);
				}
				else if (sessionInfo.getImageId() != null)
					loadFile(sessionInfo.getImageId(), cachedImage, sessionInfo);
			}
			else if (!sessionInfo.isGroup() && sessionInfo.getParties().size() == 1)
			{
				loadAvatar((ContactInfo) sessionInfo.getParties().get(0));
			}
		}
		else
		{
			File cachedImage = new File(client.getAvatarsDir(), sessionInfo.getSessionId());
			if (cachedImage.exists() && cachedImage.length() > 0)
			{
				sessionInfo.setImageFile(cachedImage);
			}
		}
	}
	
	private void imageChanged(Map params)
	{
		String userId = (String) params.get("userid");
		if (userId != null)
		{
			ContactInfo contact;
			if (userId.equals(getUserId()))
				contact = this.myInfo;
			else
				contact = findContactByUserId(userId);
			if (contact != null)
				loadAvatar(contact);
		}
	}
	
	private boolean	online;
	private ContactInfo myInfo;
	protected ClientConnector client;
	private Map localProperties;
	private Map<String, SessionInfo> sessions;
	
	protected void loadFile(File cachedFile, Object tag)
	{
		String name;
		if (cachedFile instanceof CloudFile)
			name = ((CloudFile) cachedFile).getResourceName();
		else
			name = cachedFile.getName();
		loadFile(name, cachedFile, tag);
	}

	protected void loadFile(String resourceName, File cachedFile, Object tag)
	{
		fileLoader.load(resourceName, cachedFile, tag);
	}

	protected FileLoader fileLoader;
	
	protected void fileLoaded(FileInfo file)
	{
		tmpFiles.remove(file.getFile().getPath());
		Iterator it = sessionsIterator();
		while (it.hasNext())
		{
			SessionInfo s = (SessionInfo) it.next();
			if (s.containsMessage(file))
			{
				saveSessionMessage(s, file);
				break;
			}
		}
		client.fileLoaded(file);
	}

	protected void avatarLoaded(ContactInfo contact, File cachedImage)
	{
		tmpFiles.remove(cachedImage.getPath());
		contact.setImageFile(cachedImage);
		contact.setImageTimestamp(getServerTime());
		client.contactImageChanged(contact);
	}
	
	protected void avatarLoaded(SessionInfo sess, File avatar)
	{
		tmpFiles.remove(avatar.getPath());
		sess.setImageFile(avatar);
		sess.setImageTimestamp(getServerTime());
		client.sessionUpdated(sess);
	}
	
	protected void setAvatar(ContactInfo contact, File ava) throws Exception
	{
		if (ava == null)
		{
			if (contact.hasAvatar())
			{
				contact.getImageFile().delete();
			}
			contact.setImageFile(null);
		}
		else
		{
			File futureFile = new File(client.getAvatarsDir(), contact.getImageId());
			String pass = (String) localProperties.get("encrypt_data");
			if (!futureFile.equals(ava) || pass != null)
			{
				saveFile(ava, futureFile, pass);
			}
			contact.setImageFile(futureFile);
		}
	}
	
	protected void setAvatar(SessionInfo sess, File ava) throws Exception
	{
		if (ava == null)
		{
			if (sess.hasAvatar())
			{
				sess.getImageFile().delete();
			}
			sess.setImageFile(null);
		}
		else
		{
			File futureFile = new File(client.getAvatarsDir(), ava.getName());
			String pass = (String) localProperties.get("encrypt_data");
			if (!futureFile.equals(ava) || pass != null)
			{
				saveFile(ava, futureFile, pass);
			}
			sess.setImageFile(futureFile);
		}
	}

	/**
	 * Copies orig to dest, encrypting it when a password is given.
	 * When both are the same file, the original is first moved to a temporary file.
	 */
	private void saveFile(File orig, File dest, String pass) throws Exception
	{
		File tmp = null;
		if (orig.equals(dest))
		{
			tmp = new File(client.getCacheDir(), System.currentTimeMillis() + ".tmp");
			if (orig.renameTo(tmp))
			{
				orig = tmp;
			}
			else
				toLog("Could not rename "+orig+" to "+tmp);
		}
		OutputStream fos = new FileOutputStream(dest);
		if (pass != null)
		{
			fos = new CipherOutputStream(fos, getCipher(Cipher.ENCRYPT_MODE, pass));
		}
		InputStream is = new FileInputStream(orig);
		byte[] buf = new byte[4096];
		long len = orig.length();
		int c;
		do
		{
			c = is.read(buf, 0, (int) Math.min(len, 4096));
			if (c == -1)
				break;
			fos.write(buf, 0, c);
			len -= c;
		} while (len > 0);
		is.close();
		fos.close();
		if (tmp != null)
		{
			tmp.delete();
		}
		tmpFiles.remove(dest.getPath());
		toLog("saveFile "+orig+" len="+orig.length()+" to "+dest+" len="+dest.length());
	}
	
	private void sessionUpdated(Map params) throws Exception
	{
		String sid = (String) params.get("id");
		if (sid == null)
			sid = (String) params.get("sessionid");
		if (sid != null)
		{
			SessionInfo info = getSession(sid);
			if (info != null)
				sessionUpdated(info, params);
		}
	}
	
	private void sessionUpdated(SessionInfo info, Map params) throws Exception
	{
		String name = (String) params.get("name");
		if (name != null)
			info.setName(name);
		String description = (String) params.get("description");
		if (description != null)
			info.setDescription(description);
		String subject = (String) params.get("subject");
		if (subject != null)
			info.setSubject(subject);
		String image = (String) params.get("imgfile");
		if (image == null)
			image = (String) params.get("image");
		if (image != null)
		{
			loadFile(image, new File(client.getAvatarsDir(), info.getSessionId()), info);
			Long imgdate = (Long) params.get("imgdate");
			if (imgdate != null)
				info.setImageTimestamp(imgdate);
		}
		List admins = (List) params.get("admins");
		if (admins != null)
		{
			info.setAdmins(admins);
			if (info.getStatus() != 3)
			{
				if (info.getAdmins().contains(getUserId()))
					info.setStatus(1);
				else
					info.setStatus(2);
			}
		}
		List parties = (List) params.get("parties");
		if (parties != null)
		{
			List<ContactInfo> partiesList = new ArrayList<>();
			for (int p=0; p<parties.size(); p++)
			{
				String partyName = (String) parties.get(p);
				if (!partyName.equals(getUserId()) || info.getParties().isEmpty() && partiesList.size() == 2 && p >= partiesList.size() - 1)
				{
					ContactInfo party = findContactByUserId(partyName);
					if (party == null)
						party = getContactInfo(new ContactInfo(partyName));
					partiesList.add(party);
				}
			}
			info.setParties(partiesList);
		}
		Integer status = (Integer) params.get("status");
		if (status != null)
			info.setStatus(status);
		Integer ttl = (Integer) params.get("messagettl");
		if (ttl != null)
			info.setMessageLifetime(ttl);
		client.sessionUpdated(info);
		toLog(info+" sessionUpdated params="+params+" STATUS="+info.getStatus());
	}
	
	private void sessionDeleted(Map params)
	{
		sessionDeleted((String) params.get("id"));
	}

	private void sessionDeleted(String sessId)
	{
		SessionInfo info;
		synchronized (sessions)
		{
			info = sessions.remove(sessId);
		}
		if (info != null)
		{
			client.sessionDeleted(info);
			File f = new File(filedir, sessId);
			f.delete();
			saveObjects();
		}
	}

	/**
	 * @return the number of new messages per session status; channels are counted under -6
	 */
	protected Map getNewMessagesCount()
	{
		Map totalNewMessages = new HashMap();
		for (Iterator it = sessionsIterator(); it.hasNext();)
		{
			SessionInfo sess = (SessionInfo) it.next();
			int status = sess.getStatus();
			if (status >= -4 && status <= 3)
			{
				if (sess.isChannel())
				{
					status = -6;
				}
				int cnt = sess.getNewMessagesCount();
				if (cnt > 0)
				{
					Integer sum = (Integer) totalNewMessages.get(status);
					if (sum == null)
						sum = 0;
					totalNewMessages.put(status, sum + cnt);
				}
			}
		}
		return totalNewMessages;
	}
	
	protected int getTotalNewMessagesCount()
	{
		synchronized (sessions)
		{
			int total = 0;
			for (Iterator it = sessionsIterator(); it.hasNext();)
			{
				SessionInfo sess = (SessionInfo) it.next();
				total += sess.getNewMessagesCount();
			}
			return total;
		}
	}

	protected Cipher getCipher(File f) throws Exception
	{
		String localPass = (String) localProperties.get("encrypt_data");
		if (localPass != null)
		{
			File dir = f.getParentFile();
			if (dir.equals(client.getCacheDir()) || dir.equals(client.getAvatarsDir()))
			{
				return getCipher(Cipher.ENCRYPT_MODE, localPass);
			}
		}
		return null;
	}
	
	private Map<String, File> tmpFiles;
	
	protected File getFile(FileInfo fi) throws Exception
	{
		File file = fi.getFile();
		if (file != null && Boolean.TRUE.equals(fi.getProperty("file-encrypted")))
		{
			File decrypted = tmpFiles.get(file.getPath());
			if (decrypted != null)
			{
				if (decrypted.exists() && decrypted.length() > 0)
				{
					return decrypted;
				}
			}
			String pass = (String) localProperties.get("encrypt_data");
			file = decrypt(file, pass);
			
			if (file.getName().toLowerCase().endsWith(".wav"))
				try
				{
					fi.setMediaDuration(AudioConverter.getMediaDuration(file));
				}
				catch (Exception e)
				{
				}
		}
		return file;
	}

	public File getAvatar(ContactInfo contact)
	{
		synchronized (contact)
		{
			File avatar = contact.getImageFile();
			avatar = getAvatar(avatar);
			if (avatar == null && contact.hasAvatar())
			{
				contact.getImageFile().delete();
				contact.setImageFile(null);
			}
			return avatar;
		}
	}
	
	public File getAvatar(SessionInfo sess)
	{
		synchronized (sess)
		{
			File avatar = sess.getImageFile();
			avatar = getAvatar(avatar);
			if (avatar == null && sess.hasAvatar())
			{
				sess.getImageFile().delete();
				sess.setImageFile(null);
			}
			return avatar;
		}
	}

	/**
	 * @param avatar the stored avatar file
	 * @return the decrypted avatar when local data is encrypted, otherwise the file itself;
	 *         null when decryption fails
	 */
	public File getAvatar(File avatar)
	{
		String localPass = (String) localProperties.get("encrypt_data");
		if (avatar == null || localPass == null)
		{
			return avatar;
		}
		File decrypted = tmpFiles.get(avatar.getPath());
		if (decrypted != null)
		{
			if (decrypted.exists() && decrypted.length() > 0)
			{
				return decrypted;
			}
		}
		try
		{
			return decrypt(avatar, localPass);
		}
		catch (Exception e)
		{
			toLog("getAvatar - " + e);
		}
		return null;
	}

	/**
	 * Decrypts the file into the temp directory and remembers the result.
	 */
	private File decrypt(File file, String pass) throws Exception
	{
		long t = System.currentTimeMillis();
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, pass);
		File decrypted = new File(client.getTempDir(), file.getName());
		FileOutputStream fos = new FileOutputStream(decrypted);
		InputStream is = new CipherInputStream(new FileInputStream(file), cipher);
		int c;
		byte[] b = new byte[1024];
		while ((c = is.read(b)) != -1)
		{
			fos.write(b, 0, c);
		}
		is.close();
		fos.close();
		tmpFiles.put(file.getPath(), decrypted);
		t = System.currentTimeMillis() - t;
		if (t > 25)
			toLog("decrypt " + file.getName() + " len=" + file.length() + " out=" + decrypted.length() + " t=" + t);
		return decrypted;
	}
	
	private void processEvents(Map params) throws Exception
	{
		List states = (List) params.get("states");
		if (states != null)
		{
			for (int i = 0; i < states.size(); i++)
				setContactState((Map) states.get(i));
		}
		List contacts = (List) params.get("contacts");
		if (contacts != null)
		{
			for (Iterator it = contacts.iterator(); it.hasNext();)
				addContactInfo(new ContactInfo((Map) it.next()), true);
		}
		List sessionList = (List) params.get("sessions");
		if (sessionList != null)
		{
			for (Map sessParams : (List<Map>) sessionList)
			{
				SessionInfo info = sessions.get(sessParams.get("id"));
				if (info != null)
				{
					sessionUpdated(info, sessParams);
					continue;
				}
				SessionInfo created = createSession(sessParams);
				sessions.put(created.getSessionId(), created);
				client.sessionCreated(created);
			}
		}
		List messages = (List) params.get("messages");
		if (messages != null)
			processMessages(messages, true);
		List confs = (List) params.get("confs");
		if (confs != null)
			setConferenceStates(confs);
	}
	
	private void setConferenceStates(List confs)
	{
		for (int i = 0; i < confs.size(); i++)
		{
			Map conf = (Map) confs.get(i);
			SessionInfo info = sessions.get(conf.get("id"));
			if (info != null)
				info.setConferenceState(conf);
		}
	}
	
	private void processMessages(List messages, boolean restore)
	{
		Map bySession = new HashMap<>();
		Map addedMessages = new HashMap<>();
		boolean reloadAccounts = false;
		for (int m = 0; m < messages.size(); m++)
		{
			Map msg = (Map) messages.get(m);
			SessionInfo session = getSession((String) msg.get("sessionid"));
			if (session != null && session.getStatus() != 5)
			{
				MessageInfo messageInfo = getMessageInfo(msg, session, addedMessages);
				List sessionMessages = (List) bySession.get(session);
				if (sessionMessages == null)
				{
					sessionMessages = new Vector<>();
					bySession.put(session, sessionMessages);
				}
				sessionMessages.add(messageInfo);
				addedMessages.put(messageInfo.getId(), messageInfo);
				if (!reloadAccounts && messageInfo.getCode() == 1048576)
					reloadAccounts = true;
			}
		}
		for (SessionInfo info : (Set<SessionInfo>) bySession.keySet())
		{
			List sessionMessages = (List) bySession.get(info);
			List<MessageInfo> added = info.addMessages(sessionMessages);
			List<MessageInfo> toReport = new Vector<>();
			for (int m = 0; m < added.size(); m++)
			{
				MessageInfo msg = added.get(m);
				if (msg.getStatus() == 1)
				{
					client.messageReceived(msg, info);
					if (msg.getType() == 16 || msg.getType() == 18)
						msg.setStatus(2);
					if (msg.getType() != 8 && msg.getType() != 5)
						toReport.add(msg);
				}
				else if (restore && msg.getStatus() == 5 && msg.getContent().contains("\"duration\":0"))
				{
					msg.setStatus(12);
					client.messageReceived(msg, info);
				}
			}
			if (!toReport.isEmpty())
			{
				try
				{
					sendDeliveryReport(info, toReport);
				}
				catch (Exception e)
				{
					toLog(info + " sendDeliveryReport: " + e.toString());
				}
			}
			client.sessionUpdated(info);
			saveSessionMessages(info, sessionMessages);
		}
		if (reloadAccounts)
		{
			try
			{
				getSIPAccounts();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	private void processMessage(Map params)
	{
		SessionInfo session = getSession((String) params.get("sessionid"));
		if (session != null && session.getStatus() != 5)
		{
			MessageInfo messageInfo = getMessageInfo(params, session);
			if (session.addMessage(messageInfo))
			{
				int status = messageInfo.getStatus();
				if (status == 1)
				{
					client.messageReceived(messageInfo, session);
					if (messageInfo.getType() == 16 || messageInfo.getType() == 18)
						messageInfo.setStatus(2);
					if (messageInfo.getType() != 8 && messageInfo.getType() != 5 && online
							&& messageInfo.getStatus() == 1)
					{
						try
						{
							sendDeliveryReport(session, messageInfo);
						}
						catch (Exception e)
						{
							toLog(session + " sendDeliveryReport: " + e.toString());
						}
					}
					if (messageInfo.getCode() == 1048576)
					{
						try
						{
							getSIPAccounts();
						}
						catch (Exception e)
						{
						}
					}
				}
				else if (status == 5)
				{
					if (messageInfo.getContent().contains("\"duration\":0"))
					{
						messageInfo.setStatus(12);
						client.messageReceived(messageInfo, session);
					}
				}
				else if (messageInfo.getType() == 18 && messageInfo.getContent().contains("#yourphoto$"))
				{
					client.messageReceived(messageInfo, session);
				}
				saveSessionMessage(session, messageInfo);
				saveObjects();
			}
			else
			{
				MessageInfo existing = session.getMessage(messageInfo.getId());
				if (existing != null)
					saveSessionMessage(session, existing);
			}
		}
	}
	
	protected void setMessage(Map params)
	{
		SessionInfo session = getSession((String) params.get("sessionid"));
		if (session != null && session.getStatus() != 5)
		{
			MessageInfo messageInfo = getMessageInfo(params, session);
			session.addMessage(messageInfo);
			saveSessionMessage(session, messageInfo);
		}
	}
	
	private void processCommand(Map params)
	{
		SessionInfo info = new SessionInfo();
		MessageInfo messageInfo = getMessageInfo(params, info);
		client.messageReceived(messageInfo, info);
	}
	
	/**
	 * Updates the session parties from membership messages and replaces the
	 * user ids in their content with display names.
	 */
	private void checkUpdateContent(SessionInfo session, MessageInfo message)
	{
		if (message instanceof FileInfo)
		{
			checkNeedLoadFile((FileInfo) message, session);
		}
		else if (message.getType() != 10)
		{
			int type = message.getType();
			String names = "";
			if (type == 4)
			{
				String[] ids = message.getContent().split(",");
				String removed = "";
				int i = 0;
				while (true)
				{
					if (i >= ids.length)
					{
						names = removed;
						break;
					}
					if (ids[i].equals(getUserId()))
					{
						session.setStatus(4);
						names = myInfo.getName();
						client.sessionUpdated(session);
						break;
					}
					if (ids[i].equals(message.getSenderId()))
					{
						session.removeParty(ids[i]);
						break;
					}
					ContactInfo party = session.removeParty(ids[i]);
					if (party == null)
						party = findContact(ids[i]);
					if (removed.length() > 0)
						removed = removed + ", ";
					removed = removed + party.toString();
					i++;
				}
				message.setContent(names, 4);
				return;
			}
			if (message.getType() == 3)
			{
				String[] ids = message.getContent().split(",");
				for (int i = 0; i < ids.length; i++)
				{
					if (ids[i].equals(getUserId()))
					{
						names = myInfo.getName();
						break;
					}
					ContactInfo party = findContact(ids[i]);
					session.addParty(party);
					if (names.length() > 0)
						names = names + ", ";
					names = names + party.toString();
				}
				message.setContent(names, 3);
				return;
			}
			if (message.getType() == 12)
			{
				// content format: "added:<ids> removed:<ids>"
				String content = message.getContent();
				int addedStart = content.indexOf("added:") + 6;
				int removedIndex = content.indexOf(" removed:");
				String[] removedIds = content.substring(removedIndex + 9).split(",");
				String removed = "";
				for (int i = 0; i < removedIds.length; i++)
				{
					if (removedIds[i].equals(getUserId()))
					{
						message.setContent(myInfo.getName(), 4);
						return;
					}
					ContactInfo party = session.removeParty(removedIds[i]);
					if (party == null)
						party = findContact(removedIds[i]);
					if (removed.length() > 0)
						removed = removed + ",";
					removed = removed + party.toString();
				}
				String[] addedIds = content.substring(addedStart, removedIndex).split(",");
				for (int i = 0; i < addedIds.length; i++)
				{
					if (addedIds[i].equals(getUserId()))
					{
						message.setContent(myInfo.getName(), 3);
						return;
					}
					ContactInfo party = findContact(addedIds[i]);
					session.addParty(party);
					if (names.length() > 0)
						names = names + ",";
					names = names + party.toString();
				}
				message.setContent("added:" + names + " removed:" + removed, 12);
			}
		}
	}
	
	private void checkNeedLoadFile(FileInfo file, SessionInfo session)
	{
		if (!file.isLoaded() && file.getStatus() == 1)
		{
			String filename = file.getFilename();
			if (filename == null)
				return;
			if (filename.lastIndexOf('.') == -1)
				return;
			if (file.getType() == 13)
			{
				File cachedFile = new File(client.getCacheDir(), filename);
				if (!isInDir(client.getCacheDir(), cachedFile))
					return;
				if (session.isAutoPlayback())
				{
					// play the file as soon as it has been loaded
					file.addTransfrerListener(new FileTransferListener()
					{
						@Override
						public void transferEnded(FileInfo info)
						{
							if (info.isLoaded())
							{
								try
								{
									server.playFile(info.getFile());
								}
								catch (Exception e)
								{
									toLog("backplayFile: " + e);
								}
							}
						}

						@Override
						public void transferProgress(FileInfo info)
						{
						}

						@Override
						public void transferStarted(FileInfo info)
						{
						}
					});
				}
				file.setLoading(true);
				loadFile(cachedFile, file);
			}
			else if (file.isImage())
			{
				Boolean preview = (Boolean) localProperties.get("preview");
				if (preview == null || preview)
				{
					File cacheDir = client.getCacheDir();
					File previewFile = new File(cacheDir, filename + ".jpg");
					if (!isInDir(cacheDir, previewFile))
						return;
					file.setLoading(true);
					loadFile(previewFile, file);
				}
			}
		}
	}
	
	private static boolean isInDir(File dir, File f)
	{
		try
		{
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return f.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	private void messageRead(Map params)
	{
		String sessionId = (String) params.get("sessionid");
		SessionInfo info = sessions.get(sessionId);
		List read;
		if (info == null)
		{
			// unknown session id: look for the session holding the messages
			Iterator it = sessionsIterator();
			read = null;
			while (it.hasNext())
			{
				info = (SessionInfo) it.next();
				read = info.messageRead(params);
				if (!read.isEmpty())
					break;
			}
		}
		else
		{
			read = info.messageRead(params);
		}
		saveSessionMessages(info, read);
		client.sessionUpdated(info);
	}
}
