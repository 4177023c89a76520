/*
 * The operations an analytics service must support for EchoClient, which forwards its viewEvent
 * and userActionEvent calls to the methods of the same name here. The methods fall into groups:
 * caching, labels kept across events, app and page events, player state, the current media item,
 * and playback events that carry a position. Every method returns void except getCacheMode.
 */
package uk.co.quarator.echo.interfaces;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.WindowState;

/**
 * An analytics service that the Echo client hands its events to.
 */
public interface Delegate {

    /**
     * The cache mode is an EchoCacheMode; EchoCacheMode.fromString yields null for an unknown
     * name, so a value converted from a string can be null.
     */
    void setCacheMode(EchoCacheMode mode);

    EchoCacheMode getCacheMode();

    void flushCache();

    void setContentLanguage(String language);

    /**
     * Labels added here are kept across events, unlike the eventLabels map that each event call
     * takes for itself.
     */
    void addLabels(HashMap<String, String> labels);

    void addLabel(String key, String value);

    void removeLabels(Set<String> keys);

    void removeLabel(String key);

    void appForegrounded(HashMap<String, String> eventLabels);

    void appBackgrounded(HashMap<String, String> eventLabels);

    void setCounterName(String counterName);

    void viewEvent(String counterName, HashMap<String, String> eventLabels);

    void userActionEvent(String actionType, String actionName, HashMap<String, String> eventLabels);

    void errorEvent(Exception e, HashMap<String, String> eventLabels);

    void setPlayerName(String name);

    void setPlayerVersion(String version);

    void setPlayerSize(int width, int height);

    void setPlayerDelegate(PlayerDelegate playerDelegate);

    void setPlayerIsPopped(boolean isPopped);

    void setPlayerWindowState(WindowState windowState);

    void setPlayerVolume(int volume);

    void setPlayerIsSubtitled(boolean isSubtitled);

    void setMedia(Media media);

    void setMediaLength(long length);

    void setMediaBitrate(int bitrate);

    /**
     * Each playback event takes the player position as a long, and rewind and fast forward also
     * take an int rate.
     */
    void avPlayEvent(long position, HashMap<String, String> eventLabels);

    void avPauseEvent(long position, HashMap<String, String> eventLabels);

    void avBufferEvent(long position, HashMap<String, String> eventLabels);

    void avEndEvent(long position, HashMap<String, String> eventLabels);

    void avRewindEvent(long position, int rate, HashMap<String, String> eventLabels);

    void avFastForwardEvent(long position, int rate, HashMap<String, String> eventLabels);

    void avSeekEvent(long position, HashMap<String, String> eventLabels);

    void avUserActionEvent(String actionType, String actionName, long position, HashMap<String, String> eventLabels);
}
