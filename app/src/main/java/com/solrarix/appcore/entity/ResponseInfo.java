/*
 * Mutable bean for one server answer, with an empty constructor for bean filling and a full one
 * taking all three fields; toString prints data through its own toString.
 */
package com.solrarix.appcore.entity;

import java.io.Serializable;

/**
 * The server's answer envelope {code, message, data}. code 200 is success; data keeps the type
 * fastjson parsed it to (JSONObject, JSONArray, String, Boolean, ...).
 */
public class ResponseInfo implements Serializable {
    private static final long serialVersionUID = 6319874209127738061L;

    /**
     * An int, so an answer without a code reads 0, never the success value 200.
     */
    private int code;
    private String message;
    /**
     * Check the runtime type with instanceof before casting; an answer without data leaves it
     * null.
     */
    private Object data;

    public ResponseInfo() {
    }

    public ResponseInfo(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ResponseInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
