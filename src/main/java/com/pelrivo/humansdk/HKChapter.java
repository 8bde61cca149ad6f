package com.pelrivo.humansdk;

/**
 * Contains data for a chapter, such as title and description
 */

public class HKChapter {
    /// Title of the chapter
    public String title = "";

    /// Body description of the chapter
    public String description = "";

    /// Index number of the chapter
    public Integer index = -1;



    /**
     * Create a new HKChapter object
     */
    public HKChapter(String ttl, String desc, Integer i)
    {
        title = ttl;
        description = desc;

        // Overwrites the -1 default, and a null argument leaves index null.
        index = i;
    }
}
