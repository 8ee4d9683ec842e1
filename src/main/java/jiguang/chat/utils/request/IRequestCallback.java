/*
 * Gets a request's raw answer body; a failed request never calls it.
 */
package jiguang.chat.utils.request;

public interface IRequestCallback {
    /**
     * Runs on the request thread with the body of the server's answer.
     */
    void success(String msg);
}
