/*
 * Turns a StoryItem into newsround cube maps with the brand fixed to newsround. The primary cube
 * carries a guid and thumbnail, and the secondary side cube is hidden from home and tied to its
 * parent cube.
 */
package uk.co.quarator.cbbcgocbbc.transformer;

import java.util.HashMap;
import java.util.Map;

import uk.co.quarator.cbbcgocbbc.model.StoryItem;

public class StoryItemTransformer {

	public static Map<String, String> toNewsroundPrimaryCubeItem(StoryItem storyItemObj) {
			Map<String,String> cubeItem = new HashMap<String,String>();
			cubeItem.put("CubeThumbnailImageName", storyItemObj.getThumbnailUrl());
			// getThumbnailUrl must not return null here. A thumbnail URL containing "_nogame"
			// anywhere hides the primary cube from home.
			if (storyItemObj.getThumbnailUrl().contains("_nogame")){
				cubeItem.put("CubeShowInHome","false");
			}
			cubeItem.put("guid", storyItemObj.getGuid());
			cubeItem.put("CubeBGImageName", "cube_newsround.png");
			cubeItem.put("CubeCategory", "newsround");
			cubeItem.put("CubeBrand", "newsround");
			cubeItem.put("CubeTitle",  storyItemObj.getTitle());
			cubeItem.put("CubeLink", storyItemObj.getLink());
			return cubeItem;
	}

	public static Map<String, String> toNewsroundSecondaryCubeItem(StoryItem story, int parentCubeID) {
		Map<String,String> cubeItem = new HashMap<String,String>();
		cubeItem.put("CubeCategory", "newsround_secondary");
		cubeItem.put("CubeBGImageName", "cube_newsround_plain.png");
		cubeItem.put("CubeBrand", "newsround");
		cubeItem.put("CubeTitle", story.getTitle());
		cubeItem.put("CubeLink", story.getLink());
		cubeItem.put("CubeShowInHome", "false");
		// parentCubeID is a primitive int here, so Integer.toString cannot meet a null.
		cubeItem.put("CubeMainSideID", Integer.toString(parentCubeID));
		return cubeItem;
	}

}
