/*
 * Serializable record of one smart item with its id, name, serial code, icon, on/off flag, mapping
 * value, remarks and sort weight, mostly exposed through plain getters and setters. realId derives
 * a usable id by dropping anything after a "|" in the stored id, and getIconBitmap turns the icon
 * string into a Bitmap through ImageDTO.getBitmap only when the string is non-empty. sendCommand
 * does nothing here, so an instance of this class itself sends nothing.
 */
package com.solrarix.appcore.entity;

import android.graphics.Bitmap;

import com.solrarix.appcore.util.StringUtil;

import java.io.Serializable;

public class IotSmartDTO implements Serializable {

    /**
     * 同步状态
     */
    public static final int SYNC_STATE = 1;
    /**
     * 规则运行情况
     */
    public static final int RULE_STATE = 2;

    private static final long serialVersionUID = -3970113759361996719L;

    private String id;
    private String name;
    private String snCode;
    private String icon;
    /**
     * Defaults to false until setStatus is called.
     */
    private boolean status;
    private int mapping;
    private String remarks;
    private int orderWeight;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * 部分id多了一个后缀 例如：69305190397497344|3EI7oK，实际应该取前面的
     * @return
     */
    public  String realId(){
        if(id == null){
            return  null;
        }
        // The pipe is escaped because split takes a regex and a bare "|" would match the empty
        // string between characters. For example "abc|x" yields ["abc", "x"], giving "abc", while
        // an id with no pipe comes back whole.
        String[] ids = id.split("\\|");
        return ids[0];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSnCode() {
        return snCode;
    }

    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getMapping() {
        return mapping;
    }

    public void setMapping(int mapping) {
        this.mapping = mapping;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(int orderWeight) {
        this.orderWeight = orderWeight;
    }

    public Bitmap getIconBitmap() {
        Bitmap iconBitmap = null;
        // A null or empty icon returns null without calling ImageDTO at all.
        if (!StringUtil.isEmpty(icon)) {
            iconBitmap = ImageDTO.getBitmap(icon);
        }
        return iconBitmap;
    }

    @Override
    public String toString() {
        return "IotSmartDTO{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", snCode='" + snCode + '\'' +
                ", icon='" + icon + '\'' +
                ", status=" + status +
                ", mapping=" + mapping +
                ", remarks='" + remarks + '\'' +
                ", orderWeight=" + orderWeight +
                '}';
    }

    /**
     * 发送执行指令， 模板方法,由各个子类实现
     */
    public void sendCommand(){

    }
}
