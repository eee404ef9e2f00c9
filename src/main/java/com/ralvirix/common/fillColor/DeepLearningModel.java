/*
 * Plain holder pairing a model name string with a RegionContent; both fields start null and are
 * only set through the setters.
 */
package com.ralvirix.common.fillColor;

public class DeepLearningModel {
    private String  model;
    private RegionContent content;
    
    public void setModel(String model) {
        this.model = model;
    }
    
    public void setContent(RegionContent content) {
        this.content = content;
    }
    
    public String getModel() {
        return model;
    }
    
    public RegionContent getContent() {
        return content;
    }
    
    
}
