package com.zalvolio.gongpaipai.http;

/**
 * 请求失败信息。code 为 -1 表示网络/请求构建失败，-2 表示状态码、响应体或数据格式异常，
 * 其余为服务器返回的 code，message 为服务器返回的 msg。
 */
public class HttpError extends Exception {

    private final int code;

    public HttpError(int code) {
        this(code, null);
    }

    public HttpError(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
