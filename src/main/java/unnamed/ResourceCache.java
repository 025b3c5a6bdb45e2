/*
 * Caches images, media bytes and strings in one shared instance that is created lazily. A lookup
 * tries the in-memory entries list first, then the Resourses record store (found through
 * recordIndex by "kind:key", kind 1 for images, 2 for media and 3 for strings). On a miss it sends
 * a request through Widget.screen.sendStringEvent. While the request is outstanding, listeners
 * collects image callbacks and pendingLoads holds a lock that awaitImage and awaitText block on.
 * cacheImage, cacheMedia and putString take the answer, write the record, fill the entry, notify
 * listeners and wake waiters.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import uclient.Main.ByteStore;
import uclient.Main.UMidlet;

public final class ResourceCache {
	private static ResourceCache instance = null;
	
	/**
	 * Lazy creation is not synchronized. close sets instance back to null, so the next call opens
	 * both stores again.
	 */
	public static ResourceCache getInstance() {
		if(instance == null) { instance = new ResourceCache(); }
		return instance;
	}
	
	private RecordStore resourceStore = null;
	private RecordStore paramStore = null;
	// Хэш-таблица индексации
	private final Hashtable recordIndex = new Hashtable();
	// Таблица слушателей загрузки
	private final Hashtable listeners = new Hashtable();
	/**
	 * Maps a url to a resource path that getImage loads with Image.createImage(path), skipping the
	 * record store and the network.
	 */
	private final Hashtable paths = new Hashtable();
	/**
	 * allocateEntry can leave the list above this limit when no entry is old enough to evict,
	 * while trimEntries enforces it strictly.
	 */
	private int maxEntries = 10;
	private final Vector entries = new Vector();
	private Image sizedImage = null;
	private Image logoImage = null;
	// Список pending загрузок
	private Hashtable pendingLoads = new Hashtable();
	private ByteStore byteStore = null;
	/** Граница времени доступа для вытеснения: при заполнении кэша
	 *  вытесняются только записи с lastUsed меньше этого значения. */
	private long accessFloor = 0;
	
	private ResourceCache() {
		try{
			resourceStore = RecordStore.openRecordStore("Resourses", false);
		}catch(RecordStoreNotFoundException ex) {
			try {	RecordStore.deleteRecordStore("Images"); } catch(Exception ive) { ive.printStackTrace();}
		}
		catch(Exception ex) {
			resourceStore = null;
			ex.printStackTrace();
		}
		// Runs whatever the first block did: it creates Resourses if resourceStore is still null,
		// and it always opens or creates Params.
		try {
			if(resourceStore == null) resourceStore = RecordStore.openRecordStore("Resourses", true);
			paramStore = RecordStore.openRecordStore("Params", true);
		}
		catch(Exception ex) {
			
		}
		// loadIndex enumerates resourceStore, so it must come after the opens; if they failed, its
		// exception is swallowed and the index stays empty.
		loadIndex();
	}
	
	/**
	 * Any exception, including a null or closed store, yields -1.
	 */
	public final int getResourceSize() {
		try{
			return resourceStore.getSize();
		}catch(Exception exs){}
		return -1;
	}
	
	public final int getResourceAvailable(){
		try{
			return resourceStore.getSizeAvailable();
		}catch(Exception exs){}
		return -1;
	}
	
	public final Image getSizedImage() {
		// The file is chosen by screen width: above 240 gives n200, 177 to 240 gives n150,
		// otherwise n100 (a 240-pixel screen gets n150). A failed load leaves sizedImage null, so
		// the next call tries again.
		if(sizedImage == null) {
			int w = Widget.screen.getWidth();
			String imgName = "/img/n100.png";
			if(w > 240)imgName = "/img/n200.png";
			else if(w > 176)imgName = "/img/n150.png";
			try {	sizedImage = Image.createImage(imgName); } catch(IOException ex2) {}
		}
		return sizedImage;
	}
	
	/**
	 * Returns null instead of throwing when the resource is missing or unreadable.
	 */
	private static Image loadImage(String path) {
		Image img = null;
		try {	img = Image.createImage(path); }
		catch(Exception ex2) {}
		return img;
	}
	
	public final Image getLogoImage() {
		if(logoImage == null) logoImage = loadImage("/img/logo.png");
		return logoImage;
	}
	
	public final void clearLogoImage() {
		logoImage = null;
	}
	
	public final void clearListeners() {
		listeners.clear();
	}
	
	public final void close() {
		try {
			resourceStore.closeRecordStore();
			paramStore.closeRecordStore();
	    }
	    catch(Exception ex) {
	    }
		instance = null;
	}
	
	public final void removeByType(final int type) {
		for(int i=0; i<entries.size(); i++) {
			CacheEntry entry = (CacheEntry)entries.elementAt(i);
			if(entry.getKind() == type) {
				// Decrementing i re-examines the slot the next element shifted into, so adjacent
				// matches are all removed.
				entries.removeElementAt(i--);
			}
		}
	}
	
	/**
	 * Linear scan that returns the first entry with this kind whose key equals key; key must be
	 * non-null because equals is called on it.
	 */
	private CacheEntry findEntry(int kind, final String key) {
		final int size = entries.size();
		for(int i=0; i<size; i++) {
			CacheEntry entry = (CacheEntry)entries.elementAt(i);
			if(entry.getKind() != kind)continue;
			if(key.equals(entry.getKey()))return entry;
		}
		return null;
	}
	
	public final boolean hasImage(int kind, final String key) {
		CacheEntry imageEntry = findEntry(1, key);
		return (imageEntry != null);
	}
	
	/**
	 * When the list is full, each pass evicts the entry with the smallest lastUsed strictly below
	 * accessFloor. It repeats until the list is below maxEntries or nothing qualifies, and then
	 * appends the new entry either way. Example: with maxEntries 10, accessFloor 500 and lastUsed
	 * values 100, 300 and eight at 600 or more, the 100 entry goes (size 9) and the new one
	 * restores 10. If all ten were at 500 or more, nothing goes and the list grows to 11.
	 */
	private CacheEntry allocateEntry() {
		CacheEntry entry;
		int size = entries.size();
		if (size >= maxEntries) {
			int victimIndex;
			do {
				victimIndex = -1;
				long oldestUse = accessFloor;
				final int n = entries.size();
				for (int i = 0; i < n; i++) {
					CacheEntry candidate = (CacheEntry) entries.elementAt(i);
					if (candidate.getLastUsed() >= oldestUse)continue;
					oldestUse = candidate.getLastUsed();
					victimIndex = i;
				}
				if (victimIndex >= 0)
					entries.removeElementAt(victimIndex);
			} while (victimIndex >= 0 && entries.size() >= maxEntries);
			entry = new CacheEntry();
			entries.addElement(entry);
			
			return entry;
		}
		entry= new CacheEntry();
		entries.addElement(entry);
		return entry;
	}
	
	/**
	 * Raising the floor makes more entries eligible for eviction in allocateEntry; entries used at
	 * or after the floor are always kept there.
	 */
	public final synchronized void setAccessFloor(long floor) {
		this.accessFloor = floor;
	}
	
	public final synchronized void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}
	
	public final synchronized void trimEntries() {
		// Persistent entries are dropped from memory first, whatever their age.
		for(int i=0; i<entries.size(); i++) {
			CacheEntry ce = (CacheEntry)entries.elementAt(i);
			if(ce.isPersistent()) {
				entries.removeElementAt(i--);
				continue;
			}
		}
		// Selects the entry with the smallest lastUsed on each pass and removes it, until the count
		// is within maxEntries.
		while(entries.size() > maxEntries) {
			int oldIndex = 0;
			for(int i=1; i<entries.size(); i++) {
				CacheEntry ce = (CacheEntry)entries.elementAt(oldIndex);
				CacheEntry ce2 = (CacheEntry)entries.elementAt(i);
				// The strict > keeps the earliest index among equal lastUsed values, so a tie
				// evicts the first such entry in the list.
				if(ce.getLastUsed() > ce2.getLastUsed()) {
					oldIndex = i;
				}
			}
			entries.removeElementAt(oldIndex);
		}
	}
	
	/**
	 * Returns the image at once from memory, paths or the record store; otherwise it returns null
	 * and the listener later gets onImage from cacheImage. An existing listeners key means a
	 * request is already outstanding, so only the listener is added and no second request is sent.
	 */
	public final synchronized Image getImage(final String url, final ImageListener listener) {
		CacheEntry imageEntry = findEntry(1, url);
		if(imageEntry != null) {
			imageEntry.touch();
			return imageEntry.getImage();
		}
		if(listeners.get(cacheKey(1, url)) != null) {
			addListener(1, url, listener);
			return null;
		}
		// Images from paths are cached as stored and persistent; a failed load returns null
		// without registering the listener.
		String path = (String) paths.get(url);
		if (path != null) {
			Image img = null;
			try {img = Image.createImage(path);} catch(IOException ex) {}
			if (img != null) {
				CacheEntry entry = allocateEntry();
				entry.setImage(url, img, true, true);
			}
			return img;
		}
		// loadEntry also places the decoded record in memory, so the next call is answered by
		// findEntry.
		CacheEntry entry = loadEntry(url, 1);
		if(entry != null) return entry.getImage();
		// The listener is registered even without a screen to send the request, so it waits for a
		// later cacheImage for this url.
		if (Widget.screen != null) {
			Widget.screen.sendStringEvent(1, url);
			markPending(1, url);
		}
		addListener(1, url, listener);
		return null;
	}
	
	/**
	 * Strings are read only from the record store, never from entries. On a miss this returns null
	 * after sending the request, and a caller can block in awaitText until putString stores the
	 * value.
	 */
	public final synchronized String getString(final String key) {
		String value = readString(key);
		if (value == null && Widget.screen != null) {
			Widget.screen.sendStringEvent(3, key);
			markPending(3, key);
		}
		return value;
	}
	
	/**
	 * The ByteStore is created on first use and reused; each call passes the mime type and bytes
	 * to its play method.
	 */
	private void saveBytes(final String type, final byte[] data){
		if(byteStore == null) byteStore = new ByteStore();
		byteStore.play(type, data);
	}
	
	public final synchronized void showMedia(final String key) {
		CacheEntry show = findEntry(2, key);
		if(show == null) show = loadEntry(key, 2);
		if (show != null) {
			show.touch();
			saveBytes(show.getMimeType(), show.getBytes());
			return;
		}
		if(Widget.screen != null) {
			Widget.screen.sendStringEvent(2, key);
			markPending(2, key);
		}
		// A null listener still creates the listeners key, so cacheMedia later finds a non-null
		// list and passes the bytes to saveBytes.
		addListener(2, key, null);
	}
	
	//Кэширует изображение
	public final synchronized boolean cacheImage(final String url, final byte[] data, final boolean storeData, final boolean persistent) {
		// persisted stays true when storeData is false, so false is returned only when the record
		// write fails.
		boolean persisted = true;
		if(storeData) persisted = storeImageRecord(url, persistent, data);
		// Notify listening widgets and clear them
		Vector notify = removeListeners(1, url);
		Image img = null;
		// With no waiting listeners and storeData set, no new memory entry is allocated. With
		// listeners, or with storeData false, the image is decoded and an entry is found or
		// allocated.
		if(notify == null && storeData) {
			// Без слушателей обновляется только уже загруженная запись
			CacheEntry ie = findEntry(1, url);
			if(ie != null) {
				try {
					img = Image.createImage(data, 0, data.length);
				} catch(Exception ex) { clearPending(1, url); return true; }
				ie.setImage(url, img, storeData && persisted, persistent);
			}
		} else {
			// An undecodable image clears the pending lock and returns true; the listeners have
			// already been removed and get no call.
			try {	img = Image.createImage(data, 0, data.length); }
			catch(Exception ex) { clearPending(1, url); return true;}
			CacheEntry cache = findEntry(1, url);
			if(cache == null) cache = allocateEntry();
			cache.setImage(url, img, storeData && persisted, persistent);
		}
		// Listeners are called only with a decoded image, and null elements are skipped.
		if(notify != null && img != null) {
			int i, size = notify.size();
			for(i=0; i < size; i++) {
				ImageListener l = (ImageListener) notify.elementAt(i);
				if(l != null) { l.onImage(img); }
			}
		}
		// Clearing the pending lock last means threads in awaitImage wake only after the entry and
		// the listeners are updated.
		clearPending(1, url);
		return persisted;
	}
	
	public final synchronized boolean cacheMedia(final String address, final byte[] bytes, final String mime, final boolean storeData, final boolean persistent) {
		boolean persisted = true;
		if(storeData) persisted = storeMediaRecord(address, persistent, bytes, mime);
		Vector notify = removeListeners(2, address);
		// Any listeners key, even the empty list left by showMedia, means the media was asked for,
		// so the bytes go to saveBytes.
		if(notify != null) {
			saveBytes(mime, bytes);
		}
		CacheEntry show = findEntry(2, address);
		// Every delivery keeps an entry in memory, marked as stored only when the record write
		// succeeded.
		if(show == null) show = allocateEntry();
		show.setData(address, bytes, mime, (persisted&&storeData), persistent);
		clearPending(2, address);
		return persisted;
	}
	
	public final synchronized void putString(final String key, final String value) {
		// The result of storeStringRecord is dropped, and awaitText waiters are woken even if the
		// write failed.
		storeStringRecord(key, value);
		clearPending(3, key);
	}
	
	private void markPending(int kind, final String key) {
		String cacheKey = cacheKey(kind, key);
		// Only the first request for a key creates the lock, so all waiters for that key share one
		// monitor.
		if(!pendingLoads.containsKey(cacheKey)) {
			pendingLoads.put(cacheKey, new Object());
		}
	}
	
	private synchronized void clearPending(int kind, final String key) {
		String cacheKey = cacheKey(kind, key);
		// Removing the key before notifyAll lets awaitPending's check under the lock see it gone
		// and skip a new wait.
		Object lock = pendingLoads.remove(cacheKey);
		if(lock != null) {
			synchronized(lock) {
				lock.notifyAll();
			}
		}
	}
	
	/**
	 * Not synchronized on the cache, because a wait on the per-key lock while holding the cache
	 * monitor would block the synchronized clearPending and run the full 300000 ms (five minutes).
	 * It returns at once when nothing is pending.
	 */
	private void awaitPending(int kind, final String key) {
		String pendingKey = cacheKey(kind, key);
		Object lock = pendingLoads.get(pendingKey);
		if(lock == null) return;
		try {
			synchronized(lock) {
				// Checked under the lock: a clearPending that ran since the lookup has notified already.
				if(pendingLoads.get(pendingKey) == lock) lock.wait(300000);
			}
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
	}
	
	public final void awaitText(String key) {
		awaitPending(3, key);
	}
	
	public final void awaitImage(String key) {
		awaitPending(1, key);
	}
	
	/* Записи в таблице */
	
	private boolean storeRecord(final String key, final int kind, final byte[] record) {
		// deleteCached removes the old record, its index entry and the memory entry first, so each
		// kind:key has at most one record.
		deleteCached(key, kind);
		try {
			int id = resourceStore.addRecord(record, 0, record.length);
			// The index is updated only after addRecord succeeds; on failure the old record is
			// already gone and false is returned.
			recordIndex.put(cacheKey(kind, key), UMidlet.boxInt(id));
			return true;
		}
		catch(Exception ex) {
			return false;
		}
	}
	/* Сохранение изображений */
	
	private boolean storeImageRecord(final String key, final boolean persistent, final byte[] data) {
		// Record layout: kind byte 1, UTF key, persistent byte, int length, image bytes. loadIndex
		// and readRecord depend on kind and key coming first.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try	{
			dos.writeByte(1);
			dos.writeUTF(key);
			dos.writeByte(persistent ? 1 : 0);
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
		}
		catch(IOException ex) { return false; }
		byte[] temp = baos.toByteArray();
		try { dos.close(); } catch(IOException ex){}
		return storeRecord(key, 1, temp);
	}
	/* Сохраняет полученные данные файла */
	private boolean storeMediaRecord(final String key, final boolean persistent, final byte[] data, final String mime) {
		// Same kind and key header, then persistent byte, UTF mime type, int length and the bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(2);
			dos.writeUTF(key);
			dos.writeByte(persistent ? 1 : 0);
			dos.writeUTF(mime);
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
		}
		catch(IOException ex) { return false; }
		byte[] temp = baos.toByteArray();
		try { dos.close(); } catch(IOException ex){}
		return storeRecord(key, 2, temp);
	}
	
	/**
	 * Layout: kind byte 3, UTF key, UTF value. writeUTF throws for text whose encoded form exceeds
	 * 65535 bytes, which makes this return false.
	 */
	private boolean storeStringRecord(final String key, final String value) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(3);
			dos.writeUTF(key);
			dos.writeUTF(value);
			dos.flush();
		}
		catch(IOException ex) { return false; }
		byte[] temp = baos.toByteArray();
		try { dos.close(); } catch(IOException ex){}
		return storeRecord(key, 3, temp);
	}
	/* Чтение из хранилища */
	private synchronized DataInputStream readRecord(int kind, final String key) {
		String recordKey = cacheKey(kind, key);
		Integer recordId = (Integer) recordIndex.get(recordKey);
		if(recordId == null) return null;
		byte[] data = null;
		try {
			data = resourceStore.getRecord(recordId);
			if(data == null) return null;
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			dis.readByte();
			dis.readUTF();
			return dis;
		}
		catch(Exception ex) {}
		return null;
	}
	
	private String readString(final String key) {
		String value = null;
		DataInputStream dis = readRecord(3, key);
		if(dis != null) {
			try {
				value = dis.readUTF();
				dis.close();
			}
			catch(Exception ex) {}
		}
		return value;
	}
	
	private CacheEntry loadEntry(final String key, int kind) {
		DataInputStream dis = readRecord(kind, key);
		if(dis == null) return null;
		CacheEntry entry = null;
		try {
			// Kinds other than 1 and 2 fall through and return null.
			if(kind == 1) {
				boolean persistent = dis.readByte() > 0;
				// The stored length is skipped because Image.createImage(InputStream) reads the
				// remaining bytes itself.
				dis.readInt();
				Image img = Image.createImage(dis);
				entry = allocateEntry();
				entry.setImage(key, img, true, persistent);
			} else if(kind == 2) {
				boolean persistent = dis.readByte() > 0;
				String mime = dis.readUTF();
				int length = dis.readInt();
				byte[] data = new byte[length];
				dis.readFully(data);
				entry = allocateEntry();
				entry.setData(key, data, mime, true, persistent);
			}
			dis.close();
			return entry;
		}
		catch(Exception ex) { return null; }
	}
	/* Слушатели загрузки ресурса */
	private static String cacheKey(int kind, final String url) {
		// Joins kind and key with a colon, so kind 1 and url a.png give 1:a.png. recordIndex,
		// listeners and pendingLoads all use this form.
		return new StringBuffer().append(String.valueOf(kind)).append(':').append(url).toString();
	}
	
	/**
	 * The list is created even for a null listener, which marks the request as outstanding, and a
	 * listener already present is not added twice.
	 */
	private void addListener(int kind, final String url, final ImageListener listener) {
		String key = cacheKey(kind, url);
		Vector list = (Vector) listeners.get(key);
		if(list == null) {
			list = new Vector();
			listeners.put(key, list);
		}
		if(listener != null && !list.contains(listener)) {
			list.addElement(listener);
		}
	}
	private Vector removeListeners(int kind, final String url) {
		return (Vector) listeners.remove(cacheKey(kind, url));
	}
	
	/**
	 * Checks only the index, not the in-memory entries.
	 */
	public final boolean hasRecord(final String url, final int type) {
		return recordIndex.containsKey(cacheKey(type, url));
	}
	
	/**
	 * Drops every stored record and the index but leaves memory entries, listeners and Params
	 * untouched. If deleting or reopening fails, the index is not cleared.
	 */
	public final synchronized void resetResources() {
		try {
			try { resourceStore.closeRecordStore(); }
			catch(Exception ex) {}
	    	RecordStore.deleteRecordStore("Resourses");
			resourceStore = RecordStore.openRecordStore("Resourses", true);
			recordIndex.clear(); 
		}
		catch(Exception ex) {
			
		}
	}
	
	private synchronized void removeEntry(final String key, final int type) {
		final int size = entries.size();
		for(int i=0; i<size; i++) {
			CacheEntry ce = (CacheEntry)entries.elementAt(i);
			if(type == ce.getKind() && key.equals(ce.getKey())) {
				entries.removeElementAt(i);
				return;
			}
		}
	}
	
	public final synchronized void deleteCached(final String url, final int type) {
		removeEntry(url,type);
		// The index entry goes before the record. A failing deleteRecord is ignored, so the record
		// can stay in the store unindexed until loadIndex runs again.
		Integer recordId = (Integer)recordIndex.remove(cacheKey(type, url));
		if(recordId == null) return;
		try {
			resourceStore.deleteRecord(recordId);
		}
		catch(Exception ignored) {}
	}
	
	public final synchronized Vector listKeys(int kind) {
		Vector result = new Vector();
		// The colon keeps kind 1 from matching keys of kind 11, and the prefix is stripped from
		// each returned key.
		String prefix = new StringBuffer().append(Integer.toString(kind)).append(':').toString();
		synchronized(recordIndex) {
			Enumeration e = recordIndex.keys();
			while(e.hasMoreElements()) {
				String key = (String)e.nextElement();
				if(key.startsWith(prefix)) result.addElement(key.substring(prefix.length()));
			}
		}
		return result;
	}
	
	/**
	 * Reads only the kind byte and key of each record. The first failure stops the scan and keeps
	 * what was indexed so far.
	 */
	private void loadIndex() {
		RecordEnumeration rs = null;
		try {
			rs = resourceStore.enumerateRecords(null, null, false);
			while(rs.hasNextElement()) {
				int recordId = rs.nextRecordId();
				byte[] data = resourceStore.getRecord(recordId);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				int kind = dis.readByte();
				String url = dis.readUTF();
				dis.close();
				recordIndex.put(cacheKey(kind, url), UMidlet.boxInt(recordId));
			}
		}
		catch(Exception ex) {}
		finally {
			if(rs != null) rs.destroy();
		}
	}
	///////////////////////////////////////////////////Параметры/////////////////////////////
	private void deleteParamRecord(int key) {
		RecordEnumeration enu = null;
		try {
			enu = paramStore.enumerateRecords(null, null, false);
			int recID=0;
			boolean needDelete = false;
			while (enu.hasNextElement()) {
				int id = enu.nextRecordId();
				byte[] data = paramStore.getRecord(id);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				if(key == dis.readShort()) {
					recID = id;
					needDelete = true;
					break;
				}
			}
			enu.destroy();
			if(needDelete)paramStore.deleteRecord(recID); 
		} catch (Exception e) {}
	}
	
	/**
	 * Layout: short id, short length, masked bytes. The old record is deleted before the new one
	 * is added, so a failed add leaves no value for this id. The id must fit a signed short: 40000
	 * is written as -25536, and loadParam's sign-extended readShort never matches it.
	 */
	public final synchronized boolean saveParam(int id, final String value) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		final byte[] data = xorEncode(value);
		if(data == null) return true;
		try{
			dos.writeShort(id);
			dos.writeShort(data.length);
			dos.write(data);
		} catch(final IOException e) { return false; }
		byte[] newData = baos.toByteArray();
		try { baos.close(); } catch (IOException e){}
		deleteParamRecord(id);
		try {
			paramStore.addRecord(newData, 0, newData.length);
			return true;
		} catch (Exception e) {
	    	return false;
	    }
	}
	
	/**
	 * Returns the decoded value of the first record with this id, or null when none matches or any
	 * read fails.
	 */
	public final synchronized String loadParam(int key){
		try{
			RecordEnumeration enu = paramStore.enumerateRecords(null, null, false);
			while(enu.hasNextElement()) {
				int id = enu.nextRecordId();
				byte[] data = paramStore.getRecord(id);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				if(key == dis.readShort()) {
					final int len = dis.readShort();
					final byte[] masked = new byte[len];
					dis.readFully(masked);
					String value = decodeString(masked);
					dis.close();
					enu.destroy();
					return value;
				}
				dis.close();
			}
			enu.destroy();
		} catch(Exception eb) { }
		return null;
	}
	/**
	 * Masks the writeUTF form (two-byte length plus UTF-8 bytes) by XOR with a counter cycling
	 * from 1 to 127: byte 0 with 1, byte 126 with 127, byte 127 with 1 again. Returns null if
	 * writing fails.
	 */
	private static byte[] xorEncode(String str) {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(str);
			dos.flush();
			byte[] data = baos.toByteArray();
			int index = 1;
			for(int i=0;i<data.length;i++){
				int bb = data[i];
				bb ^= index;
				index++;
				if(index>127)index=1;
				data[i] = (byte)bb;
			}
			return data;
		}catch(Exception ex){ }
		return null;
	}
	
	/**
	 * Applying the same XOR sequence undoes xorEncode; it changes the caller's array in place,
	 * then reads the string, or returns null on malformed data.
	 */
	private static String decodeString(byte[] data){
		int index = 1;
		for(int i=0;i<data.length;i++){
			int bb = data[i];
			bb ^= index;
			index++;
			if(index>127)index=1;
			data[i] = (byte)bb;
		}
		try{
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			return dis.readUTF();
		}catch(Exception ex){ }
		return null;
	}
}
