/*
 * Turns an IPlayerItem into string maps for episode cubes. The primary cube has a guid, a
 * timestamp and a link built from a base URL. The secondary side cube is hidden from home and tied
 * to its parent cube ID, and it has no guid or timestamp.
 */
package uk.co.quarator.cbbcgocbbc.transformer;

import java.util.HashMap;
import java.util.Map;

import uk.co.quarator.cbbcgocbbc.model.IPlayerItem;

public class IPlayerItemTransformer {

	public static Map<String, String> toIPlayerPrimaryCubeItem(IPlayerItem iplayerObj, String baseUrl) {
		Map<String,String> cubeItem = new HashMap<String,String>();
		cubeItem.put("guid", iplayerObj.guid);
		cubeItem.put("CubeBGImageName", "cube_episode.png");
		cubeItem.put("CubeCategory", "iplayer");
		// CubeBrandTitle is added only when the item reports a brand title, so readers of either
		// map must allow the key to be absent.
		if (iplayerObj.hasBrandTitle()) {
			cubeItem.put("CubeBrandTitle", iplayerObj.brandTitle);
		}
		cubeItem.put("CubeTitle", iplayerObj.getCubeTitle());
		cubeItem.put("CubeBrand", iplayerObj.getBrand());
		cubeItem.put("CubeDescription", iplayerObj.synopsis);
		// The relative link is joined to baseUrl with one slash, so base "B" and link "L" give
		// "B/L". The secondary cube stores the link without this prefix.
		cubeItem.put("CubeLink", baseUrl + "/" + iplayerObj.getLink());
		cubeItem.put("CubeThumbnailImageName", iplayerObj.getThumbnailUrl());
		cubeItem.put("CubeTimeStamp", iplayerObj.getTimestamp());
		return cubeItem;
	}

	public static Map<String, String> toIPlayerSecondaryCubeItem(IPlayerItem iplayerObj, Integer parentCubeID) {
		Map<String,String> cubeItem = new HashMap<String,String>();
		cubeItem.put("CubeBGImageName", "cube_episode_side2.png");
		cubeItem.put("CubeCategory", "watch_secondary");
		cubeItem.put("CubeTitle", iplayerObj.getCubeTitle());
		cubeItem.put("CubeDescription", iplayerObj.synopsis);	
		cubeItem.put("CubeShowInHome", "false");
		cubeItem.put("CubeThumbnailImageName", iplayerObj.getThumbnailUrl());
		cubeItem.put("CubeBrand", iplayerObj.getBrand());
		if (iplayerObj.hasBrandTitle()) {
			cubeItem.put("CubeBrandTitle", iplayerObj.brandTitle);
		}
		cubeItem.put("CubeLink", iplayerObj.getLink());	
		cubeItem.put("CubeMainSideID", parentCubeID.toString());
		return cubeItem;
	}

}
