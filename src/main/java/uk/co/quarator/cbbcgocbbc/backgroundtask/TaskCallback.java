/*
 * A base callback whose five hooks do nothing, so subclasses override only the outcomes they need.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask;

import java.util.ArrayList;

public abstract class TaskCallback<T> {

    public void onComplete(T task) {
    }

    public void onComplete(ArrayList<T> items) {
    }

    public void onError(T task) {
    }

    public void onComplete() {

    }

    public void onError() {

    }
}
