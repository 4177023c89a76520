package uk.co.quarator.echo.enumerations;

/** Whether media is played as scheduled. */
public enum MediaScheduleMode {
    ON,
    OFF
}
