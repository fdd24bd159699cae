/*
 * Result of one report request: outcome code, HTTP status, message and body.
 */
package com.cyvenor.data.aphone.upload.response;

/**
 * 上报请求的响应
 */
public class HttpResponse {
    public int resultCode;//0成功，-1失败
    public int statusCode;//http状态码，未连接时为0
    public String message;
    public String data;//响应内容
}
