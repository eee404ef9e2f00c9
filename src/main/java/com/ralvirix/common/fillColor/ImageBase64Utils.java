/*
 * Turns a Base64 image string, which may start with a PNG or JPG data-URI header, into a Bitmap.
 * It cuts off the header, decodes the bytes and passes them to BitmapFactory.
 */
package com.ralvirix.common.fillColor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ImageBase64Utils {
    
    public static Bitmap base64ToBitmap(String base64){
        String head64;
        // 去掉data:image/png;base64，
    	if(base64.startsWith("data:image/png;base64,")){
    		// Both recognised headers are 22 characters long, so the same cut removes either one.
    		head64=base64.substring(22);
    	}else if(base64.startsWith("data:image/jpg;base64,")){
    		head64=base64.substring(22);
    	}else{
    		head64=base64;
    	}
        byte[] bfile = Base64.decode(head64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bfile, 0, bfile.length);
    }
}
