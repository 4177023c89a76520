/*
 * Plain holder that Gson fills with the configured brand list and the "newsround-story-types"
 * array.
 */
package uk.co.quarator.cbbcgocbbc.model.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class AppSpecific {
    public ArrayList<Brand> brands;

    @SerializedName("newsround-story-types")
    public String[] newsroundStoryTypes;
}
