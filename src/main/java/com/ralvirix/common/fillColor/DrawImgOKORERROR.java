/*
 * Stamps a verdict mark onto a copy of a page image inside a box given as [x1, y1, x2, y2], and
 * returns the result either as a Bitmap or as a Base64 string with newlines removed. Each public
 * method decodes the mark icons from the Context's resources and copies the source onto a fresh
 * bitmap of the same size and config. It then picks the mark from the status string. Tick-like
 * marks (OK, doubt, OKANDERROR) are drawn with their bottom-right corner at (x2, y2). ERROR and
 * ERROR_NOANSWER crosses are stretched to fill the box from (x1, y1). The caller's bitmap is never
 * drawn on.
 */
package com.ralvirix.common.fillColor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.ralvirix.androidutils.R;
import com.ralvirix.common.Base64Tools;

import java.util.List;

import org.json.JSONArray;

public class DrawImgOKORERROR {


	/**
	 * Used only to load the mark drawables; it is set once by the constructor.
	 */
	private Context context;



	public DrawImgOKORERROR(Context context) {
		this.context = context;		
	}
	/**根据位置和对错画图，返回图片base64串*/
	public String drawCutImgString(Bitmap bitmap, JSONArray locArray, String OKOrERROR) {
		// A null source gives an empty string rather than an exception, so callers must treat ""
		// as meaning no image.
		if (bitmap == null) {
			return "";
		} else {

			Bitmap img_ok = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_zhengque);
			// This method uses the large cross drawable for errors, while the other two drawing
			// methods use the regular one.
			Bitmap img_error = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_cuowu_big);
			Bitmap img_doubt = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_yiwen);
			Bitmap img_b_ok_e = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_bandui);

			// A blank bitmap with the source's size and config; drawing the source through an
			// identity matrix copies it pixel for pixel, so the marks land on this copy.
			Bitmap b_copy = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), bitmap.getConfig());

			Canvas canvas = new Canvas(b_copy);
			Matrix matrix = new Matrix();
			canvas.drawBitmap(bitmap, matrix, null);
			Bitmap bitmap_resize = null;
			// locArray must hold at least four ints. A missing or non-numeric entry throws, the
			// catch below swallows it, and the copy is still encoded with no mark.
			try {
				int x1 = locArray.getInt(0);
				int y1 = locArray.getInt(1);
				int x2 = locArray.getInt(2);
				int y2 = locArray.getInt(3);
				// The icon is placed so its bottom-right corner sits at (x2, y2). For example, a
				// 40x40 icon with x2=300 and y2=200 is drawn from (260, 160).
				if ("OK".equals(OKOrERROR)) {
					bitmap_resize = makeBitmapSizeOK(y1, y2, img_ok);
					canvas.drawBitmap(bitmap_resize,
							(float) x2 - bitmap_resize.getWidth(),
							(float) y2 - bitmap_resize.getHeight(), null);
				} else if ("ERROR".equals(OKOrERROR)) {
					// The cross is scaled to exactly the box size and drawn at the box's top-left
					// corner, so it covers the whole region.
					bitmap_resize = makeBitmapSizeERROR(x1, y1, x2, y2,
							img_error);
					canvas.drawBitmap(bitmap_resize, x1, y1, null);
				} else if ("DOUBT_NOSUPPORT".equals(OKOrERROR)|| "DOUBT_CORRECT_STEP_ERROR".equals(OKOrERROR)|| "DOUBT_VISION_RESULT_ERROR".equals(OKOrERROR)) {
					// All three doubt statuses share the question-mark icon and the same
					// bottom-right placement as OK.
					bitmap_resize = makeBitmapSizeOK(y1, y2, img_doubt);
					canvas.drawBitmap(bitmap_resize,
							(float) x2 - bitmap_resize.getWidth(),
							(float) y2 - bitmap_resize.getHeight(), null);
				} else if ("OKANDERROR".equals(OKOrERROR)) {
					bitmap_resize = makeBitmapSizeOK(y1, y2, img_b_ok_e);
					canvas.drawBitmap(bitmap_resize,
							(float) x2 - bitmap_resize.getWidth(),
							(float) y2 - bitmap_resize.getHeight(), null);
				} else if ("ERROR_NOANSWER".equals(OKOrERROR)) {
					// A missing answer is marked with the same box-filling cross as ERROR.
					bitmap_resize = makeBitmapSizeERROR(x1, y1, x2, y2,
							img_error);
					canvas.drawBitmap(bitmap_resize, x1, y1, null);
				}
			} catch (Exception e) {
				e.printStackTrace(); 
			}

			// This step is reached even when drawing failed or the status matched no branch, so
			// the result may be a plain copy of the source.
			String bitsImg = Base64Tools.bitmapToBase64(b_copy);		
			// Removes the line breaks the Base64 encoder may insert, so the string stays on one
			// line.
			bitsImg = bitsImg.replaceAll("\\n", "");
			return bitsImg;
		}

	}
	/**根据位置和对错画图，返回图片的Bitmap*/
	public Bitmap drawCutImgBitmap(Bitmap bitmap, JSONArray locArray,String OKOrERROR) {
		// Follows the same drawing steps as drawCutImgString but returns the marked copy itself,
		// or null for a null source.
		if (bitmap == null) {
			return null;
		} else {
			Bitmap img_ok = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_zhengque);
			Bitmap img_error = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_cuowu);
			Bitmap img_doubt = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_yiwen);
			Bitmap img_b_ok_e = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_bandui);

			Bitmap b_copy = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), bitmap.getConfig());

			Canvas canvas = new Canvas(b_copy);
			Matrix matrix = new Matrix();
			canvas.drawBitmap(bitmap, matrix, null);
			Bitmap bitmap_resize = null;
			try {
				int x1 = locArray.getInt(0);
				int y1 = locArray.getInt(1);
				int x2 = locArray.getInt(2);
				int y2 = locArray.getInt(3);
				if ("OK".equals(OKOrERROR)) {
					bitmap_resize = makeBitmapSizeOK(y1, y2, img_ok);
					canvas.drawBitmap(bitmap_resize,
							(float) x2 - bitmap_resize.getWidth(),
							(float) y2 - bitmap_resize.getHeight(), null);
				} else if ("ERROR".equals(OKOrERROR)) {
					bitmap_resize = makeBitmapSizeERROR(x1, y1, x2, y2,
							img_error);
					canvas.drawBitmap(bitmap_resize, x1, y1, null);
				} else if ("DOUBT_NOSUPPORT".equals(OKOrERROR)|| "DOUBT_CORRECT_STEP_ERROR".equals(OKOrERROR)) {
					// Only two doubt statuses are matched here; any other status leaves the copy
					// unmarked.
					bitmap_resize = makeBitmapSizeOK(y1, y2, img_doubt);
					canvas.drawBitmap(bitmap_resize,
							(float) x2 - bitmap_resize.getWidth(),
							(float) y2 - bitmap_resize.getHeight(), null);
				} else if ("OKANDERROR".equals(OKOrERROR)) {
					bitmap_resize = makeBitmapSizeOK(y1, y2, img_b_ok_e);
					canvas.drawBitmap(bitmap_resize,
							(float) x2 - bitmap_resize.getWidth(),
							(float) y2 - bitmap_resize.getHeight(), null);
				} else if ("ERROR_NOANSWER".equals(OKOrERROR)) {
					bitmap_resize = makeBitmapSizeERROR(x1, y1, x2, y2,
							img_error);
					canvas.drawBitmap(bitmap_resize, x1, y1, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A new bitmap is returned and the caller's source stays untouched.
			return b_copy;
		}

	}
	
	/**根据位置和对错画图，返回图片base64串*/
	public String drawImgBitmap(Bitmap bitmap, 
			List<JSONArray> locList, List<String> okOrERRORList) {

		// Marks every box on one shared copy, pairing locList and okOrERRORList by index, so
		// okOrERRORList must be at least as long as locList.
		if (bitmap == null) {
			return "";
		} else {
			Bitmap img_ok = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_zhengque);
			Bitmap img_error = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_cuowu);
			Bitmap img_doubt = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_yiwen);
			Bitmap img_b_ok_e = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.img_bandui);
			Bitmap b_copy = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), bitmap.getConfig());

			Canvas canvas = new Canvas(b_copy);
			Matrix matrix = new Matrix();
			canvas.drawBitmap(bitmap, matrix, null);
			Bitmap bitmap_resize = null;
			// One try covers the whole loop. A bad entry stops all later marks, but marks already
			// drawn stay, and the copy is still encoded.
			try {
				int size = locList.size();
				for (int i = 0; i < size; i++) {
					JSONArray locArray = locList.get(i);
					int x1 = locArray.getInt(0);
					int y1 = locArray.getInt(1);
					int x2 = locArray.getInt(2);
					int y2 = locArray.getInt(3);		
					String OKOrERROR= okOrERRORList.get(i);

					if ("OK".equals(OKOrERROR)) {
						// Unlike the single-box methods, tick-like icons here go through
						// makeBitmapSizeOK1, so their size follows the box height.
						bitmap_resize = makeBitmapSizeOK1(y1, y2,img_ok);
						canvas.drawBitmap(bitmap_resize, (float)x2-bitmap_resize.getWidth(),(float) y2-bitmap_resize.getHeight(), null);			
					} else if ("ERROR".equals(OKOrERROR)) {
						bitmap_resize=makeBitmapSizeERROR(x1, y1, x2, y2, img_error);
						canvas.drawBitmap(bitmap_resize, x1, y1, null);	
					}else  if("DOUBT_NOSUPPORT".equals(OKOrERROR) || "DOUBT_CORRECT_STEP_ERROR".equals(OKOrERROR)){
						bitmap_resize = makeBitmapSizeOK1(y1,y2,img_doubt);	
						canvas.drawBitmap(bitmap_resize,(float)x2-bitmap_resize.getWidth(),(float) y2-bitmap_resize.getHeight(), null);							
					}
					else if("OKANDERROR".equals(OKOrERROR)){
						bitmap_resize = makeBitmapSizeOK1(y1,y2,img_b_ok_e);	
						canvas.drawBitmap(bitmap_resize,(float)x2-bitmap_resize.getWidth(),(float) y2-bitmap_resize.getHeight(), null);							
					}
					else if("ERROR_NOANSWER".equals(OKOrERROR)){
						bitmap_resize = makeBitmapSizeERROR(x1,y1,x2,y2,img_error);	
						canvas.drawBitmap(bitmap_resize, x1, y1,null);							
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			String bitsImg = Base64Tools.bitmapToBase64(b_copy);					
			bitsImg = bitsImg.replaceAll("\\n", "");     
			return bitsImg;
		}

	}

	//重新缩放图片
	private Bitmap makeBitmapSizeOK1(int y1,int y2,Bitmap bitmap){
		// The box height sets the icon size. If it is more than twice the icon height, each side
		// becomes half the box height: a 20x20 icon with a height of 100 scales by 100/20/2=2.5,
		// giving 50x50. Otherwise each side becomes 25 pixels. Because the axes are scaled
		// separately, a non-square icon comes out square.
		int temp=y2-y1;
		Bitmap bitmap_return=null;
		Matrix matrix1 = new Matrix();
		if(temp>2*bitmap.getHeight()){
			matrix1.postScale((float) temp/bitmap.getWidth()/2, (float) temp/bitmap.getHeight()/2);
			bitmap_return = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix1, true); 
		}else if(temp>50){
			matrix1.postScale((float) 50/bitmap.getWidth()/2, (float) 50/bitmap.getHeight()/2);
			bitmap_return = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix1, true); 
		}else{
			matrix1.postScale((float) 50/bitmap.getWidth()/2, (float) 50/bitmap.getHeight()/2);
			bitmap_return = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix1, true); 
		}
		return bitmap_return;
	}


	private Bitmap makeBitmapSizeERROR(int x1,int y1,int x2,int y2,Bitmap bitmap){
		Bitmap bitmap_return=null;
		Matrix matrix1 = new Matrix();		
		// Separate x and y factors stretch the icon to exactly the box. For example, a 50x50 icon
		// placed in a 200x100 box scales by 4 and 2.
		float xa=(float) (x2-x1)/bitmap.getWidth();
		float ya= (float) (y2-y1)/bitmap.getHeight();
		matrix1.postScale(xa, ya);
		bitmap_return = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix1, true); 
		return bitmap_return;
	}

	
	private Bitmap makeBitmapSizeOK(int y1,int y2,Bitmap bitmap){
		Bitmap bitmap_return=null;
		// Returns the given icon as it is, so tick-like marks in the single-box methods keep the
		// drawable's own size.
		bitmap_return=bitmap;
		return bitmap_return;
	}

}
