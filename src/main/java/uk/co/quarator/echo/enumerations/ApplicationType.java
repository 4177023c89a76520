package uk.co.quarator.echo.enumerations;

/** The kind of application that sends the events. */
public enum ApplicationType {
    MOBILE_APP
}
