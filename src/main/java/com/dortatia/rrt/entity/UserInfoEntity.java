/*
 * User profile record that extends CommonEntity, so it also carries that message string. It adds
 * organization details in OrgEntity and a list of ChildrenInfo entries. All members are plain
 * accessors with no checks, so unset strings read null and IsMaster reads false.
 */
package com.dortatia.rrt.entity;

import java.io.Serializable;
import java.util.List;

public class UserInfoEntity extends CommonEntity {

    private OrgEntity Org;
    /**
     * IsMaster has two accessor pairs, isMaster/setMaster and isIsMaster/setIsMaster. Both read
     * and write this one field, so bean-based tools may see two properties, master and isMaster,
     * backed by the same value.
     */
    private boolean IsMaster;
    private String UserType;
    /**
     * GenderCode, UserType and IDType are free strings, and no allowed values are enforced here.
     */
    private String GenderCode;
    private String Name;
    private String Description;
    private String Url;
    private String Email;
    private String Telephone;
    private String IDType;
    private String PhotoUrl;
    private String UserName;
    /**
     * UserId is a String here, while the entity classes in this document that carry user ids hold
     * them as int.
     */
    private String UserId;
    /**
     * The field and the nested type share the name ChildrenInfo. The accessors write the type as
     * UserInfoEntity.ChildrenInfo, which names the same class.
     */
    private List<ChildrenInfo> ChildrenInfo;
    private String Mobile;//手机号

    public List<UserInfoEntity.ChildrenInfo> getChildrenInfo() {
        return ChildrenInfo;
    }

    /**
     * The caller's list is stored by reference and is not copied.
     */
    public void setChildrenInfo(List<UserInfoEntity.ChildrenInfo> childrenInfo) {
        ChildrenInfo = childrenInfo;
    }

    public OrgEntity getOrg() {
        return Org;
    }

    public void setOrg(OrgEntity Org) {
        this.Org = Org;
    }

    public boolean isMaster() {
        return IsMaster;
    }

    public void setMaster(boolean master) {
        IsMaster = master;
    }

    public void setUserType(String UserType) {
        this.UserType = UserType;
    }

    public void setGenderCode(String GenderCode) {
        this.GenderCode = GenderCode;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }

    public void setEmail(String Email) {
        this.Email = Email;
    }

    public void setTelephone(String Telephone) {
        this.Telephone = Telephone;
    }

    public void setIDType(String IDType) {
        this.IDType = IDType;
    }

    public void setIsMaster(boolean IsMaster) {
        this.IsMaster = IsMaster;
    }

    public void setPhotoUrl(String PhotoUrl) {
        this.PhotoUrl = PhotoUrl;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public void setUserId(String UserId) {
        this.UserId = UserId;
    }

    public String getUserType() {
        return UserType;
    }

    public String getGenderCode() {
        return GenderCode;
    }

    public String getName() {
        return Name;
    }

    public String getDescription() {
        return Description;
    }

    public String getUrl() {
        return Url;
    }

    public String getEmail() {
        return Email;
    }

    public String getTelephone() {
        return Telephone;
    }

    public String getIDType() {
        return IDType;
    }

    public boolean isIsMaster() {
        return IsMaster;
    }

    public String getPhotoUrl() {
        return PhotoUrl;
    }

    public String getUserName() {
        return UserName;
    }

    public String getUserId() {
        return UserId;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    /**
     * OrgEntity is static nested and Serializable, so it can be created and serialized without a
     * UserInfoEntity.
     */
    public static class OrgEntity implements Serializable {

        private String ClassCode;
        private String OrgCode;
        private String OrgName;
        private String ClassName;

        public String getClassCode() {
            return ClassCode;
        }

        public void setClassCode(String ClassCode) {
            this.ClassCode = ClassCode;
        }

        public String getOrgCode() {
            return OrgCode;
        }

        public void setOrgCode(String OrgCode) {
            this.OrgCode = OrgCode;
        }

        public String getOrgName() {
            return OrgName;
        }

        public void setOrgName(String OrgName) {
            this.OrgName = OrgName;
        }

        public String getClassName() {
            return ClassName;
        }

        public void setClassName(String ClassName) {
            this.ClassName = ClassName;
        }
    }

    /**
     * Each child carries its own organization and class codes and names, kept apart from the
     * parent's Org. Being static nested and Serializable, a child can be passed on its own.
     */
    public static class ChildrenInfo implements Serializable {

        private String UserId;
        private String Name;
        private String OrgCode;
        private String OrgName;
        private String ClassCode;
        private String ClassName;

        public String getName() {
            return Name;
        }

        public String getClassCode() {
            return ClassCode;
        }

        public String getOrgName() {
            return OrgName;
        }

        public String getUserId() {
            return UserId;
        }

        public String getClassName() {
            return ClassName;
        }

        public String getOrgCode() {
            return OrgCode;
        }

        public void setName(String name) {
            Name = name;
        }

        public void setClassCode(String classCode) {
            ClassCode = classCode;
        }

        public void setOrgName(String orgName) {
            OrgName = orgName;
        }

        public void setUserId(String userId) {
            UserId = userId;
        }

        public void setClassName(String className) {
            ClassName = className;
        }

        public void setOrgCode(String orgCode) {
            OrgCode = orgCode;
        }
    }
}
