/*
 * Extracts clip entries from an XML feed. The feed string becomes a DOM document, an XPath query
 * picks item elements, and each item's attributes become a ClipItem. getItems(String) stores the
 * feed and rebuilds the document before delegating, while getItems() reads whatever document is
 * already held.
 */
package uk.co.quarator.cbbcgocbbc.parser;

import android.util.Log;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.quarator.cbbcgocbbc.model.ClipItem;

public class ClipsFeedParser extends uk.co.quarator.cbbcgocbbc.parser.xpath.XmlFeedParser implements IParser<ClipItem> {
    /**
     * Matches item elements at any depth that carry all five named attributes. Items lacking any
     * of them are skipped, while timestamp is optional.
     */
    private final String xPathClipItemQuery = "//item[@pageLink and @title and @brandId and @description and @thumbnail]";

    public ArrayList<ClipItem> getItems(String xmlFeed) {
        feed = xmlFeed;
        doc = getXmlDocument();
        return getItems();
    }

    public ArrayList<ClipItem> getItems() {
        ArrayList<ClipItem> clipItems = new ArrayList<>();

        try {
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xPath = xpathFactory.newXPath();
            XPathExpression expr = xPath.compile(xPathClipItemQuery);
            Object result = expr.evaluate(doc, XPathConstants.NODESET);
            NodeList nodes = (NodeList) result;

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String brandId = getXPathValue(node, "@brandId", xPath);
                // Only title and description are unescaped, so "&amp;" becomes "&". The other
                // attributes are used as read.
                String description = StringEscapeUtils.unescapeXml(getXPathValue(node, "@description", xPath));
                String title = StringEscapeUtils.unescapeXml(getXPathValue(node, "@title", xPath));
                String link = getXPathValue(node, "@pageLink", xPath);
                String thumbnailUrl = getXPathValue(node, "@thumbnail", xPath);
                String timestamp = getXPathValue(node, "@timestamp", xPath);
                // A failing constructor is logged and drops only that clip; the loop continues.
                try {
                    // The page link is passed twice, as the first and the fifth argument.
                    ClipItem clipItem = new ClipItem(link, title, brandId, description, link, thumbnailUrl, timestamp);
                    clipItems.add(clipItem);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

        } catch (Exception e) {
            // Any XPath failure ends the loop, and the clips collected so far are still returned.
            e.printStackTrace();
        }
        return clipItems;
    }

}
