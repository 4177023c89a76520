/*
 * Describes one brand that Gson reads from the configuration's brand list, and turns its category
 * string into a numeric age flag.
 */
package uk.co.quarator.cbbcgocbbc.model.config;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class Brand {
    @SerializedName("brand-id")
    public String brandId;

    @SerializedName("brand-name")
    public String name;

    @SerializedName("images-exist")
    public String imagesExist;

    public String category = "";

    public Brand() {
    }

    public Brand(String brandId, String brandName, String imagesExist, String category) {
        this.brandId = brandId;
        this.name = brandName;
        this.imagesExist = imagesExist;
        this.category = category;
    }

    /**
     * Maps "older" to 1, "younger" to 2 and "both" to 3, which is 1 and 2 combined as bits. Any
     * other category gives 0, including the empty default kept when no category is set.
     */
    public int getAgeFlag() {
        int ageFlags = 0;
        if (category.equals("older")) {
            ageFlags = 1;
        } else if (category.equals("younger")) {
            ageFlags = 2;
        } else if (category.equals("both")) {
            ageFlags = 3;
        }

        return ageFlags;
    }
}
