/*
 * Synchronous image loader: returns a bitmap from a per-instance memory cache, then from a file
 * under the activity cache directory, and otherwise downloads it on the calling thread. A
 * downloaded image is scaled to newBmpWidth and stored in both caches. saveDir and newBmpWidth
 * must be set before loadImage, because they form the file path and the scaling width.
 */
package com.zentavex.service;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * 图片加载类，如果本地缓存中有请求图片，就使用本地图片 否则先到服务器加载 加载之后 缓存
 */
public class MyImageLoader {
    /**
     * Per-instance plain map of soft references, whose bitmaps the collector may clear under
     * memory pressure.
     */
    private HashMap<String, SoftReference<Bitmap>> caches;
    private BitmapService bitmapService;
    private Activity activity;
    private String saveDir;
    private int newBmpWidth;

    public MyImageLoader(Activity activity) {//获得即将加载图片的activity
        this.activity = activity;
        caches = new HashMap<String, SoftReference<Bitmap>>();
        bitmapService = new BitmapService();
    }

    public String getSaveDir() {
        return saveDir;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public int getNewBmpWidth() {
        return newBmpWidth;
    }

    public void setNewBmpWidth(int newBmpWidth) {
        this.newBmpWidth = newBmpWidth;
    }

    /**
     * 加载图片,使用内存缓存和文件缓存
     *
     * @param loadPath
     * @return
     */
    public Bitmap loadImage(String loadPath) {
        // 1.判断一下内存中是否有该图片资源
        if (caches.containsKey(loadPath)) {
            // A cleared reference yields null, so the entry is dropped and lookup continues on
            // disk.
            Bitmap bitmap = caches.get(loadPath).get();//获取资源
            if (bitmap == null) {//如果为空
                caches.remove(loadPath);//从缓存器中移除此资源
            } else
                return bitmap;//返回资源
        }
        // 2.如果内存中没有,就查看本地的文件资源下该图片是否有缓存
        String savePath = activity.getCacheDir().getAbsolutePath() + saveDir + loadPath.substring(loadPath.lastIndexOf('/') + 1);
        File file = new File(savePath);
        Bitmap bitmap = null;
        if (file.exists()) {//如果有直接加载本地文件资源
            // A bitmap read from disk is returned without being put into the memory cache.
            bitmap = bitmapService.getBitmap(savePath);
        } else {//如果没有,就从网络上获取资源
            Bitmap temp = null;
            URLConnection connection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(loadPath);
                // 从URL路径中打开连接
                connection = url.openConnection();
                // 从getInputStream()中获取字节流
                inputStream = connection.getInputStream();
                temp = bitmapService.getBitmap(inputStream);
                // 按宽度缩放图片
                bitmap = bitmapService.getBitmap(temp, newBmpWidth).copy(Bitmap.Config.ARGB_8888, false);
                //将加载好的资源存入内存缓存中
                caches.put(loadPath, new SoftReference<Bitmap>(bitmap));
                //将加载好的资源存入文件缓存
                bitmapService.save(bitmap, savePath);
                // The decoded original is recycled only after the scaled copy exists.
                if (temp != null) {
                    temp.recycle();
                }
            } catch (Exception e) {
                // Any failure while opening, decoding, scaling or saving makes the result null.
                bitmap = null;
            } finally {
                // 成功或失败都关闭网络流和连接
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                }
                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection) connection).disconnect();
            }
        }
        return bitmap;
    }
}
