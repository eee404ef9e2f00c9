package com.ralvirix.common.fillColor;

/**
 * The content of a region proposal request: the image (base64) and a type. fastjson writes it as
 * {"imgData": …, "type": …} inside the request's model entry.
 */
public class RegionContent {
    private String type;
    private String imgData;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImgData() {
        return imgData;
    }

    public void setImgData(String imgData) {
        this.imgData = imgData;
    }
}
