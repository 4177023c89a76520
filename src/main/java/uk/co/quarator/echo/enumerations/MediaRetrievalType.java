package uk.co.quarator.echo.enumerations;

/** How a media item is retrieved. */
public enum MediaRetrievalType {
}
