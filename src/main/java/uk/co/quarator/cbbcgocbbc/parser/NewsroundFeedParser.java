/*
 * Selects story items of the configured types from an XML feed and turns them into StoryItem
 * objects, with links built from a base path. The constructor fixes the base path and story types.
 * Each getItems call reparses the feed, builds an XPath filter from the types and reads each
 * matching item's child elements. With null or no story types, the feed is still parsed but an
 * empty list is returned.
 */
package uk.co.quarator.cbbcgocbbc.parser;

import android.util.Log;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.quarator.cbbcgocbbc.model.StoryItem;

public class NewsroundFeedParser extends uk.co.quarator.cbbcgocbbc.parser.xpath.XmlFeedParser implements IParser<StoryItem> {
    private String xPathStoryItemQuery;
    private String m_link_base_path;
    private String[] storyTypes;

    public NewsroundFeedParser(String basePath, String[] storyTypes) {
        this.m_link_base_path = basePath;
        this.storyTypes = storyTypes;
    }

    // Builds an XPath condition matching any of the given story types.
    private String getStoryCondition(String[] usable_story_types) {
        String story_condition = "";

        // One type gives type = "news" with no parentheses; two give (type = "news" or type =
        // "feature"). The parentheses matter because XPath binds "and" tighter than "or". Without
        // them, an item of the first type would match even without headline, assetUri or media.
        if (usable_story_types.length == 1) {
            story_condition = "type = \"" + usable_story_types[0] + "\"";
        } else if (usable_story_types.length > 0) {
            for (int ix = 0; ix < usable_story_types.length; ix++) {
                story_condition += (ix == 0) ? "(type = " : " or type = ";
                story_condition += "\"" + usable_story_types[ix] + "\"";
            }

            story_condition += ")";
        }


        return story_condition;
    }

    public ArrayList<StoryItem> getItems(String feed) {
        this.feed = feed;
        doc = getXmlDocument();

        ArrayList<StoryItem> storyItems = new ArrayList<>();

        if (storyTypes != null && storyTypes.length != 0) {

            String story_condition = getStoryCondition(storyTypes);

            // Items must also have headline, assetUri and media children to match.
            xPathStoryItemQuery = "//item[" + story_condition + " and headline and assetUri and media]";

            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xPath = xpathFactory.newXPath();
            try {
                XPathExpression expr =
                        xPath.compile(xPathStoryItemQuery);
                Object result = expr.evaluate(doc, XPathConstants.NODESET);
                NodeList nodes = (NodeList) result;

                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    // The item is detached from the document before its fields are read. The
                    // relative paths below only look inside the item, so they still resolve.
                    node.getParentNode().removeChild(node);
                    String headline = getXPathValue(node, "headline", xPath);
                    String assetUri = getXPathValue(node, "assetUri", xPath);
                    String type = getXPathValue(node, "type", xPath);
                    // The thumbnail is the href of the image inside the imageCollection whose type
                    // is index-thumbnail.
                    String thumbnailUrl = getXPathValue(node, "media/imageCollection[@type = \"index-thumbnail\"]/image/@href", xPath);
                    // Plain concatenation, so base "B" and asset "/x" give "B/x".
                    String link = m_link_base_path + assetUri;

                    try {
                        StoryItem storyItem = new StoryItem(assetUri, headline, type, link, thumbnailUrl);
                        storyItems.add(storyItem);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            } catch (XPathExpressionException e) {
                // Only XPath errors are caught here, and items built before the error are kept.
                e.printStackTrace();
            }

        }

        return storyItems;
    }

}
