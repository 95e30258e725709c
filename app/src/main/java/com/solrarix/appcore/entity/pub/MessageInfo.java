/*
 * Serializable record of one message, used both for data from the server and for rows of the
 * message list. The accessors copy values with no checks, and every numeric field falls back to 0
 * when absent, so an unset messageType reads as system and an unset businessType matches none of
 * the listed actions. itemType lets date headers, messages and a footer share one list of this
 * single type.
 */
package com.solrarix.appcore.entity.pub;

import java.io.Serializable;

/**
 * A message of the message centre or a push. messageType 0 = system, 1 = device/scene;
 * businessType 1 forced logout, 2 home dissolved, 3 removed from the home, 4 account disabled,
 * 5 phone changed, 6/7 gateway offline/online. created, modified and readTime are epoch seconds.
 * itemType is for the list only (1 date header, 2 message, 3 footer) and is not stored.
 */
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = -7781329540625118496L;

    /**
     * Server id of the message; nothing here adds a gateway suffix to it.
     */
    private String id;
    private int messageType;
    private int contentType;
    private int businessType;
    private String url;
    private String productId;
    private String snCode;
    private String deviceTarget;
    private String deviceTargetValue;
    private String title;
    private String body;
    /**
     * Seconds: multiply by 1000 before building a java.util.Date, e.g. 60 becomes 60000.
     */
    private long created;
    /**
     * Epoch seconds like created; 0 while unset.
     */
    private long modified;
    /**
     * Primitive, so a message with no read flag counts as unread.
     */
    private boolean alreadyRead;
    /**
     * Stays 0 while unset, so 0 alone does not tell whether the message was read; check
     * alreadyRead.
     */
    private long readTime;
    private String pushType;
    /**
     * Starts at 2, so every parsed or newly built object is a message row; header and footer rows
     * must be set to 1 or 3 by hand.
     */
    private int itemType = 2;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * No range check: values other than 0 and 1 are stored as given.
     */
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getBusinessType() {
        return businessType;
    }

    /**
     * No range check either: any code is stored, including ones outside 1 to 7.
     */
    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSnCode() {
        return snCode;
    }

    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public String getDeviceTarget() {
        return deviceTarget;
    }

    public void setDeviceTarget(String deviceTarget) {
        this.deviceTarget = deviceTarget;
    }

    public String getDeviceTargetValue() {
        return deviceTargetValue;
    }

    public void setDeviceTargetValue(String deviceTargetValue) {
        this.deviceTargetValue = deviceTargetValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public boolean isAlreadyRead() {
        return alreadyRead;
    }

    public void setAlreadyRead(boolean alreadyRead) {
        this.alreadyRead = alreadyRead;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * Prints every field, title and body included, so logging a message copies its full text.
     */
    @Override
    public String toString() {
        return "MessageInfo{" +
                "id='" + id + '\'' +
                ", messageType=" + messageType +
                ", contentType=" + contentType +
                ", businessType=" + businessType +
                ", url='" + url + '\'' +
                ", productId='" + productId + '\'' +
                ", snCode='" + snCode + '\'' +
                ", deviceTarget='" + deviceTarget + '\'' +
                ", deviceTargetValue='" + deviceTargetValue + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", created=" + created +
                ", modified=" + modified +
                ", alreadyRead=" + alreadyRead +
                ", readTime=" + readTime +
                ", pushType='" + pushType + '\'' +
                ", itemType=" + itemType +
                '}';
    }
}
