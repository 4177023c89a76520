package uk.co.quarator.echo.enumerations;

/** Whether media is video or audio. */
public enum MediaAvType {
    VIDEO,
    AUDIO
}
