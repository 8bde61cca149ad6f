package com.pelrivo.humansdk;

/**
 * A module found by HumanBody.findModule: its title, the name HumanBody.load takes, a description
 * and a thumbnail address.
 */
public class HKModule {
    public String title;
    public String moduleName;
    public String description;
    public String thumbnailUrl;

    public HKModule(String title, String moduleName, String description, String thumbnailUrl) {
        this.title = title;
        this.moduleName = moduleName;
        this.description = description;
        this.thumbnailUrl = thumbnailUrl;
    }
}
