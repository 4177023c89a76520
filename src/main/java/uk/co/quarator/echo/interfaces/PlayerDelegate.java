package uk.co.quarator.echo.interfaces;

/**
 * The media player, as a delegate may ask it about playback.
 */
public interface PlayerDelegate {
}
