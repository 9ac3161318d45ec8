/*
 * Data for one posted picture: position, texts, author, class and likes, plus its map state.
 * Setting latitude or longitude rebuilds latlng from both current values, so latlng is right only
 * once both are set, in either order. The like state lives here, so one instance must be shared
 * for the one-like rule to hold.
 */
package fr.velsara.mywonderland.models.data;

import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;

import fr.velsara.commons.utils.MapUtils;

public class Picture {
    private int id;
    private float latitude, longitude;
    /**
     * Same position as latitude/longitude, rebuilt by their setters, for the cluster distances.
     */
    public MapUtils.LatLng latlng = new MapUtils.LatLng(0, 0);
    private String title, content, authorName;
    private int authorId, classe, numLikes;
    private boolean fullyLoaded;
    /**
     * Public and set by likeIfYouCan; clearing it would let the same picture be liked again.
     */
    public boolean wasLiked = false;
    /**
     * Map marker built for this picture; null until something assigns it.
     */
    public MarkerViewOptions marker;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
        // A new object each time, so a LatLng taken earlier keeps the old position.
        latlng = new MapUtils.LatLng(latitude, longitude);
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
        latlng = new MapUtils.LatLng(latitude, longitude);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
    }

    public int getClasse() {
        return classe;
    }

    public void setClasse(int classe) {
        this.classe = classe;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public void setNumLikes(int numLikes) {
        this.numLikes = numLikes;
    }

    /**
     * The medias answer carries no date, so there is none to show.
     */
    public String getDate() {
        return "";
    }

    /**
     * One like per picture: the first call counts it and gives true, later calls give false.
     */
    public boolean likeIfYouCan() {
        if (wasLiked) return false;
        wasLiked = true;
        // Only the local count changes here.
        numLikes++;
        return true;
    }
}
