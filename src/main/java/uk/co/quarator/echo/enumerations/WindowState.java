package uk.co.quarator.echo.enumerations;

/** The player window's state, each with the string comScore reports for it. */
public enum WindowState {
    ;

    private final String csString;

    WindowState(String csString) {
        this.csString = csString;
    }

    public String getCSString() {
        return csString;
    }
}
