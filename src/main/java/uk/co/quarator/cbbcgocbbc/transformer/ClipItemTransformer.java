/*
 * Turns a ClipItem into string maps for clip cubes. The primary map carries the guid and the watch
 * category. The secondary map has no guid, is hidden from home and points at its parent through
 * CubeMainSideID, and otherwise copies the same title, description, link, thumbnail, brand and
 * timestamp.
 */
package uk.co.quarator.cbbcgocbbc.transformer;

import java.util.HashMap;
import java.util.Map;

import uk.co.quarator.cbbcgocbbc.model.ClipItem;

public class ClipItemTransformer {

	public static Map<String, String> toClipPrimaryCubeItem(ClipItem clipObj) {
		Map<String, String> cubeItem = new HashMap<String, String>();
		// Getter results are stored as returned, so a null from a getter becomes a null map value.
		cubeItem.put("guid", clipObj.getGuid());
		cubeItem.put("CubeBGImageName", "cube_clip.png");
		cubeItem.put("CubeCategory", "watch");
		cubeItem.put("CubeTitle", clipObj.getTitle());
		cubeItem.put("CubeBrand", clipObj.getBrandId());
		cubeItem.put("CubeDescription", clipObj.getDescription());
		cubeItem.put("CubeLink", clipObj.getPageLink());
		cubeItem.put("CubeThumbnailImageName", clipObj.getThumbnailUrl());
		cubeItem.put("CubeTimeStamp", clipObj.getTimestamp());
		return cubeItem;
	}

	public static Map<String, String> toClipSecondaryCubeItem(ClipItem clipObj, Integer parentCubeID) {
		Map<String, String> cubeItem = new HashMap<String, String>();
		cubeItem.put("CubeBGImageName", "cube_clip_plain.png");
		cubeItem.put("CubeCategory", "watch_secondary");
		cubeItem.put("CubeTitle", clipObj.getTitle());
		cubeItem.put("CubeDescription", clipObj.getDescription());	
		cubeItem.put("CubeShowInHome", "false");
		cubeItem.put("CubeThumbnailImageName", clipObj.getThumbnailUrl());
		cubeItem.put("CubeBrand", clipObj.getBrandId());
		cubeItem.put("CubeLink", clipObj.getPageLink());	
		// parentCubeID must be non-null because toString is called on it; for example, 7 is stored
		// as "7".
		cubeItem.put("CubeMainSideID", parentCubeID.toString());
		cubeItem.put("CubeTimeStamp", clipObj.getTimestamp());
		return cubeItem;
	}

}
