package com.bralevo.installer.app.json;

/**
 * The installer's config.json, mapped from JSON: where to find updates, the client application's
 * package and the branding Data.
 */
public class Config
{
    /**
     * Filled only by JSON mapping; a key missing from the file leaves its getter returning null.
     */
    private String updateURL;

    private String updateConfigFile;

    private String packageName;

    private Data data;

    public String getUpdateURL ()
    {
        return updateURL;
    }

    public String getUpdateConfigFile ()
    {
        return updateConfigFile;
    }

    public String getPackageName ()
    {
        return packageName;
    }

    public Data getData ()
    {
        return data;
    }
}
