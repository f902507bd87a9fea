package com.galnotra.base.bean;

import android.graphics.Bitmap;

/**
 * @ClassName ImgData
 * @Description Data Entity Class
 */
public class ImgData {
    /**
     * Defaults to 1 when a constructor without printModel is used.
     */
    private int printModel;
    private int w;
    private int h;
    private Bitmap bitmap;
    private byte[] bytes;

    private String name;

    /**
     * Bitmap form: w, h and bytes stay unset (0, 0, null), so callers must pick the source by
     * which one is non-null.
     */
    public ImgData(String name, Bitmap bitmap) {
        this(name,bitmap,1);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getH() {
        return h;
    }

    public String getName() {
        return name;
    }

    public int getPrintModel() {
        return printModel;
    }

    public int getW() {
        return w;
    }

    public void setPrintModel(int printModel) {
        this.printModel = printModel;
    }

    public ImgData(String name,Bitmap bitmap,int printModel) {
        this.name = name;
        this.bitmap = bitmap;
        this.printModel = printModel;
    }

    /**
     * Raw form: bitmap stays null, and w and h describe bytes.
     */
    public ImgData(String name,byte[] bytes,int w,int h) {
        this(name, bytes, w, h, 1);
    }

    public ImgData(String name,byte[] bytes,int w,int h,int printModel) {
        this.name = name;
        this.bytes = bytes;
        this.w = w;
        this.h = h;
        this.printModel = printModel;
    }
}
