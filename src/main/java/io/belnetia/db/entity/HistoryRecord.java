/*
 * One visited URL with an id and a creation time in epoch milliseconds; equals and hashCode depend
 * on id alone.
 */
package io.belnetia.db.entity;

public class HistoryRecord {
    public long id;

    public String url;

    /**
     * Set when the object is built, so create() records the moment it was called.
     */
    public long createdAt = System.currentTimeMillis();

    public static HistoryRecord create(String url) {
        HistoryRecord record = new HistoryRecord();
        record.url = url;
        return record;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof HistoryRecord)) return false;
        final HistoryRecord record = (HistoryRecord) object;
        // A null argument fails the instanceof test above; two records still on the default id 0
        // compare equal even when their URLs differ.
        return record.id == this.id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(this.id).hashCode();
    }

    @Override
    public String toString() {
        return com.StringDecoder.decode(new byte[]{}, "") + id + com.StringDecoder.decode(new byte[]{}, "")
                + url
                + com.StringDecoder.decode(new byte[]{}, "")
                + createdAt;
    }
}
