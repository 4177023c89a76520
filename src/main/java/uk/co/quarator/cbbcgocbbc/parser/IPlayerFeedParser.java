/*
 * Reads episode elements from an XML document whose root is a nitro element holding results, and
 * builds one IPlayerItem per episode from its child elements. Every path tests local-name() only,
 * so namespace prefixes in the feed do not affect matching. The feed constructor parses at
 * construction time, so getItems() can run directly; getItems(String) replaces the feed and
 * document first. It implements the raw IParser type, so the interface gives callers no
 * compile-time element type.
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

import uk.co.quarator.cbbcgocbbc.model.IPlayerItem;

public class IPlayerFeedParser extends uk.co.quarator.cbbcgocbbc.parser.xpath.XmlFeedParser implements IParser {
    /**
     * The path is relative and is evaluated against the document node, so its first step matches
     * only the root element, which must be named nitro.
     */
    private final String xPathIPlayerItemQuery = "*[local-name(.) = 'nitro']/*[local-name(.) = 'results']/*[local-name(.) = 'episode']";

    public IPlayerFeedParser() {

    }

    public IPlayerFeedParser(String feed) {
        super(feed);
    }

    public ArrayList<IPlayerItem> getItems(String xmlFeed) {
        feed = xmlFeed;
        doc = getXmlDocument();
        return getItems();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<IPlayerItem> getItems() {
        ArrayList<IPlayerItem> items = new ArrayList<>();
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xPath = xpathFactory.newXPath();
        try {
            XPathExpression expr =
                    xPath.compile(xPathIPlayerItemQuery);
            Object result = expr.evaluate(doc, XPathConstants.NODESET);
            NodeList nodes = (NodeList) result;

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String guid = getXPathValue(node, "*[local-name(.) = 'pid']", xPath);
                String title = getXPathValue(node, "*[local-name(.) = 'title']", xPath);
                String presentationTitle = getXPathValue(node, "*[local-name(.) = 'presentation_title']", xPath);
                // The episode number comes from the position attribute of episode_of, not from a
                // child element.
                String episodeNumber = getXPathValue(node, "*[local-name(.) = 'episode_of']/@position", xPath);
                String seriesTitle = getXPathValue(node, "*[local-name(.) = 'ancestor_titles']/*[local-name(.) = 'series']" +
                        "/*[local-name(.) = 'title']", xPath);
                String brandTitle = getXPathValue(node, "*[local-name(.) = 'ancestor_titles']/*[local-name(.) = 'brand']" +
                        "/*[local-name(.) = 'title']", xPath);
                String synopses = getXPathValue(node, "*[local-name(.) = 'synopses']/*[local-name(.) = 'short']", xPath);
                // Only the template_url attribute of the image is read. It gets an http prefix
                // below when it lacks one.
                String thumbnailRecipe = getXPathValue(node, "*[local-name(.) = 'images']/*[local-name(.) = 'image']/@template_url", xPath);
                String timestamp = getXPathValue(node, "*[local-name(.) = 'updated_time']", xPath);

                title = StringEscapeUtils.unescapeXml(title);
                // Unescaping twice handles text escaped twice: "&amp;amp;" becomes "&".
                presentationTitle = StringEscapeUtils.unescapeXml(StringEscapeUtils.unescapeXml(presentationTitle));
                seriesTitle = StringEscapeUtils.unescapeXml(seriesTitle);
                brandTitle = StringEscapeUtils.unescapeXml(brandTitle);
                synopses = StringEscapeUtils.unescapeXml(synopses);
                if (!thumbnailRecipe.startsWith("http://")) {
                    thumbnailRecipe = "http://" + thumbnailRecipe;
                }

                // A failing constructor is logged and skips only that episode.
                try {
                    IPlayerItem iPlayerItem = new IPlayerItem(guid, title, presentationTitle, brandTitle, seriesTitle, episodeNumber,
                            synopses, thumbnailRecipe, timestamp);
                    items.add(iPlayerItem);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

        } catch (Exception e) {
            // An XPath failure is logged, and the episodes built so far are returned.
            Log.e(TAG, e.getMessage());
        }

        return items;
    }

}
