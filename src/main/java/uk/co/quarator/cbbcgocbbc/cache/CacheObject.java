/*
 * Pairs a cached string with the epoch-millisecond time at which it expires.
 */
package uk.co.quarator.cbbcgocbbc.cache;

public class CacheObject {

    public long expiryTime;
    public String content;

    public CacheObject(long aExpiryTime, String aContent) {
        this.expiryTime = aExpiryTime;
        this.content = aContent;
    }
}
