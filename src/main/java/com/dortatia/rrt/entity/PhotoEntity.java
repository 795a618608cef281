package com.dortatia.rrt.entity;

/**
 * The answer of a file upload.
 */
public class PhotoEntity {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
