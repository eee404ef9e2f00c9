/*
 * Binds a JSON array of page images, each either an http URL or a Base64 string, to rows that show
 * a thumbnail, a page label and a selected state. onBindViewHolder decodes Base64 images on the
 * calling thread but downloads URL images on a new thread and posts the bitmap back to the view.
 * The image view's tag records the path the row should show, so a recycled row ignores a stale
 * download. The index set by setPosition picks which row is highlighted, and a listener set
 * through setOnItemClickLitener receives the clicked row's position.
 */
package com.ralvirix.review.coreView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.Base64Tools;
import com.ralvirix.review.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;

public class MoreRecyclerviewAdapter extends RecyclerView.Adapter<MyViewHoder> {
    private JSONArray data = new JSONArray();
    private Context context;
    /**
     * Index of the highlighted row; it defaults to 0, so the first page starts selected.
     * setPosition does not notify the adapter, so rows already bound keep their old look until
     * they are bound again.
     */
    private int Select = 0;
    /**
     * Scratch values overwritten on each bind; they carry no per-row state between binds.
     */
    private String imagePath=null;
    private Bitmap initial_bitmap;
    private Boolean aBoolean=false;
    public MoreRecyclerviewAdapter(Context context,JSONArray data){
        this.data=data;
        this.context=context;
    }
    @NonNull
    @Override
    public MyViewHoder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= View.inflate(context, R.layout.recyclerview_more_correct,null);
        return new MyViewHoder(view);
    }


    private OnItemClickLitener mOnItemClickLitener;

    public interface OnItemClickLitener {
	    void onItemClick(View view, int position);
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
	    this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public void setPosition(int select){
        this.Select=select;
    }
    @Override
    public void onBindViewHolder(@NonNull MyViewHoder holder, final int position) {
        try {
            // If the entry cannot be read as a string, imagePath keeps the value from the previous
            // bind.
            imagePath = data.getString(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //初始化图片
        //判断图片是网络图片还是base64图片
        holder.question_image.setTag(imagePath);
        // Any string starting with "http", which includes "https", is fetched; everything else is
        // decoded as Base64.
        if (imagePath.startsWith("http")){
            final String path = imagePath;
            // Cleared so the row shows no image until the download posts its bitmap, instead of
            // showing the bitmap from the previous bind.
            initial_bitmap = null;
            FutureTask<Boolean> futureTask = new FutureTask<>(() -> {
                Bitmap bitmap;
                HttpURLConnection conn = null;
                InputStream in = null;
                try {
                    URL url = new URL(path);
                    //获取HttpURLConnection连接对象
                    conn = (HttpURLConnection) url.openConnection();
                    //设置连接属性
                    conn.setDoInput(true);
                    conn.connect();
                    //获得图片的数据流
                    in = conn.getInputStream();
                    //读取图片
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure nothing is posted, so the row keeps the empty image set
                    // below.
                    return false;
                } finally {
                    // 关闭数据流
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                final Bitmap result = bitmap;
                // Views may only change on the UI thread, so the bitmap is posted to the view. The
                // tag check drops it when the holder now shows a different path, and a null bitmap
                // from an undecodable stream is still set, which clears the image.
                holder.question_image.post(() -> {
                    if (path.equals(holder.question_image.getTag())) {
                        holder.question_image.setImageBitmap(result);
                    }
                });
                return true;
            });
            // One plain thread is started per bind with no pool, so each time a URL row is bound
            // while scrolling, a new download begins.
            new Thread(futureTask).start();
        }else {
            initial_bitmap = Base64Tools.stringToBitmap(imagePath);
        }
        // For URLs this sets null at once, and the download fills the image later; for Base64 it
        // shows the decoded bitmap.
        holder.question_image.setImageBitmap(initial_bitmap);
        // Page labels count from 1, so position 0 shows as page 1.
        holder.serial.setText("第"+(position+1)+"页");
        if (this.Select==position){
            holder.btn_rectangle.setSelected(true);
            holder.serial.setTextColor(ContextCompat.getColor(context, R.color.textblack3));
            holder.more_correct_recyclerview.setSelected(true);
        }else {
            holder.btn_rectangle.setSelected(false);
            holder.serial.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.more_correct_recyclerview.setSelected(false);
        }

        if (mOnItemClickLitener != null) {
            holder.more_correct_recyclerview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time, which is not updated if items move
                    // without a rebind.
                    mOnItemClickLitener.onItemClick(v, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

}
