package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Class that contains JACI statistics
 */
public class JACIInfo {

    private final long hits;
    private final long misses;
    private final long size;
    private final long staleHits;

    /**
     * Unpacks the counters from an admin reply map. The stale-hit key here is "stale_hits", while
     * from() reads "staleHits".
     */
    JACIInfo(MapMessage data) throws JMSException {
        this.hits = AdminUtils.getLong(data, "hits");
        this.misses = AdminUtils.getLong(data, "misses");
        this.size = AdminUtils.getLong(data, "size");
        this.staleHits = AdminUtils.getLong(data, "stale_hits");
    }

    JACIInfo(long hits, long misses, long size, long staleHits) {
        this.hits = hits;
        this.misses = misses;
        this.size = size;
        this.staleHits = staleHits;
    }

    /**
     * Get the number of times the security policy was applied
     * and produced the same results as before
     *
     * @return the number of times the security policy was applied
     * and produced the same results as before
     */
    public long getHits() {
        return hits;
    }

    /**
     * Get the number of times the security policy was applied
     * and produced results different from before
     *
     * @return the number of times the security policy was applied
     * and produced results different from before
     */
    public long getMisses() {
        return misses;
    }

    /**
     * Get the number of entries currently in each of the internal hash tables
     * for JACI
     *
     * @return the number of entries currently in each of the internal hash tables
     * for JACI
     */
    public long getSize() {
        return size;
    }

    /**
     * Get the number of times a hash entry existed but
     * was discarded because it was stale
     *
     * @return the number of times a hash entry existed but
     * was discarded because it was stale
     */
    public long getStaleHits() {
        return staleHits;
    }

    @Override
    public String toString() {
        String result;

        result = "JACI Stats-- " +
                "Hits: " + hits + "  " +
                "Misses: " + misses + "  " +
                "Stale Hits: " + staleHits + "  " +
                "Cache Size: " + size;
        return result;
    }

    static public JACIInfo from(CompositeData cd) throws Exception {
        if (cd == null)
            throw new IllegalArgumentException("composite data cannot be null");
        // Only an exact match on this class's qualified type name is accepted. Any other composite
        // is rejected before an item is read.
        if (!cd.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.JACIInfo"))
            throw new IllegalArgumentException("composite data not of the right type");

        // Each cast unboxes into a long parameter, so a missing or null item fails here with a
        // NullPointerException.
        return new JACIInfo(
                (Long) cd.get("hits"),
                (Long) cd.get("misses"),
                (Long) cd.get("size"),
                (Long) cd.get("staleHits"));
    }
}
