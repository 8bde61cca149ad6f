package com.pelrivo.humansdk;

/**
 * Contains data for an annotation / marker
 */

public class HKAnnotation {
    /// Annotation title
    public String title;

    /// ID of the object the annotation is attached to
    public String objectID;


    /// Annotation description
    public String description;

    /// Create a new HKAnnotation object
    public HKAnnotation(String objId, String title, String desc)
    {
        // Stores the arguments as given, with no null checks, so any field may be null.
        objectID = objId;
        this.title = title;
        description = desc;
    }
}
