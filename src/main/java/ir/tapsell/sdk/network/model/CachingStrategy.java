package ir.tapsell.sdk.network.model;

import java.io.Serializable;

/**
 * The server's caching strategy; the SDK reads none of its fields.
 */
public class CachingStrategy implements Serializable {
}
