/*
 * A named group within a department, holding the people listed under it in the contacts tree.
 */
package com.dortatia.rrt.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group inside a department.
 */
public class ChildEntity implements Serializable {

    private String name;
    /**
     * May be null; ChildAdapter then counts no people for the group.
     */
    private ArrayList<ChildItemEntity> childNames;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<ChildItemEntity> getChildNames() {
        return childNames;
    }

    public void setChildNames(ArrayList<ChildItemEntity> childNames) {
        this.childNames = childNames;
    }
}
