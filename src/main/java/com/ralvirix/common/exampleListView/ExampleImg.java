/*
 * Holds one drawable resource id for an item in the horizontal example list.
 */
package com.ralvirix.common.exampleListView;

/**
 * 横向列表中的示例图片（drawable资源id）
 */
public class ExampleImg {
    private final int imageId;

    public ExampleImg(int imageId) {
        this.imageId = imageId;
    }

    public int getImageId() {
        return imageId;
    }
}
