/*
 * Holds one cached item with its key and a use time. The kind is 0 until the entry is filled, 1
 * for an Image payload, and 2 for a two-element array holding a MIME type and then the bytes.
 * Every fill and every touch stamps lastUsed with the current clock, while persistent is only kept
 * for callers to read back.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CacheEntry {
    private int kind = 0;

    private String key;
    private Object payload;
    private long lastUsed = -1;
    private boolean persistent = false;

    /**
     * stored (whether the record store holds the entry) is accepted but not kept.
     */
    private void set(int kind, String key, Object payload, boolean stored, boolean persistent) {
        this.kind = kind;
        this.key = key;
        this.payload = payload;
        // Filling counts as a use, so a freshly set entry starts out as the most recently used
        // one.
        this.lastUsed = System.currentTimeMillis();
        this.persistent = persistent;
    }

    public final void setImage(String key, Image image, boolean stored, boolean persistent) {
        set(1, key, image, stored, persistent);
    }

    public final void setData(String key, byte[] data, String mime, boolean stored, boolean persistent) {
        set(2, key, new Object[] { mime, data, }, stored, persistent);
    }

    public final Image getImage() {
        return (Image) payload;
    }

    public final void touch() {
        lastUsed = System.currentTimeMillis();
    }

    /**
     * Valid only for kind 2 entries, where slot 0 of the payload array holds the MIME type and
     * slot 1 holds the bytes.
     */
    public final String getMimeType() {
        return (String) ((Object[]) payload)[0];
    }

    public final byte[] getBytes() {
        return (byte[]) ((Object[]) payload)[1];
    }

    public final long getLastUsed() {
        return lastUsed;
    }

    public final int getKind() {
        return kind;
    }

    public final String getKey() {
        return key;
    }

    public final boolean isPersistent() {
        return persistent;
    }

}
