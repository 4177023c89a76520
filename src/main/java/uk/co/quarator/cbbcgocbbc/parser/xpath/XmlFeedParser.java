/*
 * Turns an XML string into a namespace-aware DOM Document and gives subclasses XPath string
 * lookups on it. The constructor that takes the XML stores it in feed and parses it at once; the
 * no-argument constructor leaves feed and doc null, so a subclass must set feed and call
 * getXmlDocument itself. Both constructors turn off external entity features on the shared factory
 * before any builder is made, because settings only reach builders created afterwards.
 */
package uk.co.quarator.cbbcgocbbc.parser.xpath;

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
import org.xml.sax.InputSource;

public abstract class XmlFeedParser {
	
	protected final String TAG = this.getClass().getName();
	
	protected DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	protected DocumentBuilder builder;
	protected Document doc;
	protected String feed;
	
	public XmlFeedParser() {
		factory.setNamespaceAware(true);
		disableExternalEntities();
	}
	
	public XmlFeedParser(String xml) {
		factory.setNamespaceAware(true);
		disableExternalEntities();
		feed = xml;
		doc = getXmlDocument();
	}
	
	// Feeds come from the network, so external entities must not be resolved
	private void disableExternalEntities() {
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
	}
	
	/**
	 * A null or blank feed, or any parse error, gives a new empty Document instead of null, so
	 * callers can run XPath on it without a null check; null comes back only if the empty document
	 * cannot be built either.
	 */
	protected Document getXmlDocument() {
		Document dom = null;
		
		if (feed != null && feed.trim().length() > 0) {
			try {
				builder = factory.newDocumentBuilder();
				InputSource inputSource = new InputSource(new StringReader(feed));
				dom = builder.parse(inputSource);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (dom == null) {
			try {
				dom = factory.newDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		
		return dom;
	}
	
	/**
	 * Evaluates the expression with node as context and returns the result as text, which is the
	 * empty string when nothing matches; a malformed expression prints its trace and returns null.
	 * The expression is compiled again on every call.
	 */
	protected String getXPathValue(Node node, String expression, XPath xpath) {
		XPathExpression expr;
		String xpathResult = null;
		try {
			expr = xpath.compile(expression);
			xpathResult = (String) expr.evaluate(node, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return xpathResult;
	}
	
}
