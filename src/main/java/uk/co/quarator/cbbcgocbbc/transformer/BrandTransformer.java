/*
 * Builds the flat string maps that describe brand cubes. toBrandShowCube makes a brand's main
 * cube, and toSecondaryBrandCube makes a plain side cube linked to a parent cube by its numeric
 * ID.
 */
package uk.co.quarator.cbbcgocbbc.transformer;

import java.util.HashMap;
import java.util.Map;

import uk.co.quarator.cbbcgocbbc.helpers.ImageHelper;
import uk.co.quarator.cbbcgocbbc.model.config.Brand;

public class BrandTransformer {

	public static Map<String, String> toBrandShowCube(Brand brand, String imageBaseUrl) {
		
		String guid = brand.brandId;
		String brandId = brand.brandId;
		String imagesExist = brand.imagesExist;
		
		HashMap<String,String> cubeItem = new HashMap<String,String>();
		cubeItem.put("guid", guid);
		cubeItem.put("CubeCategory", "brand");
		cubeItem.put("CubeBrand", brandId);
		String image;
		// imagesExist must be non-null. Only the exact text "true" picks a thumbnail named after
		// the brand ID, and anything else falls back to the generic brand image.
		if (imagesExist.equals("true")) {
			image = brandId;
		} else {
			image = "cube_brand.png";
		}
		String thumbnailURL = ImageHelper.GetCubeImageURLForBrand(image, imageBaseUrl);
		cubeItem.put("CubeThumbnailImageName", thumbnailURL);
		cubeItem.put("CubeBGImageName", "cube_brand.png");
		
		// These two brand IDs get CubeShowInHome "false"; other brands leave that key absent.
		if (brandId.equals("fall-back") || brandId.equals("cbbc_builtin"))
			cubeItem.put("CubeShowInHome", "false");
		return cubeItem;
	}

	public static Map<String, String> toSecondaryBrandCube(Brand brand, Integer parentCubeID) {
		Map<String,String> cubeItem = new HashMap<String, String>();
		cubeItem.put("CubeBrand", brand.brandId);
		cubeItem.put("CubeBGImageName", "cube_brand_plain.png");
		cubeItem.put("CubeCategory", "brand_secondary");
		cubeItem.put("CubeShowInHome", "false");
		cubeItem.put("CubeMainSideID", parentCubeID.toString());
		return cubeItem;
	}

}
