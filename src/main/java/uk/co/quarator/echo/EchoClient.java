package uk.co.quarator.echo;

import java.util.HashMap;

/** SKELETON (to be completed by the analytics issue). */
public class EchoClient {
    public void viewEvent(String name, HashMap<String, String> labels) { }

    public void userActionEvent(String type, String name, HashMap<String, String> labels) { }
}
