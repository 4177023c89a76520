/*
 * Forwards the app's analytics calls to the comScore libraries through two tags. appTag takes
 * views, hidden user actions, foreground state and labels, while ssTag takes player labels,
 * playlist and clip metadata, and playback events. The constructor rejects mismatched library
 * versions and then configures appTag from a config map that validateConfig can check beforehand.
 * setMedia must receive a media before the av*Event methods run, because each of them reads its
 * consumption mode to choose the reported position. On play, a NON_AV cache mode is lifted to
 * OFFLINE, and on end it is restored through tempCacheOriginalMode.
 */
package uk.co.quarator.echo.delegate.comscore;

import android.content.Context;

import com.comscore.analytics.comScore;
import com.comscore.streaming.StreamSense;
import com.comscore.streaming.StreamSenseEventType;
import com.comscore.utils.TransmissionMode;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.MediaConsumptionMode;
import uk.co.quarator.echo.enumerations.MediaForm;
import uk.co.quarator.echo.enumerations.MediaScheduleMode;
import uk.co.quarator.echo.enumerations.Orientation;
import uk.co.quarator.echo.enumerations.PIPsType;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.interfaces.PlayerDelegate;

public class ComScoreDelegate implements Delegate {	
	
	/**
	 * Both tags come from the constructor's caller and serve every later call.
	 */
	private CSAppTag appTag = null;
	private StreamSense ssTag = null;
	private EchoDeviceDataProvider device = null;
	private Media media = null;
	private EchoCacheMode cacheMode = null;
	/**
	 * Set to NON_AV when a play event lifts that mode, and cleared back to null by
	 * revertTempCacheState.
	 */
	private EchoCacheMode tempCacheOriginalMode = null;
	private static final String DOMAIN_SCORECARD = "scorecardresearch.com";
	private static final String DOMAIN_SA = "sa.quarator.co.uk";

	/**
	 * The constructor compares these with the versions the loaded libraries report and accepts
	 * only exact matches.
	 */
	static final String CS_APP_TAG_VERSION = "2.1311.10";
	static final String CS_STREAMSENSE_VERSION = "4.1311.20";

	private static final String CS_PUBLISHER_SECRET = "YOUR_COMSCORE_PUBLISHER_SECRET";
	private static final String CS_CLIENT_ID = "YOUR_COMSCORE_CLIENT_ID";
	private static final boolean CS_KEEP_ALIVE = true;

	
    /**
     * config must hold comscore.url, and comscore.site as well when that URL does not contain
     * DOMAIN_SA, because both are read and trimmed without null checks; validateConfig checks
     * exactly these keys.
     */
    public ComScoreDelegate(String appName, ApplicationType appType, String startCounterName, Context context, EchoDeviceDataProvider device, StreamSense ss, CSAppTag at, HashMap<String, String> config)
    {
        // Both version checks run before any tag is touched, so a mismatch fails construction with
        // UnsupportedComscoreVersion and leaves nothing configured.
        if(!ComScoreDelegate.CS_APP_TAG_VERSION.equals(comScore.getVersion())) {
            throw new UnsupportedComscoreVersion("Unsupported version (" + comScore.getVersion() + ") of comscore.jar on classpath");
        }

        if(!ComScoreDelegate.CS_STREAMSENSE_VERSION.equals(StreamSense.getVersion())) {
            throw new UnsupportedComscoreVersion("Unsupported version (" + StreamSense.getVersion() + ") of streamsense.jar on classpath");
        }

        appTag = at;
        ssTag = ss;

		// --------------------------------------------------------------------
		// Set up application tag, using the supplied application name.
		// --------------------------------------------------------------------
		
		appTag.setAppContext(context);
        this.device = device;

		// If this is scorecard research, configure it
		if (isNotSADomain(config)) {
			// Set NetScope site label to mark the source of requests
			appTag.setLabel("ns_site", config.get("comscore.site").trim());

			// Set the publisher client ID
			appTag.setCustomerC2(ComScoreDelegate.CS_CLIENT_ID);
		}

		// The app name goes both to the tag's own app-name setting and to an app_name label;
		// app_type uses the enum's toString text.
		appTag.setAppName(appName);
		appTag.setLabel("app_name", appName);
        appTag.setLabel("app_type", appType.toString());

		// Set the web site to which requests will be sent.
		appTag.setPixelURL(prepareComScoreUrl(config));

		// Set the publisher secret.
		appTag.setPublisherSecret(ComScoreDelegate.CS_PUBLISHER_SECRET);

		// --------------------------------------------------------------------
		// Enable keep-alive heartbeat messages.
		// --------------------------------------------------------------------

        appTag.setKeepAliveEnabled(ComScoreDelegate.CS_KEEP_ALIVE);

		// --------------------------------------------------------------------
		// Apply the configured cache mode.
		// --------------------------------------------------------------------
        //getCacheMode() will return null
        this.setCacheMode(EchoCacheMode.fromString(config.get("cache_mode")));

        // set the initial counter name
        appTag.setLabel("name", startCounterName);
        // device_id, ml_name and ml_version are copied as labels even when they are absent from
        // config, while trace is set only if its key exists.
        appTag.setLabel("istats_visitor_id", config.get("device_id"));
        if (config.containsKey("trace"))
        {
            appTag.setLabel("trace", config.get("trace"));
        }
        appTag.setLabel("ml_name", config.get("ml_name"));
        appTag.setLabel("ml_version", config.get("ml_version"));
    }

    /**
     * Returns the configured URL with surrounding whitespace removed; a missing comscore.url key
     * makes the trim call fail.
     */
    private String prepareComScoreUrl(HashMap<String, String> config) {

        String url = config.get("comscore.url").trim();

        return url;
    }

    @Override
	public void setCacheMode(EchoCacheMode mode) {
		// Only a change of mode reconfigures the tag. Repeating the current mode, or passing null
		// while the mode is still null, does nothing.
		if (mode != cacheMode) {
			// Example: starting from null, NON_AV sets live and offline transmission to NEVER and
			// is stored, and a later OFFLINE sets both back to DEFAULT. Modes outside these three
			// are stored without changing transmission.
			switch (mode) {
			case ALL:
				appTag.allowLiveTransmission(TransmissionMode.NEVER);
				appTag.allowOfflineTransmission(TransmissionMode.NEVER);
				break;
			case NON_AV:
				appTag.allowLiveTransmission(TransmissionMode.NEVER);
				appTag.allowOfflineTransmission(TransmissionMode.NEVER);
				break;
			case OFFLINE:
				appTag.allowLiveTransmission(TransmissionMode.DEFAULT);
				appTag.allowOfflineTransmission(TransmissionMode.DEFAULT);
				break;
			default:
				break;
			}
			cacheMode = mode;
		}
	}

    @Override
	public EchoCacheMode getCacheMode() {
		return cacheMode;
	}

    @Override
	public void flushCache() {
		appTag.flushCache();
	}

    @Override
	public void setContentLanguage(String language) {
		appTag.setLabel("language", language);
	}

    /**
     * Called on play. Only a NON_AV mode is remembered and replaced by OFFLINE; other modes and
     * tempCacheOriginalMode are left as they are.
     */
    public void disableCacheModeIfAV() {
    	if (this.cacheMode == EchoCacheMode.NON_AV) {
    		tempCacheOriginalMode = EchoCacheMode.NON_AV;
    		setCacheMode(EchoCacheMode.OFFLINE);
    	}
    }

    /**
     * Called on end. It restores the remembered mode once and clears it, so a second call, or a
     * call without an earlier switch, does nothing.
     */
    public void revertTempCacheState() {
    	if (tempCacheOriginalMode != null) {
    		setCacheMode(tempCacheOriginalMode);
    		tempCacheOriginalMode = null;
    	}
    }

    @Override
	public void addLabels(HashMap<String, String> labels) {
		appTag.setLabels(labels);
	}
	
    @Override
	public void addLabel(String key, String value) {
    	// Single-label calls are rejected, so callers must use addLabels and removeLabels instead.
    	throw new UnsupportedOperationException("EchoClient not expected to call this method");
	}

    @Override
	public void removeLabels(Set<String> keys) {
		// Each key is cleared by setting its value to null on the application tag; an empty set
		// changes nothing.
		for (String label : keys) {
			appTag.setLabel(label, null);
		}
	}

    @Override
	public void removeLabel(String key) {
    	throw new UnsupportedOperationException("EchoClient not expected to call this method");
	}

    @Override
	public void appForegrounded(HashMap<String, String> eventLabels) {
		appTag.onEnterForeground();
	}

    @Override
	public void appBackgrounded(HashMap<String, String> eventLabels) {
		appTag.onExitForeground();
	}

    @Override
	public void setCounterName(String counterName) {
		// The name is stored through addLabels as a tag-level label rather than sent as an event.
		HashMap<String,String> persistent = new HashMap<String,String>();
		persistent.put("name", counterName);
		addLabels(persistent);
	}

    @Override
	public void viewEvent(String counterName, HashMap<String, String> eventLabels) {
		// The name goes into this view's own labels and is then also stored as a tag label, the
		// same way setCounterName does it.
		HashMap<String,String> map = addStandardComScoreLabels("view", eventLabels);
		map.put("name", counterName);
		appTag.view(map);
		HashMap<String,String> persistent = new HashMap<String,String>();
		persistent.put("name", counterName);
		addLabels(persistent);
	}

    @Override
	public void userActionEvent(String actionType, String actionName, HashMap<String, String> eventLabels) {
		// User actions go out through appTag.hidden rather than view, carrying the action type and
		// name alongside the standard labels.
		HashMap<String,String> map = addStandardComScoreLabels("userAct", eventLabels);
		map.put("action_type", actionType);
		map.put("action_name", actionName);
		appTag.hidden(map);
	}

    @Override
	public void errorEvent(Exception e, HashMap<String, String> eventLabels) {
		// Errors are not reported to comScore.
	}

    @Override
	public void setPlayerName(String name) {
		// Player labels go on the StreamSense tag, not on the application tag.
		ssTag.setLabel("ns_st_mp", name);
	}

    @Override
	public void setPlayerVersion(String version) {
		ssTag.setLabel("ns_st_mv", version);
	}

    @Override
	public void setPlayerSize(int width, int height) {
		// Not used by comScore. Ignore.
	}
	
    @Override
	public void setPlayerDelegate(PlayerDelegate playerDelegate) {
		// Not needed for comScore.
	}
	
    @Override
	public void setPlayerIsPopped(boolean isPopped) {
		ssTag.setLabel("bbc_st_pop", isPopped ? "1" : "0");
	}

    @Override
	public void setPlayerWindowState(WindowState windowState) {
		ssTag.setLabel("ns_st_ws", windowState.getCSString());
	}

    @Override
	public void setPlayerVolume(int volume) {
		ssTag.setLabel("ns_st_vo", Integer.toString(volume));
	}

    @Override
	public void setPlayerIsSubtitled(boolean isSubtitled) {
		ssTag.setLabel("bbc_st_sub", isSubtitled ? "1" : "0");
	}
	
    @Override
	public void setMedia(Media media) {
		// A null media only clears the stored reference; the playlist and clip already on ssTag
		// stay as they were.
		if (media != null) {
			this.media = media;
			HashMap<String, String> playlist = new HashMap<String, String>();
			HashMap<String, String> clip = new HashMap<String, String>();
				
			// The playlist describes a single clip (ns_st_cp "1") with its length. The clip also
			// gets that length as ns_st_cl, so the two start out equal.
			playlist.put("ns_st_pl", media.getContentId());
			playlist.put("ns_st_cp", "1");
			playlist.put("ns_st_ca", Long.toString(media.getLength()));
			ssTag.setPlaylist(playlist);

			clip.put("ns_st_ci", media.getContentId());
			// The content ID is repeated as clip_id or episode_id depending on the PIPs type;
			// other types get neither key.
			if (media.getPIPsType() == PIPsType.CLIP) {
				clip.put("clip_id", media.getContentId());
			}
			else if (media.getPIPsType() == PIPsType.EPISODE) {
				clip.put("episode_id", media.getContentId());
			}
			clip.put("version_id", media.getVersionId());
			clip.put("ns_st_cn", "1");
			clip.put("ns_st_pn", "1");
			clip.put("ns_st_tp", "1");
			clip.put("ns_st_cl", Long.toString(media.getLength()));
			
			// Live media is typed live, flagged with ns_st_li and given service_id when one
			// exists. On-demand media is typed vod or aod by AV type, and other AV types send no
			// ns_st_ty.
			if (media.getConsumptionMode() == MediaConsumptionMode.LIVE) {
				clip.put("ns_st_ty", "live");
				if (media.getServiceId() != null) {
					clip.put("service_id", media.getServiceId());
				}
				clip.put("ns_st_li", "1");
				clip.put("bbc_st_lod", "live");
			}
			else if (media.getConsumptionMode() == MediaConsumptionMode.ON_DEMAND) {
				switch (media.getAvType()) {
					case VIDEO:
						clip.put("ns_st_ty", "vod");
						break;
					case AUDIO:
						clip.put("ns_st_ty", "aod");
						break;
					default:
						break;
				}
				clip.put("bbc_st_lod", "on-demand");
			}
			
			// getAvType and getRetrievalType are converted without null checks, whereas form,
			// schedule mode, codec and CDN are each added only when present.
			clip.put("bbc_st_med", media.getAvType().toString());
			MediaForm form = media.getForm();
			if (form != null) {
				clip.put("bbc_st_mf", form.toString());
			}
			clip.put("bbc_st_ret", media.getRetrievalType().toString());
			MediaScheduleMode scheduleMode = media.getScheduleMode();
			if (scheduleMode != null) {
				clip.put("bbc_st_sch", (scheduleMode == MediaScheduleMode.ON) ? "on" : "off");
			}
			// The bitrate is multiplied by 1000 before sending, so 800 becomes "800000"; a zero or
			// negative bitrate adds no label.
			if (media.getBitrate() > 0) {
				clip.put("ns_st_br", Integer.toString(media.getBitrate() * 1000));	
			}
			if (media.getCodec() != null) {
				clip.put("bbc_st_co", media.getCodec());
			}
			if (media.getCDN() != null) {
				clip.put("bbc_st_cdn", media.getCDN());
			}
			
			ssTag.setClip(clip);
		}
		else {
			this.media = null;
		}
	}

    @Override
	public void setMediaLength(long length) {
		String sLen = Long.toString(length);
		// Updates the playlist and clip held by ssTag in place with the same string, keeping
		// ns_st_ca and ns_st_cl equal as setMedia set them.
		ssTag.getPlaylist().setLabel("ns_st_ca", sLen);
		ssTag.getClip().setLabel("ns_st_cl", sLen);
	}

    @Override
	public void setMediaBitrate(int bitrate) {
		// Unlike setMedia, this sends any bitrate, scaled the same way, so 0 gives "0".
		ssTag.getClip().setLabel("ns_st_br", Integer.toString(bitrate * 1000));
	}

    @Override
	public void avPlayEvent(long position, HashMap<String, String> eventLabels) {
		// Runs before notify, so the play is reported after a NON_AV cache mode has been switched
		// to OFFLINE.
		disableCacheModeIfAV();
		HashMap<String,String> map = addStandardComScoreLabels("avPlay", eventLabels);
		// Only on-demand media reports the given position; live media, or any other mode, sends 0,
		// so position 42000 on live gives 0. media must be non-null here.
		ssTag.notify(StreamSenseEventType.PLAY, map, media.getConsumptionMode() != MediaConsumptionMode.ON_DEMAND ? 0L : position);
		appTag.onUxActive();
	}

    @Override
	public void avPauseEvent(long position, HashMap<String, String> eventLabels) {
		HashMap<String,String> map = addStandardComScoreLabels("avPause", eventLabels);
		ssTag.notify(StreamSenseEventType.PAUSE, map, media.getConsumptionMode() != MediaConsumptionMode.ON_DEMAND ? 0L : position);
		appTag.onUxInactive();
	}

    @Override
	public void avBufferEvent(long position, HashMap<String, String> eventLabels) {
		// Buffering sends no labels: eventLabels is ignored and the standard labels are not added.
		ssTag.notify(StreamSenseEventType.BUFFER, media.getConsumptionMode() != MediaConsumptionMode.ON_DEMAND ? 0L : position);
		appTag.onUxInactive();
	}

    @Override
	public void avEndEvent(long position, HashMap<String, String> eventLabels) {
		HashMap<String,String> map = addStandardComScoreLabels("avEnd", eventLabels);
		map.put("ns_st_pe", "1");
		ssTag.notify(StreamSenseEventType.END, map, media.getConsumptionMode() != MediaConsumptionMode.ON_DEMAND ? 0L : position);
		appTag.onUxInactive();
		// The cache mode is restored only after the end has been reported, mirroring the switch
		// made before the play notification.
		revertTempCacheState();
	}

    @Override
	public void avRewindEvent(long position, int rate, HashMap<String, String> eventLabels) {
		HashMap<String,String> map = addStandardComScoreLabels("avRW", eventLabels);
		map.put("ns_st_ui", "rewind");
		map.put("ffrw_rate", Integer.toString(rate));
		// Rewind, fast-forward and seek are all reported to StreamSense as PAUSE and told apart by
		// ns_st_ui, with the rate sent as text.
		ssTag.notify(StreamSenseEventType.PAUSE, map, media.getConsumptionMode() != MediaConsumptionMode.ON_DEMAND ? 0L : position);
		appTag.onUxInactive();
	}

    @Override
	public void avFastForwardEvent(long position, int rate, HashMap<String, String> eventLabels) {
		HashMap<String,String> map = addStandardComScoreLabels("avFF", eventLabels);
		map.put("ns_st_ui", "fastforward");
		map.put("ffrw_rate", Integer.toString(rate));
		ssTag.notify(StreamSenseEventType.PAUSE, map, media.getConsumptionMode() != MediaConsumptionMode.ON_DEMAND ? 0L : position);
		appTag.onUxInactive();
	}

    @Override
	public void avSeekEvent(long position, HashMap<String, String> eventLabels) {
		HashMap<String,String> map = addStandardComScoreLabels("avSeek", eventLabels);
		map.put("ns_st_ui", "seek");
		ssTag.notify(StreamSenseEventType.PAUSE, map, media.getConsumptionMode() != MediaConsumptionMode.ON_DEMAND ? 0L : position);
		appTag.onUxInactive();
	}

    @Override
	public void avUserActionEvent(String actionType, String actionName, long position, HashMap<String, String> eventLabels) {
		HashMap<String,String> map = addStandardComScoreLabels("avUserAct", eventLabels);
		map.put("ns_st_ev", actionType);
		map.put("action_type", actionType);
		map.put("action_name", actionName);
		// The action type is sent both as the custom event name and as action_type, and appTag's
		// user-experience state is left unchanged.
		ssTag.notify(StreamSenseEventType.CUSTOM, map, media.getConsumptionMode() != MediaConsumptionMode.ON_DEMAND ? 0L : position);
	}


    /**
     * These three defaults pass every check in validateConfig.
     */
    public static HashMap<String, String> getDefaultConfig() {
        HashMap<String, String> defaults = new HashMap<String, String>();
        defaults.put("comscore.enabled", "true");
        defaults.put("comscore.url", "http://b.scorecardresearch.com/p2?");
        defaults.put("comscore.site", "bbc");
        return defaults;
    }

    /**
     * Checks the enabled flag, the URL and, where needed, the site. With debug set, the first
     * failure throws IllegalArgumentException. Without it, every check still runs and a failure
     * shows only as a false result, so enabled "yes" returns false.
     */
    public static boolean validateConfig(HashMap<String, String> config, boolean debug) {
        boolean configOK = true;

        // check enabled
        String enabled = config.get("comscore.enabled");
        if(!("true".equals(enabled)) && !("false".equals(enabled))) {
            raiseException(debug, "ComScore enabled flag must be 'true' or 'false'. Not valid: '" + enabled + "'");
            configOK = false;
        }

        String url = config.get("comscore.url");
        // An invalid URL skips the site check, which keeps isNotSADomain from reading a null URL.
        if(url == null       ||
           url.trim().length() == 0) {
            raiseException(debug, "Invalid configuration for EchoConfigKeys.CS_URL: '" + url + "'");
            configOK = false;
        }
        else
        {

            if(isNotSADomain(config)) {
                String site = config.get("comscore.site");
                if(site == null       ||
                   site.trim().length() == 0) {
                    raiseException(debug, "Invalid configuration for EchoConfigKeys.CS_SITE: '" + site + "'");
                    configOK = false;
                }
            }
        }

        return configOK;
    }


    private static boolean isNotSADomain(HashMap<String, String> config)
    {
        // Matches DOMAIN_SA anywhere in the URL text, not only in the host, and needs comscore.url
        // to be present.
        return !config.get("comscore.url").contains(ComScoreDelegate.DOMAIN_SA);
    }

    private static void raiseException(boolean debug, String detailMessage) {
        if(debug) {
            throw new IllegalArgumentException(detailMessage);
        }
    }

    /**
     * A non-null eventLabels map is modified in place and returned, so the caller's map gains the
     * echo_event, orientation and screen-reader labels; a null argument gets a fresh map.
     */
    private HashMap<String,String> addStandardComScoreLabels(String eventName, HashMap<String,String> eventLabels) {
		if (eventLabels == null) {
			eventLabels = new HashMap<String,String>();
		}
		
		eventLabels.put("echo_event", eventName);
		eventLabels.put("bbc_st_or", this.orientationToString(device.getOrientation()));
		eventLabels.put("bbc_st_sr", device.isScreenReaderEnabled() ? "1" : "0");
        return eventLabels;
	}

	private String orientationToString(Orientation or)
	{
		String result;

		// or must be non-null, because a switch on a null enum throws NullPointerException; values
		// other than the two handled map to "unknown".
		switch (or)
		{
			case PORTRAIT:
				result = "portrait";
				break;
			case LANDSCAPE:
				result = "landscape";
				break;
			default:
				result = "unknown";
				break;
		}

		return result;
	}

}
