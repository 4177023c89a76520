package uk.co.quarator.echo;

import java.util.HashMap;

import uk.co.quarator.echo.interfaces.Delegate;

/**
 * The app's analytics client. Each event is handed to its delegate, which forwards it to the analytics
 * service.
 */
public class EchoClient {

    private final Delegate delegate;

    public EchoClient(Delegate delegate) {
        this.delegate = delegate;
    }

    public void viewEvent(String name, HashMap<String, String> labels) {
        delegate.viewEvent(name, labels);
    }

    public void userActionEvent(String type, String name, HashMap<String, String> labels) {
        delegate.userActionEvent(type, name, labels);
    }
}
