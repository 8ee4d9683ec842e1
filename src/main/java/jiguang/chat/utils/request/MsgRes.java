/*
 * The generic shape of a server answer with no setters, so a JSON mapper fills it; T is the type
 * of the data payload.
 */
package jiguang.chat.utils.request;

/**
 * The bottle server's answer: code "200" on success, else a msgCode telling why.
 */
public class MsgRes<T> {
    private String code;
    private String msgCode;
    private String msg;
    private T data;

    public String getCode() {
        return code;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
