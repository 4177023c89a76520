package uk.co.quarator.cbbcgocbbc.parser.sax;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** SKELETON (to be completed by the application issue). */
public class SaxParser {
    public Map<String, Object> parse(InputStream in) throws Exception { return new HashMap<String, Object>(); }
}
