/*
 * Turns Android views into PDF files in the app's data directory. layoutToImage and shotListView
 * rasterise their view to a Bitmap, save it as a quality-100 JPEG named ixs plus the current
 * millisecond time, and pass that path to imageToPDF, which scales the image into the page margins
 * and writes a PDF beside it. Those two return the PDF path, or the empty string when failure came
 * before the JPEG File object existed. The constructor's context supplies getDataDir for every
 * file name.
 */
package com.ralvirix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 生成PDF文件类
 */
public class PDFFile {

	// 声明构造源
	private Context context = null;
	
	public PDFFile(Context context){
		this.context = context;
	}

	/**
	 * 将RelativeLayout控件的内容生成为图片，再转换为PDF文件
	 */
	public String layoutToImage(RelativeLayout layout) {

		File file = null;

		try {

			// 允许布局控件缓存
			layout.setDrawingCacheEnabled(true);

			// 创建布局控件缓存
			layout.buildDrawingCache();

			// If the layout has no size yet this can be null; compress then throws, the catch
			// prints it, file stays null and the method returns the empty string.
			Bitmap bitmap = layout.getDrawingCache();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            // The millisecond timestamp keeps names apart between calls; imageToPDF builds its
            // .pdf name the same way in the same directory.
            String fileName = context.getDataDir().getPath() + "/ixs" + System.currentTimeMillis() + ".jpg";

			file = new File(fileName);

			File parentFile = file.getParentFile();
			if (!parentFile.exists()) {

				// mkdirs : 如果父目录不存在，那么就新创建父目录
				parentFile.mkdirs();
			}


			// 创建文件
			try (FileOutputStream fos = new FileOutputStream(file)) {

				byte[] buffer = baos.toByteArray();

				fos.write(buffer);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// file is set before mkdirs and the write, so a failure there still sends this path on
			// to imageToPDF.
			if (file == null){
				return "";
			}
			return imageToPDF(file.getPath());
		}
	}

	/**
	 * 将图片生成PDF文件
	 */
	public String imageToPDF(String imagePath) {

		// 生效PDF文件的路径（命名规则：当前的系统时间）
		String pdfFilePath = context.getDataDir().getPath() + "/ixs" + System.currentTimeMillis() + ".pdf";
		// 声明内容块
		Document document = null;

		try {
			// 创建内容块
			document = new Document();

			// 创建PDFwriter
			PdfWriter.getInstance(document, new FileOutputStream(pdfFilePath));
			// 打开文档
			document.open();

			// 获取图片
			Image img = Image.getInstance(imagePath);

			// 解析图片放置在那个位置，以及大小

			// 求缩放比例
			// 设定宽度的比例为：x轴方向
			float sx = (document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin() - 0) / img.getWidth();

			// 设定高度的缩放比例（y轴方向）
			float sy = (document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin() - 0) / img.getHeight();

			// The smaller ratio makes both sides fit. For example, the default A4 page (595 by 842
			// points) with 36-point margins leaves 523 by 770. A 1046 by 770 image then gives sx
			// 0.5 and sy 1.0, so scalePercent(50) is applied. Smaller images get a ratio above 1
			// and are enlarged.
			float scale = sx > sy ? sy : sx;

			// 设置比例
			img.scalePercent(scale * 100);

			// 居中
			img.setAlignment(5);

			document.add(img);

			// 关闭文档
			document.close();

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Only an exception thrown after open leaves the document open here; after the normal
			// close isOpen is false, so it is not closed twice.
			if (document != null && document.isOpen()) {
				try {
					document.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return pdfFilePath;
		}
	}

	public String shotListView(ListView listView){
        ListAdapter adapter = listView.getAdapter();
        int itemCount = adapter.getCount();//adapter中Item的总数
        List<Bitmap> bitmaps = new ArrayList<>();
        int totalHeight = 0;
        //取出ListView中Item的View对象，根据每个Item的高，算出总和，创建截图所需要的长图。
        for (int i = 0; i < itemCount; i++) {
            // A null convertView makes the adapter build a fresh view per item, so items off
            // screen are captured too.
            View childView = adapter.getView(i, null, listView);
			childView.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));//此处一定要measure过，否则getMeasuredHeight为0
            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight()); //此处childView生成该有的大小
            childView.setDrawingCacheEnabled(true);
            childView.buildDrawingCache();
            bitmaps.add(childView.getDrawingCache());
            totalHeight += childView.getMeasuredHeight();
        }
        // Example: item heights 100, 150 and 80 give a bitmap 330 pixels tall and as wide as the
        // list. With no items the height stays 0, and createBitmap throws, uncaught here.
        Bitmap bigBitmap = Bitmap.createBitmap(listView.getMeasuredWidth(),
                totalHeight,
                Bitmap.Config.ARGB_8888);//32位的，可以存储透明色。
        Canvas bigCanvas = new Canvas(bigBitmap);
        Paint paint = new Paint();
        int iHeight = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bmp = bitmaps.get(i);
            // Bitmaps are stacked at the running offset: with the heights above, at y 0, 100 and
            // 250.
            bigCanvas.drawBitmap(bmp, 0, iHeight, paint);
            iHeight += bmp.getHeight();//这里的高度必须是每个item的高度，而不是前后两个item的差值，
            //即使ListView每个Item的高度不同，用前后两个Item的高度差乘以Item数，得到的也是不对的。要在getView中返回界面上实际显示的Item的View对象，而不是完整对象。
            bmp.recycle();
        }
        return saveBitmap(bigBitmap);

	}
	private String saveBitmap(Bitmap bitmap) {
		File file = null;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            String fileName = context.getDataDir().getPath() + "/ixs" + System.currentTimeMillis() + ".jpg";

			file = new File(fileName);

			File parentFile = file.getParentFile();
			if (!parentFile.exists()) {

				// mkdirs : 如果父目录不存在，那么就新创建父目录
				parentFile.mkdirs();
			}

			// 创建文件
			try (FileOutputStream fos = new FileOutputStream(file)) {

				byte[] buffer = baos.toByteArray();

				fos.write(buffer);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (file == null){
				return "";
			}
			return imageToPDF(file.getPath());
		}

	}
}
