/*
 * Holds one server message string, which UserInfoEntity inherits by extending this class.
 */
package com.dortatia.rrt.entity;

public class CommonEntity {

    /**
     * Message : 此接口需要登陆
     */

    private String Message;

    public String getMessage() {
        return Message;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }
}
