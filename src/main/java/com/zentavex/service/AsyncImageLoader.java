/*
 * Loads images in the background, with a memory cache of soft references, a file cache under the
 * activity's cache directory, and one worker thread that downloads queued paths. When neither
 * cache has the image, loadImage hands the callback a scaled placeholder, queues a task and wakes
 * the worker. The worker downloads, decodes and scales each image, posts it through the Handler so
 * the callback runs on the loader's creating thread, then stores it in both caches. saveDir and
 * newBmpWidth are read on every load, so they must be set first.
 */
package com.zentavex.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载图片服务
 * 1.通过开启工作线程， 2.线程加载图片任务, 3.加载完毕后， 4.将数据放入数组 5.当客户端查询时， 命中立会返回， 反之, 获得
 */
public class AsyncImageLoader {
    /**
     * Wrapped as a synchronized map because the worker writes it while loadImage reads it from
     * another thread.
     */
    private Map<String, SoftReference<Bitmap>> caches;//内存缓存对象
    /**
     * FIFO queue filled by loadImage and drained by the worker, guarded by the worker thread's
     * monitor.
     */
    private ArrayList<ImageLoadTask> tasks;//加载任务队列
    private Thread workThread;//工作线程
    private Handler handler;//异步消息处理器
    /**
     * Cleared by quit to end the worker loop.
     */
    private boolean isLoop;//是否轮询
    private HttpService httpService;//http服务
    private BitmapService bitmapService;//图片服务
    private Activity activity;//activity
    private String saveDir;//存储路径
    private int newBmpWidth;//缩放后的图片宽度

    public int getNewBmpWidth() {
        return newBmpWidth;
    }

    public void setNewBmpWidth(int newBmpWidth) {
        this.newBmpWidth = newBmpWidth;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    //图片处理完的回调接口
    public interface Callback {
        public void imageLoaded(String path, Bitmap bitmap);
    }


    public AsyncImageLoader(Activity activity) {
        this.activity = activity;
        caches = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());//创建缓存对象
        // The Handler binds to the Looper of the thread that builds the loader, so construction
        // must happen on a thread with a Looper, such as the main thread.
        handler = new Handler() {//创建消息处理器
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        ImageLoadTask task = (ImageLoadTask) msg.obj;//获取消息对象中存储的数据
                        // Runs on the Handler's thread with the task's own path and scaled bitmap.
                        task.callback.imageLoaded(task.path, task.bitmap);//回调
                        break;
                }
            }
        };
        tasks = new ArrayList<ImageLoadTask>();
        isLoop = true;
        httpService = new HttpService();
        bitmapService = new BitmapService();
        workThread = new Thread() {
            public void run() {
                while (isLoop) {
                    while (tasks.size() > 0 && isLoop) {
                        ImageLoadTask task = null;
                        Bitmap temp = null;
                        try {
                            // Inside the worker, "this" is the worker thread itself, so this block
                            // shares the monitor that loadImage and quit lock on.
                            synchronized (this) {
                                task = tasks.remove(0);
                            }
                            byte[] data = httpService.getBytes(task.path, null, 1);
                            System.out.println("task.path=》" + task.path);
                            if (data != null) {
                                temp = bitmapService.getBitmap(data);//字节码转换为位图
                                task.bitmap = bitmapService.getBitmap(temp, newBmpWidth);//按宽度缩放
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = task;
                                // The callback is posted before the memory cache entry is written.
                                handler.sendMessage(msg);
                                caches.put(task.path, new SoftReference<Bitmap>(task.bitmap));//内存缓存
                            }
                            // The file name is the text after the last '/' of the path, appended
                            // to saveDir, so two paths with the same last segment share one file.
                            String savePath = activity.getCacheDir().getAbsolutePath() + saveDir + task.path.substring(task.path.lastIndexOf('/') + 1);
                            bitmapService.save(task.bitmap, savePath);//file 缓存
                            if (temp != null)
                                temp.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!isLoop)
                        break;
                    // The worker sleeps only while the queue is empty and the loader is still
                    // running; the notify in loadImage or quit wakes it.
                    synchronized (this) {
                        try {
                            if (tasks.size() == 0 && isLoop)
                                this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        workThread.start();
    }

    /**
     * 加载图片
     *
     * @param path      地址
     * @param callback  回调
     * @return
     */
    public Bitmap loadImage(String path, Callback callback) {
        //判断缓存中是否有图片 (内存的缓存得到效率更高)
        if (caches.containsKey(path)) {
            // A soft reference the collector has cleared returns null; the stale entry is then
            // removed and loading falls through to the file cache.
            Bitmap bm = caches.get(path).get();
            if (bm != null)
                return bm;
            caches.remove(path);
        }
        //缓存中没有再从文件中读取
        String savePath = activity.getCacheDir().getAbsolutePath() + saveDir + path.substring(path.lastIndexOf('/') + 1);
        // Builds the file path the same way as the worker, so files it saved are found here on
        // later calls.
        Bitmap bm = bitmapService.getBitmap(savePath);
        if (bm == null) {
            ImageLoadTask task = new ImageLoadTask();
            task.path = path;
            task.callback = callback;
            try {
                // The placeholder is delivered at once, with an empty path, while the real image
                // is queued.
                InputStream in = activity.getResources().getAssets().open("logo2.png");
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                Bitmap bmp2 = bitmapService.getBitmap(bmp, newBmpWidth);
                bmp.recycle();
                task.callback.imageLoaded("", bmp2);
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (workThread) {
                // contains uses ImageLoadTask.equals, which compares paths, so a path already
                // queued is not added again and the new task's callback gets no final image.
                if (!tasks.contains(task)) {
                    tasks.add(task);//装入消息队列
                    workThread.notify();//唤醒
                }
            }
        }

        // Returns the file-cached bitmap, or null when a download was queued; in that case the
        // image arrives later through the callback.
        return bm;
    }


    /**
     * The worker finishes its current task and then exits; tasks still queued are not loaded.
     */
    public void quit() {
        this.isLoop = false;
        synchronized (workThread) {
            workThread.notify();
        }
    }

    public class ImageLoadTask {
        private String path;
        private Bitmap bitmap;
        private Callback callback;


        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Two tasks are equal when their paths are equal, which is what the duplicate check in
         * loadImage relies on.
         */
        public boolean equals(Object o) {
            ImageLoadTask task = (ImageLoadTask) o;
            return this.path.equals(task.path);
        }
    }
}
