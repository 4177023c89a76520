package uk.co.quarator.echo.enumerations;

/** The device's orientation. */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE,
    UNKNOWN
}
