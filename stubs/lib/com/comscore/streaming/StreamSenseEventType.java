package com.comscore.streaming;

/** Stand-in for StreamSense's event types (streamsense.jar 4.1311.20): the ones the app notifies. */
public enum StreamSenseEventType {
    PLAY,
    PAUSE,
    BUFFER,
    END,
    CUSTOM
}
