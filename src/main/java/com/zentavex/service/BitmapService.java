/*
 * Stateless helpers that decode bitmaps from bytes, streams or files, scale a bitmap to a width
 * with its aspect ratio kept, and write a bitmap to disk as PNG.
 */
package com.zentavex.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片服务：解码、按宽度缩放和保存到文件
 */
public class BitmapService {

    /**
     * 字节码转换为位图，无法解码时返回 null
     */
    public Bitmap getBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * 从输入流解码位图，无法解码时返回 null
     */
    public Bitmap getBitmap(InputStream in) {
        return BitmapFactory.decodeStream(in);
    }

    /**
     * 读取本地文件中的位图，文件不存在或无法解码时返回 null
     */
    public Bitmap getBitmap(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * 按宽度缩放位图，保持宽高比。返回的总是新的位图，调用者可以回收原图。
     */
    public Bitmap getBitmap(Bitmap bitmap, int width) {
        // Example: a 400x300 source scaled to width 200 gives a scale of 0.75 and a height of 150;
        // fractional heights are truncated by the int cast.
        float scale = ((float) bitmap.getHeight()) / bitmap.getWidth();
        int height = (int) (width * scale);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap hands back the source itself when the size is unchanged, and callers
        // recycle the source afterwards.
        if (scaled == bitmap) {
            scaled = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        return scaled;
    }

    /**
     * 将位图保存为文件（PNG），需要时创建目录。位图为 null 时不保存。
     */
    public void save(Bitmap bitmap, String filePath) throws IOException {
        if (bitmap == null) {
            return;
        }
        File file = new File(filePath);
        File dir = file.getParentFile();
        // If mkdirs fails, the FileOutputStream constructor below throws an IOException.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            // The stream is closed even when compress or flush throws.
            out.close();
        }
    }
}
