/*
 * Base for DOM feed parsing: holds the feed text and its parsed Document, parses with a
 * namespace-aware builder, and evaluates XPath expressions against a node as strings. The expected
 * order is to set feed, rebuild doc with getXmlDocument, then query doc with getXPathValue. Parse
 * problems are printed rather than thrown, so callers always get a document back, empty if needed,
 * except in the rare case described below.
 */
package uk.co.quarator.cbbcgocbbc.parser;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class XmlFeedParser {
    /**
     * Uses the runtime class name, so each subclass logs under its own name.
     */
    protected final String TAG =  getClass().getName() ;
    protected DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    protected DocumentBuilder builder;
    protected Document doc;
    protected String feed;

    public XmlFeedParser() {
        // Both constructors turn on namespace awareness before any parse, and the feed constructor
        // parses immediately.
        factory.setNamespaceAware(true);
    }

    public XmlFeedParser(String feed) {
        factory.setNamespaceAware(true);
        this.feed = feed;
        doc = getXmlDocument();
    }

    protected Document getXmlDocument() {
        Document document;
        // A null or blank feed such as "  " skips parsing and yields an empty Document, as does a
        // parse failure caught below. Null comes back only if even an empty document cannot be
        // created.
        if (feed != null && feed.trim().length() > 0) {
            try {
                builder = factory.newDocumentBuilder();
                // External entities are never fetched; they resolve to empty content.
                builder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                InputSource source = new InputSource(new StringReader(feed));
                document = builder.parse(source);
                return document;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            document = null;
        }
        return document;
    }

    protected String getXPathValue(Node node, String expr, XPath xPath) {
        String s;
        try {
            // The expression is compiled on every call. The result is the string value of the
            // first match in document order, "" when nothing matches, and null when compiling or
            // evaluating fails.
            XPathExpression pathExpr = xPath.compile(expr);
            s = (String) pathExpr.evaluate(node, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            s = null;
        }
        return s;
    }

}
