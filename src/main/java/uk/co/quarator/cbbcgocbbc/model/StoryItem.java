/*
 * Holds one story's guid, headline, type, link and thumbnail URL behind getters. The full
 * constructor rejects any null field by throwing, while the no-argument constructor leaves every
 * field null.
 */
package uk.co.quarator.cbbcgocbbc.model;

public class StoryItem
{
    private String guid;
    private String headline;
    private String type;
    private String link;
    private String thumbnailUrl;
    
    public StoryItem (String guid, String headline, String type, String link, String thumbnailUrl) throws Exception
    {
        // A single null among the five arguments fails the whole item with a plain Exception, so
        // callers must catch it to skip that entry.
        if (guid == null ||
            headline == null ||
            type == null ||
            link == null ||
            thumbnailUrl == null)
        {
            throw new Exception("Invalid field in StoryItem");
        }
        
        this.guid = guid;
        this.headline = headline;
        this.type = type;
        this.link = link;
        this.thumbnailUrl = thumbnailUrl;
    }
    
    public StoryItem()
    {
        
    }
    
    public String getType()
    {
        return type;
    }
    
    public String getGuid()
    {
        return guid;
    }
    
    /**
     * The title comes from the headline field.
     */
    public String getTitle()
    {
        return headline;
    }
    
    public String getLink()
    {
        return link;
    }

    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }
}
