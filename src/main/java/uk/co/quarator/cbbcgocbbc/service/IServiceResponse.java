/*
 * Receives a feed download's outcome: parsed items on success, or a bare failure notice.
 */
package uk.co.quarator.cbbcgocbbc.service;

import java.util.ArrayList;

public interface IServiceResponse<T> {
    public void success(ArrayList<T> items);

    public void failure();
}
