package uk.co.quarator.echo.enumerations;

/** Whether a media item is a clip or an episode. */
public enum PIPsType {
    CLIP,
    EPISODE
}
