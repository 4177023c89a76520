/*
 * Groups one game's brand, background and logo images, title and play link with its list of
 * Achievement entries, all set once by the constructor.
 */
package uk.co.quarator.cbbcgocbbc.model;

import java.util.ArrayList;

public class GameAchievement 
{
	public String id;
	public String brand;
	public String bgImage;
	public String logoImage;
	public String title;
	public String playLink;
	public ArrayList<Achievement> achievements;
	
	public GameAchievement( String _id, String _brand, String _bgImage,
					String _logoImage, String _title, String _playLink,
					ArrayList<Achievement> _achievements )
	{
		id = _id;
		brand = _brand;
		bgImage = _bgImage;
		logoImage = _logoImage;
		title = _title;
		playLink = _playLink;
		// Keeps the caller's list reference itself, so later changes to that list show up here.
		achievements = _achievements;
	}
}
