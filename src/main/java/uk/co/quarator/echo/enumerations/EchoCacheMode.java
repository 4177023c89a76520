package uk.co.quarator.echo.enumerations;

/** Which events are held back rather than sent. */
public enum EchoCacheMode {
    ALL,
    NON_AV,
    OFFLINE;

    /**
     * The mode whose name matches, ignoring case; null when none does.
     */
    public static EchoCacheMode fromString(String name) {
        for (EchoCacheMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return null;
    }
}
