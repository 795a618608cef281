/*
 * One page of a paged listing: paging counters plus the PageData rows on that page. Each row holds
 * a photo id, a user name, an info id, an update time and three counters.
 */
package com.dortatia.rrt.entity;

import java.util.List;

public class PhotoWallEntity {

    /**
     * All paging values are stored as given and none is derived here, so nothing keeps
     * TotalPageCount consistent with TotalItemCount and PageSize, or the record indexes consistent
     * with PageIndex.
     */
    private int PageIndex;
    private int PageSize;
    private int TotalItemCount;
    private int TotalPageCount;
    private int StartRecordIndex;
    private int EndRecordIndex;
    /**
     * The field and the nested type share the name PageData. In declarations such as
     * List<PageData> the name still resolves to the type.
     */
    private List<PageData> PageData;

    public void setPageIndex(int PageIndex) {
        this.PageIndex = PageIndex;
    }

    public void setPageSize(int PageSize) {
        this.PageSize = PageSize;
    }

    public void setTotalItemCount(int TotalItemCount) {
        this.TotalItemCount = TotalItemCount;
    }

    public void setTotalPageCount(int TotalPageCount) {
        this.TotalPageCount = TotalPageCount;
    }

    public void setStartRecordIndex(int StartRecordIndex) {
        this.StartRecordIndex = StartRecordIndex;
    }

    public void setEndRecordIndex(int EndRecordIndex) {
        this.EndRecordIndex = EndRecordIndex;
    }

    /**
     * The caller's list is stored by reference, and getPageData returns that same list.
     */
    public void setPageData(List<PageData> PageData) {
        this.PageData = PageData;
    }

    public int getPageIndex() {
        return PageIndex;
    }

    public int getPageSize() {
        return PageSize;
    }

    public int getTotalItemCount() {
        return TotalItemCount;
    }

    public int getTotalPageCount() {
        return TotalPageCount;
    }

    public int getStartRecordIndex() {
        return StartRecordIndex;
    }

    public int getEndRecordIndex() {
        return EndRecordIndex;
    }

    public List<PageData> getPageData() {
        return PageData;
    }

    /**
     * PageData is a non-static inner class, so each row is tied to an enclosing PhotoWallEntity
     * instance.
     */
    public class PageData {

        private int PhotoId;
        private String UserName;
        private int InfoId;
        /**
         * UpdateTime stays a raw string and is never parsed into a date.
         */
        private String UpdateTime;
        private int PhotoNum;
        /**
         * The counters are plain ints that default to 0 when never set.
         */
        private int PraiseCount;
        private int CommentCount;
        private int ForwardingCount;

        public void setPhotoId(int PhotoId) {
            this.PhotoId = PhotoId;
        }

        public void setUserName(String UserName) {
            this.UserName = UserName;
        }

        public void setInfoId(int InfoId) {
            this.InfoId = InfoId;
        }

        public void setUpdateTime(String UpdateTime) {
            this.UpdateTime = UpdateTime;
        }

        public void setPhotoNum(int PhotoNum) {
            this.PhotoNum = PhotoNum;
        }

        public void setPraiseCount(int PraiseCount) {
            this.PraiseCount = PraiseCount;
        }

        public void setCommentCount(int CommentCount) {
            this.CommentCount = CommentCount;
        }

        public void setForwardingCount(int ForwardingCount) {
            this.ForwardingCount = ForwardingCount;
        }

        public int getPhotoId() {
            return PhotoId;
        }

        public String getUserName() {
            return UserName;
        }

        public int getInfoId() {
            return InfoId;
        }

        public String getUpdateTime() {
            return UpdateTime;
        }

        public int getPhotoNum() {
            return PhotoNum;
        }

        public int getPraiseCount() {
            return PraiseCount;
        }

        public int getCommentCount() {
            return CommentCount;
        }

        public int getForwardingCount() {
            return ForwardingCount;
        }
    }
}
