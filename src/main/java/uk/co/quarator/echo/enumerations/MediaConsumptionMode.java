package uk.co.quarator.echo.enumerations;

/** Whether media is played live or on demand. */
public enum MediaConsumptionMode {
    LIVE,
    ON_DEMAND
}
