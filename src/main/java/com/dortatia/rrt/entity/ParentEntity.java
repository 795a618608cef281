/*
 * A serializable department node holding a name and an ArrayList of ChildEntity entries.
 * HomePageContactFragment iterates childs directly, so a null list there throws.
 */
package com.dortatia.rrt.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A department of the organisation tree.
 */
public class ParentEntity implements Serializable {

    private String name;
    private ArrayList<ChildEntity> childs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<ChildEntity> getChilds() {
        return childs;
    }

    public void setChilds(ArrayList<ChildEntity> childs) {
        this.childs = childs;
    }
}
