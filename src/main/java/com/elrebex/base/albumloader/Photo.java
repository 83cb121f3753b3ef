/*
 * Value type for one album image: id and path are fixed at construction and selection is a mutable
 * flag. Equality and hash use only the id.
 */
package com.elrebex.base.albumloader;

/**
 * 相册中的一张照片
 */
public class Photo {
    private int id;
    private String path;
    private boolean selected;

    public Photo(int id, String path) {
        this.id = id;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Photo)) {
            return false;
        }
        // Path and selection are ignored, so two photos with the same id but different paths count
        // as one in sets and lists.
        return id == ((Photo) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
