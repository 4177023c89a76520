/*
 * Parses a JSON configuration string with Gson, appends two built-in brands, and returns the
 * result as a one-element list.
 */
package uk.co.quarator.cbbcgocbbc.parser;

import com.google.gson.Gson;

import java.util.ArrayList;

import uk.co.quarator.cbbcgocbbc.model.config.Brand;
import uk.co.quarator.cbbcgocbbc.model.config.Configuration;

public class ConfigurationParser implements IParser<Configuration>{

    @Override
    public ArrayList<Configuration> getItems(String feed) {
        Gson gson = new Gson();
        Configuration config = gson.fromJson(feed, Configuration.class);
        // Brands are appended after parsing, so they sit after every feed brand. Each call parses
        // a fresh Configuration, so repeated calls do not stack them.
        addFallbacks(config);
        ArrayList<Configuration> configList = new ArrayList<>();
        configList.add(config);
        return configList;
    }


    /*
    Adds a 'fallback' brand and the built-in CBBC brand to the configured brands.
     */
    private void addFallbacks(Configuration config) {
        config.getBrands().add(new Brand("fall-back", "Fall Back", "true", "fallback"));
        config.getBrands().add(new Brand("cbbc_builtin", "CBBC", "true", "builtin"));
    }
}
