package uk.co.quarator.cbbcgocbbc.parser.sax;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses an XML document into the nested maps XMLHandler builds: the returned map holds the root
 * element's name mapped to a one-element list.
 */
public class SaxParser {
    public Map<String, Object> parse(InputStream in) throws Exception {
        Map<String, Object> rootElements = new HashMap<String, Object>();
        SAXParserFactory.newInstance().newSAXParser().parse(in, new XMLHandler(rootElements));
        return rootElements;
    }
}
