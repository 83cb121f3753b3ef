/*
 * Mutable album record that groups photos under one id. Callers fill it through the setters and
 * addPhoto, then read either the live photo list or a list of paths derived from it. Albums
 * compare by id alone.
 */
package com.elrebex.base.albumloader;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册(按BUCKET_ID区分)
 */
public class PhotoDirectory {
    private String id;
    private String coverPath;
    private String name;
    private long dateAdded;
    private List<Photo> photos = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    /**
     * Returns the internal list itself, not a copy, so callers that add to or remove from it
     * change this album.
     */
    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * Builds a new list in photo order; for example, photos with paths a and b give [a, b].
     */
    public List<String> getPhotoPaths() {
        List<String> paths = new ArrayList<>(photos.size());
        for (Photo photo : photos) {
            paths.add(photo.getPath());
        }
        return paths;
    }

    public void addPhoto(int id, String path) {
        photos.add(new Photo(id, path));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhotoDirectory)) {
            return false;
        }
        // TextUtils.equals treats two null ids as equal, which matches hashCode returning 0 for a
        // null id.
        return TextUtils.equals(id, ((PhotoDirectory) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
