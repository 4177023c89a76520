/*
 * Contract for turning a feed string into a list of parsed items of type T.
 */
package uk.co.quarator.cbbcgocbbc.parser;

import java.util.ArrayList;

public interface IParser<T> {
    ArrayList<T> getItems(String feed);
}
