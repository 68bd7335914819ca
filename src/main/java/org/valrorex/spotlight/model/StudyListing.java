/*
 * Plain holder for one catalogue entry: an id, display text and an icon, one flag for each kind of
 * input the study tracks, and its place and enabled state. The constructor fills everything except
 * order and isEnabled, and every field is public and can be changed after construction.
 */
package org.valrorex.spotlight.model;

/**
 * A study from the catalogue (assets studies/LANG/studies.json): what it is and what it tracks.
 */
public class StudyListing {

    public String id;
    public String name;
    public String description;
    public String icon;

    public boolean trackGeo;
    public boolean trackActivities;
    public boolean trackApps;
    public boolean trackEnviron;
    public boolean trackEvent;
    public boolean trackCommute;
    public boolean trackTime;
    public boolean trackCameraUpload;
    public boolean trackVoiceUpload;

    /**
     * The constructor does not set these, so they start as 0 and false until assigned.
     */
    public int order;
    public boolean isEnabled;

    public StudyListing(String id, String name, String description, String icon, boolean trackGeo,
                        boolean trackActivities, boolean trackApps, boolean trackEnviron, boolean trackEvent,
                        boolean trackCommute, boolean trackTime, boolean trackCameraUpload, boolean trackVoiceUpload) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.trackGeo = trackGeo;
        this.trackActivities = trackActivities;
        this.trackApps = trackApps;
        this.trackEnviron = trackEnviron;
        this.trackEvent = trackEvent;
        this.trackCommute = trackCommute;
        this.trackTime = trackTime;
        this.trackCameraUpload = trackCameraUpload;
        this.trackVoiceUpload = trackVoiceUpload;
    }
}
