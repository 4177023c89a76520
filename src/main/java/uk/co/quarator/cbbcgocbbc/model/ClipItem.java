/*
 * A clip entry built once through the constructor and read through getters. Only the timestamp is
 * normalised: null is stored as an empty string, so getTimestamp never returns null, while the
 * other fields may stay null.
 */
package uk.co.quarator.cbbcgocbbc.model;

import android.util.Log;

public class ClipItem 
{
	private String guid;
	private String title;
	private String brandId;
	private String description;
	private String link;
	private String thumbnailUrl;
	private String timestamp;
	
	public ClipItem(String guid,
			String title,
			String brandId,
			String description,
			String link,
			String thumbnailUrl,
			String timestamp) 
	{
		this.guid = guid;
		this.title = title;
		this.brandId = brandId;
		this.description = description;
		this.link = link;
		this.thumbnailUrl = thumbnailUrl;
		this.timestamp = (timestamp == null)?"":timestamp;
		
		// Logs each construction under the ClipItem tag with its timestamp and title.
		Log.d("ClipItem", "Added item TS:" + this.timestamp + " Title:" + this.title);
	}
	
	public String getGuid() {
		return guid;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getBrandId() {
		return brandId;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the stored link field under the page-link name.
	 */
	public String getPageLink() {
		return link;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public String getTimestamp() {
		return timestamp;
	}
}
