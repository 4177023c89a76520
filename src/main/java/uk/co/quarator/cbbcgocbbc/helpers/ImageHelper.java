package uk.co.quarator.cbbcgocbbc.helpers;

import java.io.File;

import uk.co.quarator.cbbcgocbbc.CBBCApplication;

/**
 * Maps remote image URLs to files in the app cache directory, and builds brand image URLs.
 */
public class ImageHelper {
	/**
	 * This method returns the cache file for the given item URL
	 * 
	 * @param itemURL
	 * @return the file in the cache directory for the given item url
	 */
	public static File getFileForItemURL(String itemURL) {

		File cacheDir = CBBCApplication.getSharedApp().getCacheDir();
		String destinationFile = getFilePathForItemURL(itemURL);
		// The leading "/" from getFilePathForItemURL does not escape the parent: the child is
		// appended to it, so the file always sits under the cache directory.
		File file = new File(cacheDir, destinationFile);
		
		return file;
	}

	/**
	 * This method returns the generated file path for the given item url
	 * 
	 * @param imageURL
	 * @return a filepath for the given items url path
	 */
	public static String getFilePathForItemURL(String imageURL) {

		// Every occurrence is replaced, not only the leading scheme. A URL with host "h" and path
		// "img/a.jpg" becomes "/h/img/a.jpg", so each host gets its own folder. A null URL throws.
		imageURL = imageURL.replace("https://", "/");
		imageURL = imageURL.replace("http://", "/");
		return imageURL;
	}

	/**
	 * This method generates the background image URL for the given brand,
	 * prefixed with the given base URL
	 * 
	 * @param brandName
	 * @param baseUrl
	 * @return url of background image
	 */
	public static String GetBackgroundImageURLForBrand(String brandName, String baseUrl) {

		int bgImageWidth = 960;
		int bgImageHeight = 640;

		// No separator is added between baseUrl and brandName, so baseUrl must end with "/". Base
		// "B/" and brand "x" give "B/x/background-960-640.jpg".
		String backgroundURL = String.format("%s%s/background-%d-%d.jpg", baseUrl, brandName, bgImageWidth, bgImageHeight);

		return backgroundURL;
	}

	/**
	 * This method generates the cube image URL for the given brand, prefixed
	 * with the given base URL
	 * 
	 * @param brandName
	 * @param baseUrl
	 * @return url of cube image
	 */
	public static String GetCubeImageURLForBrand(String brandName, String baseUrl) {

		int cubeImageWidth = 960;
		int cubeImageHeight = 640;

		String cubeURL = String.format("%s%s/cube-%d-%d.jpg", baseUrl, brandName, cubeImageWidth, cubeImageHeight);

		return cubeURL;
	}
	
}
