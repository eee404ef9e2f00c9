/*
 * Holds camera output in static fields shared across screens: one full camera bitmap, a growing
 * list of cropped bitmaps and a map of string lists. The getters hand out the live list and map,
 * so callers that keep them see later additions and clears. destroyData recycles the bitmaps and
 * empties all three holders. makePhone shrinks a bitmap until its full-quality JPEG encoding is at
 * most two megabytes.
 */
package com.ralvirix.review.customCamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraImage {
    private static Bitmap CameraBitmap;
    private static List<Bitmap> CropBitmap = new ArrayList<>();
    private static Map<String,List<String>> classworkBitmap = new HashMap<>();
    public static Bitmap getCamera2Bitmap(){
        return CameraBitmap;
    }
    public static void setCamera2Bitmap(Bitmap b){
        CameraBitmap = b;
    }

    public static List<Bitmap> getCrop2Bitmap() {
        return CropBitmap;
    }

    /**
     * Appends rather than replaces, so each call adds one more crop; clear the list through
     * getCrop2Bitmap or destroyData to start over.
     */
    public static void setCrop2Bitmap(Bitmap b){
        CropBitmap.add(b);
    }

    public static Map<String,List<String>> getClassworkBitmap() {
        return classworkBitmap;
    }

    /**
     * After the call the key maps to a fresh one-element list holding only the given string;
     * earlier values for that key are dropped.
     */
    public static void setClassworkBitmap(String textkey,String list){
        List<String> l = new ArrayList<>();
        if (classworkBitmap.containsKey(textkey)){
            classworkBitmap.remove(textkey);
        }
        l.add(list);
        classworkBitmap.put(textkey,l);
    }

    /**
     * 释放数据
     */
    public static void destroyData(){

        if (CameraBitmap != null && !CameraBitmap.isRecycled()){
            CameraBitmap.recycle();
            CameraBitmap = null;
        }

        for (int i=0;i<CropBitmap.size();i++){
            Bitmap b = CropBitmap.get(i);
            if (b != null && !b.isRecycled()){
                b.recycle();
            }
        }
        CropBitmap.clear();
        getClassworkBitmap().clear();
    }

    public static Bitmap makePhone(Bitmap bitmap){

        if (bitmap == null){
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int bitmapSize = baos.toByteArray().length;
        // Encodings under 2 MiB return the input bitmap itself; an encoding of exactly 2 MiB skips
        // the loop and returns a bitmap decoded from those bytes.
        if(bitmapSize<1024*1024*2){
            return bitmap;
        }

        // Each pass scales the current bitmap to 80% per side (about 64% of the pixels) and
        // re-encodes, e.g. 4000x3000 becomes 3200x2400; the result is decoded from the last JPEG
        // bytes, not taken from the scaled bitmap.
        while(bitmapSize>2*1024*1024){
            baos.reset();
            bitmap = Bitmap.createScaledBitmap(bitmap,(int)(0.8*bitmap.getWidth()),(int)(0.8*bitmap.getHeight()),true);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            bitmapSize = baos.toByteArray().length;

            if (bitmapSize < 1024*1024){
                break;
            }
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(bais);
    }
}
