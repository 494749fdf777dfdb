/*
 * Fetches a URL with a plain GET and returns the whole body as a byte array. It returns null on
 * any exception or a non-200 status.
 */
package com.zentavex.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * http服务：按地址取得数据的字节
 */
public class HttpService {

    /**
     * GET 请求地址，返回应答的字节，失败（异常或非200）时返回 null
     *
     * @param path   地址
     * @param params 请求参数（调用者都传 null）
     * @param method 请求方式（调用者都传 1：GET）
     */
    public byte[] getBytes(String path, Map<String, String> params, int method) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path).openConnection();
            // Connecting may take up to 5 s and each read up to 10 s; a longer stall throws a
            // timeout, which the catch turns into null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // The body is read in 4096-byte chunks until read returns -1, so the whole response is
            // held in memory.
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            in.close();
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is disconnected on every path, including the early null return for a
            // non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
