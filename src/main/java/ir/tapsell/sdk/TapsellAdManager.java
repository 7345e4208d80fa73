/*
 * Runs an ad's life for a zone. fetchAd asks SuggestionApi for suggestions and builds a TapsellAd
 * from the first one that survives validation. When the cache type is 1 it downloads the video
 * first, then hands the ad to AdEventDispatcher. findValidAd later re-checks the ad held in the
 * dispatcher's cacheMap. showAd plays the video in a full-screen Dialog whose dismiss listener
 * reports the finish, the close and a status request. AdCacheState is a single global value moved
 * through LOADING, IDLE, SHOWING and EXPIRED, not tracked per zone.
 */
package ir.tapsell.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import ir.tapsell.sdk.cache.CacheOptionsFactory;
import ir.tapsell.sdk.cache.CacheSettings;
import ir.tapsell.sdk.cache.DownloadListener;
import ir.tapsell.sdk.cache.VideoDownloader;
import ir.tapsell.sdk.log.ErrorReporter;
import ir.tapsell.sdk.log.Logger;
import ir.tapsell.sdk.network.client.Callback;
import ir.tapsell.sdk.network.client.SuggestionApi;
import ir.tapsell.sdk.network.model.SuggestionResponse;
import ir.tapsell.sdk.network.model.suggestion.CtaCreative;
import ir.tapsell.sdk.network.model.suggestion.SuggestionItem;
import ir.tapsell.sdk.network.requestmodels.SuggestionRequest;
import ir.tapsell.sdk.permission.AdEventDispatcher;
import ir.tapsell.sdk.platform.AdCacheState;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds, fetches and shows ads; every outcome reaches the game through AdEventDispatcher.
 */
public class TapsellAdManager {

    public static void setMaxAllowedBandwidthUsage(Context context, long maxUsage) {
        CacheSettings.setMaxSize(context, maxUsage);
    }

    public static void setMaxAllowedBandwidthUsagePercentage(Context context, int percentage) {
        CacheSettings.setPercent(context, percentage);
    }

    public static void clearBandwidthUsageConstraints(Context context) {
        CacheSettings.reset(context);
    }

    /**
     * The zone's stored ad while it is valid, not expired and, when cached, its video still on
     * disk; an invalid one is dropped.
     */
    public static TapsellAd findValidAd(Context context, String zoneId, Object unused) {
        // This is the dispatcher's shared map, so the removal below is seen by every later caller
        // for the zone.
        Map<String, TapsellAd> ads = AdEventDispatcher.getInstance().cacheMap;
        TapsellAd ad = ads.get(zoneId);
        if (ad == null) {
            return null;
        }
        SuggestionItem item = ad.getItem();
        // A null expiration means the ad has no expiry time.
        Long expiration = item.getExpirationTimeInMillis();
        File video = ad.getVideoFile();
        // All three tests must pass: the item still valid for this device, not past its expiry,
        // and for cache type 1 the downloaded file still on disk. For example, a type 2 ad with no
        // video file passes the last test, since only type 1 needs a file.
        if (item.isValid(context) && (expiration == null || expiration > System.currentTimeMillis())
                && (ad.getCacheType() != 1 || (video != null && video.exists()))) {
            return ad;
        }
        // Once dropped, a new fetch is needed for this zone. The global state becomes EXPIRED even
        // if other zones still hold ads.
        ads.remove(zoneId);
        AdCacheState.setState(AdCacheState.EXPIRED);
        return null;
    }

    public static boolean isAdReady(Context context, String zoneId) {
        return findValidAd(context, zoneId, null) != null;
    }

    /**
     * State returns to IDLE before the game is told, so a new request made from inside the
     * listener starts from IDLE.
     */
    private static void offer(TapsellAd ad) {
        AdCacheState.setState(AdCacheState.IDLE);
        AdEventDispatcher.getInstance().notifyAdFound(ad.getZoneId(), ad);
    }

    /**
     * Each fetch failure resets the state, logs the text and reports it to the game as this zone's
     * error.
     */
    private static void fail(String zoneId, String error) {
        AdCacheState.setState(AdCacheState.IDLE);
        Logger.logError(error);
        AdEventDispatcher.getInstance().notifyError(zoneId, error);
    }

    /**
     * Asks the server for the zone's ads and offers the first valid one; a cached ad is offered
     * once its video is downloaded.
     */
    public static void fetchAd(final Context context, final String zoneId, final TapsellAdRequestOptions options, Object unused) {
        // LOADING lasts until offer, fail or the no-ad branch sets IDLE; onFinish changes nothing.
        AdCacheState.setState(AdCacheState.LOADING);
        Map<String, Object> body = new HashMap<>();
        body.put("zoneId", zoneId);
        body.put("cacheType", options.getCacheType());
        SuggestionApi.fetchSuggestions(context, new Callback<SuggestionResponse>() {
            @Override
            public void onSuccess(SuggestionResponse response) {
                // A user id assigned by the server is saved whenever the response carries one.
                if (response.getTapsellUserId() != null) {
                    Preferences.getInstance().setTapsellUserId(context, response.getTapsellUserId().toString());
                }
                // Invalid suggestions are pruned before the emptiness check, so a response with
                // only invalid ones leads to notifyNoAdAvailable rather than an error.
                response.removeInvalidSuggestions(context);
                List<SuggestionItem> items = response.getSuggestions();
                if (items == null || items.isEmpty()) {
                    AdCacheState.setState(AdCacheState.IDLE);
                    Logger.logError("No ad is available for zone " + zoneId);
                    AdEventDispatcher.getInstance().notifyNoAdAvailable(zoneId);
                    return;
                }
                // Only an explicit true shuffles; a null or false flag keeps the server's order.
                if (Boolean.TRUE.equals(response.getSelectDirectAdRandomly())) {
                    response.shuffleSuggestions();
                }
                // Only the first suggestion becomes an ad; the rest of the list is not kept.
                final TapsellAd ad = new TapsellAd(zoneId, items.get(0), options.getCacheType());
                // Any cache type other than 1, such as 2, is offered at once and streamed when
                // shown.
                if (options.getCacheType() != 1) {
                    offer(ad);
                    return;
                }
                // A missing creative gives a null URL, which is passed to the downloader as it is.
                String videoUrl = ad.getItem().getCreative() == null ? null : ad.getItem().getCreative().getVideoUrl();
                VideoDownloader.getInstance().download(context, videoUrl, CacheOptionsFactory.create(context),
                        ad.getId() + ".mp4", new DownloadListener() {
                            @Override
                            public void onSuccess(String url, File file) {
                                // The file is set before offer, so findValidAd's file check
                                // already passes when the game hears of the ad.
                                ad.setVideoFile(file);
                                offer(ad);
                            }

                            @Override
                            public void onFailure(String url) {
                                fail(zoneId, "Video download failed: " + url);
                            }

                            @Override
                            public void onNoNetwork(String url) {
                                fail(zoneId, "No network");
                            }
                        });
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                // Any failed suggestion request reaches the game as an error whose text holds the
                // status code and the throwable.
                fail(zoneId, "Ad request failed (" + statusCode + "): " + throwable);
            }

            @Override
            public void onFinish() {
            }
        }, body);
    }

    /**
     * Plays the ad full screen over the game. backDisabled holds back until the video ends,
     * rotationMode 1 is portrait and 2 landscape, and showDialog asks before closing early.
     */
    public static void showAd(final Activity activity, final TapsellAd ad, final boolean backDisabled, boolean immersive,
                              final int rotationMode, final boolean showDialog) {
        // The application context is used for the status request, which is sent after the dialog
        // is closed.
        final Context context = activity.getApplicationContext();
        final AdEventDispatcher dispatcher = AdEventDispatcher.getInstance();
        final CtaCreative creative = ad.getItem().getCreative();
        // A one-element array lets the anonymous listeners share a flag they can change. The
        // completion listener sets it; the back, dismiss and status code read it.
        final boolean[] completed = {false};
        // The orientation is saved before any change, so dismiss can put back exactly what the
        // game had.
        final int orientation = activity.getRequestedOrientation();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                // Back closes at once after the video has ended, or when back is allowed and no
                // confirmation is wanted. While backDisabled is set and the video runs, back does
                // nothing. For example, with backDisabled false, showDialog true and the video
                // still playing, a confirmation box appears.
                if (completed[0] || (!backDisabled && !showDialog)) {
                    dismiss();
                } else if (!backDisabled) {
                    new AlertDialog.Builder(activity).setMessage("Close the ad before it ends?")
                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface confirm, int which) {
                                    // Closing from the confirmation goes through the same dismiss
                                    // listener, so reporting is identical however the ad closes.
                                    dismiss();
                                }
                            }).setNegativeButton("Keep watching", null).show();
                }
            }
        };
        final VideoView videoView = new VideoView(activity);
        // Cache type 1 plays the downloaded file; any other type streams the creative's video URL.
        videoView.setVideoPath(ad.getCacheType() == 1 ? ad.getVideoFile().getAbsolutePath() : creative.getVideoUrl());
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The guard makes a completed finish report fire at most once, even if completion
                // is signalled twice.
                if (!completed[0]) {
                    completed[0] = true;
                    dispatcher.notifyAdShowFinished(ad, true);
                }
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap opens the call-to-action URL only when the creative says it is valid. When
                // no app can handle the intent, the error is logged and the ad keeps playing.
                if (creative != null && creative.isCtaValid()) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(creative.getCtaUrl())));
                    } catch (ActivityNotFoundException e) {
                        ErrorReporter.report(e);
                    }
                }
            }
        });
        dialog.setContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // These flags hide the status and navigation bars; with IMMERSIVE_STICKY, a swipe shows
        // the bars only briefly.
        if (immersive) {
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // Any other rotationMode, for example 0, leaves the orientation untouched, and dismiss
        // then restores nothing.
        if (rotationMode == 1) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (rotationMode == 2) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Playback stops before anything is reported. An unfinished show is reported as
                // not completed before the close. The status request then carries "completed" as
                // "true" or "false".
                videoView.stopPlayback();
                if (rotationMode == 1 || rotationMode == 2) {
                    activity.setRequestedOrientation(orientation);
                }
                if (!completed[0]) {
                    dispatcher.notifyAdShowFinished(ad, false);
                }
                dispatcher.notifyAdClosed(ad);
                Map<String, String> extras = new HashMap<>();
                extras.put("completed", String.valueOf(completed[0]));
                SuggestionRequest status = ad.getItem().toRequestModel(ad.getCacheType());
                status.setExtras(extras);
                SuggestionApi.sendSuggestionStatus(context, ad.getId(), status);
            }
        });
        // SHOWING is set before the dialog appears; this method never resets it.
        AdCacheState.setState(AdCacheState.SHOWING);
        dialog.show();
        videoView.start();
        // The game hears that the ad opened only after the dialog is shown and playback has been
        // started.
        dispatcher.notifyAdOpened(ad);
    }
}
