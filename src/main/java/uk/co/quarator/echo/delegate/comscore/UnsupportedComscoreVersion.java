package uk.co.quarator.echo.delegate.comscore;

/**
 * Thrown when the comScore library on the class path is not the version the delegate was written for.
 */
public class UnsupportedComscoreVersion extends RuntimeException {

    public UnsupportedComscoreVersion(String message) {
        super(message);
    }
}
