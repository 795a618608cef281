/*
 * Mirrors the /Contacts reply that fastjson fills through these setters: recent chats, the user's
 * groups and the organisation tree of departments. SendNoticeActivity reads only groups. Their
 * order sets the spinner order, and each group's number is what a notice is sent to. Any list the
 * reply lacks stays null.
 */
package com.dortatia.rrt.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The contacts of the signed-in user: recent chats, groups and the organisation tree.
 */
public class ContactsEntity implements Serializable {

    private List<RecentsEntity> recents;
    private List<GroupsEntity> groups;
    private List<ParentEntity> parents;

    public List<RecentsEntity> getRecents() {
        return recents;
    }

    public void setRecents(List<RecentsEntity> recents) {
        this.recents = recents;
    }

    public List<GroupsEntity> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupsEntity> groups) {
        this.groups = groups;
    }

    public List<ParentEntity> getParents() {
        return parents;
    }

    public void setParents(List<ParentEntity> parents) {
        this.parents = parents;
    }

    /**
     * A chat group. Its no is what /Notice/Send receives, and its name labels it in the group
     * picker.
     */
    public static class GroupsEntity implements Serializable {

        private String no;
        private String name;
        private String avatar;

        public String getNo() {
            return no;
        }

        public void setNo(String no) {
            this.no = no;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }

    /** A recent chat: a person (ChildItemEntity's fields), or a group when isgroup. */
    public static class RecentsEntity extends ChildItemEntity {

        /**
         * Because the field itself starts with "is", the getter is named isIsgroup.
         */
        private boolean isgroup;
        /**
         * The chat group this recent entry stands for.
         */
        private GroupsEntity group;

        public boolean isIsgroup() {
            return isgroup;
        }

        public void setIsgroup(boolean isgroup) {
            this.isgroup = isgroup;
        }

        public GroupsEntity getGroup() {
            return group;
        }

        public void setGroup(GroupsEntity group) {
            this.group = group;
        }
    }
}
