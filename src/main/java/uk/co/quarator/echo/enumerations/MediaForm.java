package uk.co.quarator.echo.enumerations;

/** The form of a media item. */
public enum MediaForm {
}
