/*
 * Fits a text-line image into a target box. A line wider than the target width is scaled down with
 * its aspect ratio kept, then laid left-aligned and vertically centred on a canvas filled with its
 * most common pixel colour. resizeLineImage works from and to Base64 text through Base64Tools, and
 * resizeLineImage1 works on a Bitmap. Both call imageResize only when needed, then imagePadding,
 * which takes its background from calMode.
 */
package com.ralvirix.common.fillColor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ralvirix.common.Base64Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *      图像工具类，处理与显示相关功能
 */
public class RecognizedImageUtils {

    private final Paint paint = new Paint();


    /**
     *      用给定的高和宽重设原文字行图像尺寸
     * @param srcLineImageData      原图片Base64编码数据
     * @param tarHeight             目标高度
     * @param tarWidth              目标宽度
     * @return                      重设尺寸的文字行图像
     */
    public String resizeLineImage(String srcLineImageData, int tarHeight, int tarWidth){
        Bitmap srcLineImage = Base64Tools.stringToBitmap(srcLineImageData);
        int curHeight = srcLineImage.getHeight();
        int curWidth = srcLineImage.getWidth();
        if(curWidth > tarWidth){
            // 需要按比例缩小图像
            srcLineImage = imageResize(srcLineImage, curWidth, curHeight, tarWidth);
            curHeight = srcLineImage.getHeight();
            curWidth = srcLineImage.getWidth();
        }

        Bitmap tarImage;
        if(curHeight < tarHeight){
            // 图像高度小，上下填充
            tarImage = imagePadding(srcLineImage, curWidth, curHeight, tarWidth, tarHeight);
        }else{
            // 高度不小于目标高度，无需上下填充
            tarImage = imagePadding(srcLineImage, curWidth, curHeight, tarWidth, curHeight);
        }
        String tarLineImageData = Base64Tools.bitmapToBase64(tarImage).replaceAll("\\n","");
        return tarLineImageData;
    }


    /**
     * Takes and returns a Bitmap, with the same steps as resizeLineImage and no Base64 step.
     */
    public Bitmap resizeLineImage1(Bitmap srcLineImage, int tarHeight, int tarWidth){
        int curHeight = srcLineImage.getHeight();
        int curWidth = srcLineImage.getWidth();
        if(curWidth > tarWidth){
            // 需要按比例缩小图像
            srcLineImage = imageResize(srcLineImage, curWidth, curHeight, tarWidth);
            curHeight = srcLineImage.getHeight();
            curWidth = srcLineImage.getWidth();
        }

        Bitmap tarImage;
        if(curHeight < tarHeight){
            // 图像高度小，上下填充
            tarImage = imagePadding(srcLineImage, curWidth, curHeight, tarWidth, tarHeight);
        }else{
            // 高度不小于目标高度，无需上下填充
            tarImage = imagePadding(srcLineImage, curWidth, curHeight, tarWidth, curHeight);
        }
        return tarImage;
    }


    /**
     *      给定图像上下填充，使填充后的图像符合目标尺寸
     * @param srcBitmap         原图像
     * @param curWidth          原图像宽度
     * @param curHeight         原图像高度
     * @param tarWidth          目标图像宽度
     * @param tarHeight         目标图像高度
     * @return                  填充后的图像
     */
    public Bitmap imagePadding(Bitmap srcBitmap, int curWidth, int curHeight, int tarWidth, int tarHeight){
        Bitmap newBitmap = Bitmap.createBitmap(tarWidth, tarHeight, Bitmap.Config.ARGB_4444);

        int[] pixels = new int[curHeight * curWidth];
        srcBitmap.getPixels(pixels, 0, curWidth, 0, 0, curWidth, curHeight);

        // 获取纸张背景的颜色
        List<Integer> modes = calMode(pixels);

        int[] padding = new int[tarHeight * tarWidth];
        // When several colours tie for most common, which one comes first depends on HashMap
        // iteration order.
        Arrays.fill(padding, modes.get(0));
        newBitmap.setPixels(padding, 0, tarWidth, 0, 0, tarWidth, tarHeight);
        newBitmap.setPixels(pixels, 0, curWidth, 0, (int)(tarHeight - curHeight) / 2, curWidth, curHeight);
        return newBitmap;
    }


    /**
     *      按比例重设图像
     * @param srcBitmap         原图像
     * @param curWidth          原图像宽度
     * @param curHeight         原图像高度
     * @param tarWidth          目标图像宽度
     * @return                  按比例缩放的图像
     */
    public Bitmap imageResize(Bitmap srcBitmap, int curWidth, int curHeight, int tarWidth){
        Matrix m = new Matrix();
        // One factor is used for both axes, so the height shrinks with the width; for example,
        // 1000x60 with tarWidth 500 gives sx 0.5 and 500x30.
        float sx = (float) tarWidth / curWidth;
        m.postScale(sx, sx); // 长和宽放大缩小的比例
        return Bitmap.createBitmap(srcBitmap, 0, 0, curWidth, curHeight, m, true);
    }

    /**
     *      求出现次数最多的像素值
     * @param pixels            原像素数组
     * @return                  出现次数最多的像素值列表
     */
    public List<Integer> calMode(int[] pixels){
        Map<Integer, Integer> occurrenceCount = new HashMap<>();
        // entrySet is a live view of the map, so taking it before the counts are filled still lets
        // the loop below see every count.
        Set<Map.Entry<Integer, Integer>> occurrenceSet = occurrenceCount.entrySet();
        List<Integer> frequency = new ArrayList<Integer>();
        List<Integer> modes = new ArrayList<>();
        for(int num : pixels){
            occurrenceCount.put(num, occurrenceCount.getOrDefault(num, 0) + 1);
        }
        occurrenceCount.forEach((i,j)->{
            frequency.add(j);
        });

        Collections.sort(frequency);
        int modeFrequency = frequency.get(frequency.size() - 1);
        for(Map.Entry<Integer, Integer> me:occurrenceSet){
            if(me.getValue() == modeFrequency){
                modes.add(me.getKey());
            }
        }
        return modes;
    }
}
