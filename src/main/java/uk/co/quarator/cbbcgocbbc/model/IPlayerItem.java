package uk.co.quarator.cbbcgocbbc.model;

import android.util.Log;

import java.util.Locale;

public class IPlayerItem
{
	public String brandTitle;
	public String seriesTitle;
	public String title;
	public String presentationTitle;
	public String episodeNumber;
	public String guid;
	public String synopsis;
	public String timestamp;
	private String thumbnailRecipe;
	
	public IPlayerItem ( String _guid,
							String _title,
							String _presentationTitle,
							String _brand,
							String _seriesTitle,
							String _episodeNumber,
							String _synopsis,
							String _thumbnailRecipe,
							String _timestamp )
	{
		guid = _guid;
		brandTitle = _brand;
		seriesTitle = _seriesTitle;
		title = _title;
		presentationTitle = _presentationTitle;
		episodeNumber = _episodeNumber;
		synopsis = _synopsis;
		thumbnailRecipe = _thumbnailRecipe;
		// A null timestamp becomes "", so getTimestamp never returns null.
		timestamp = (_timestamp == null) ? "" : _timestamp;
		
		Log.d("IPlayerItem", "Added item TS:" + timestamp + " Title:" + title);
	}
	
	public boolean hasBrandTitle(){
		return !isEmpty(brandTitle);
	}
	
	/**
	 * Title takes priority; otherwise the title is built from whichever series, episode and
	 * presentation parts are present. For example, "Series 2", "3" and "Lost" give "Series 2: 3.
	 * Lost". Returns null when both title and presentationTitle are empty.
	 */
	public String getCubeTitle() {

		String cubeTitle = null;

		if (!isEmpty(title)) {
			cubeTitle = title;
		}
		else if (!isEmpty(presentationTitle) 
		&& !isEmpty(episodeNumber) 
		&& !isEmpty(seriesTitle)) {
			cubeTitle = seriesTitle + ": " + episodeNumber + ". " + presentationTitle;
		} 
		else if (!isEmpty(seriesTitle) && !isEmpty(presentationTitle)) {
			cubeTitle = seriesTitle + ": " + presentationTitle;
		} 
		else if (!isEmpty(episodeNumber) && !isEmpty(presentationTitle)) {
			cubeTitle = episodeNumber + ". " + presentationTitle;
		} 
		else if (!isEmpty(presentationTitle)){
			cubeTitle = presentationTitle;
		}
		
		return cubeTitle;
	}

	/**
	 * Slug of brandTitle: lowercased, anything other than letters and spaces removed, and spaces
	 * turned into hyphens, so "Blue Peter!" becomes "blue-peter". An empty brandTitle first takes
	 * the seriesTitle, so every call gives the same brand. Returns "fall-back" when both are empty.
	 */
	public String getBrand() {
		String brand = "fall-back";

		if (isEmpty(brandTitle))
			brandTitle = seriesTitle;
		if (!isEmpty(brandTitle))
			brand = brandTitle.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z ]", "").replace(' ', '-');

		return brand;
	}
	
	public String getLink() {
		// link is the same thing as guid
		return guid;
	}
	
	public String getThumbnailUrl() {
		// replace the recipe placeholder with a 256 pixel wide size
		String thumbnail = thumbnailRecipe.replace("$recipe", "256xn");
		return thumbnail;
	}

	/**
	 * Strings that are only whitespace count as empty.
	 */
	private boolean isEmpty(String aString) {
		return (aString == null || aString.trim().length() == 0);
	}
	
	public String getGuid() {
		return guid;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
