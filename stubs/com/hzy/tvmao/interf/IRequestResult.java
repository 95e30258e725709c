/*
 * Stand-in for com.hzy.tvmao.interf.IRequestResult (infrared-code cloud SDK, not served by any
 * registry): the callback of a KookongSDK request.
 */
package com.hzy.tvmao.interf;

public interface IRequestResult<T> {

    void onSuccess(String msg, T data);

    void onFail(Integer code, String msg);
}
