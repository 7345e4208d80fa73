/*
 * Ties a zone id to the server's SuggestionItem and the cache type it was requested with.
 * TapsellAdManager sets videoFile after a type 1 download, and later reads it to judge whether the
 * ad is still valid and what to play.
 */
package ir.tapsell.sdk;

import ir.tapsell.sdk.network.model.suggestion.SuggestionItem;

import java.io.File;

/**
 * One ad for one zone, made from a suggestion; a cached ad also holds its downloaded video.
 */
public class TapsellAd {
    private final String zoneId;
    private final SuggestionItem item;
    private final int cacheType;
    /**
     * The only mutable field. It stays null for streamed ads and until a cached ad's download
     * succeeds.
     */
    private File videoFile;

    public TapsellAd(String zoneId, SuggestionItem item, int cacheType) {
        this.zoneId = zoneId;
        this.item = item;
        this.cacheType = cacheType;
    }

    public String getId() {
        // Null when the item or its suggestion id is missing; otherwise the id's string form,
        // which fetchAd also uses to name the video file.
        return item == null || item.getSuggestionId() == null ? null : item.getSuggestionId().toString();
    }

    public String getZoneId() {
        return zoneId;
    }

    public SuggestionItem getItem() {
        return item;
    }

    public int getCacheType() {
        return cacheType;
    }

    public File getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(File videoFile) {
        this.videoFile = videoFile;
    }
}
