/*
 * Shows the shared cropped bitmaps in a three-column grid and lets the user pick which ones to
 * keep before sending them on. The activity, its adapter and CameraImage all work on the same crop
 * list object, and imgSet records the selected positions. Tapping the edit text enters edit mode,
 * where badges appear and tapping an image toggles its position. Tapping it again rewrites the
 * shared list to the selected bitmaps and leaves edit mode. The finish button opens one of two
 * socket screens with a camera request type.
 */
package com.ralvirix.review.customCamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.ViewAssemblyWebSocket;
import com.ralvirix.review.solve.SolveWebSocket;
import com.lanmerex.mathkeyboard.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class MulCorrectResult extends AppCompatActivity {

    private RecyclerView correct_result_recyclerview;
    private RelativeLayout more_result_cancel;
    private RelativeLayout more_result_finish;
    private RecyclerViewAdapter recyclerViewAdapter;
    private TextView select_correct_content;
    private TextView finish_text;

    private int item_height;
    /**
     * Drives both the header texts in loadEdit and whether each row shows its selection badge.
     */
    private Boolean isEdit = false; //点击编辑按钮 false

    /**
     * Positions in the crop list that survive the next edit-mode commit; filled with every
     * position at start-up, so all images begin selected.
     */
    private Set<Integer> imgSet = new HashSet<>();

    private List<Bitmap> imageBitmap = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_correct_result);

        initview();
        ActivityCollector.addActivity(this);
    }


    private void initview(){
        // This is CameraImage's live crop list, not a copy, so it shrinks and grows with it.
        imageBitmap = CameraImage.getCrop2Bitmap();

        finish_text = findViewById(R.id.finish_text);
        finish_text.setOnClickListener(onClickListener);
        more_result_finish = findViewById(R.id.more_result_finish);
        more_result_finish.setOnClickListener(onClickListener);
        more_result_cancel = findViewById(R.id.more_result_cancel);
        more_result_cancel.setOnClickListener(onClickListener);

        select_correct_content = findViewById(R.id.select_correct_content);
        recyclerViewAdapter = new RecyclerViewAdapter();

        // 列数固定为 3
        GridLayoutManager gridLayoutManager = new GridLayoutManager(MulCorrectResult.this,3);
        correct_result_recyclerview = findViewById(R.id.correct_result_recyclerview);
        correct_result_recyclerview.setLayoutManager(gridLayoutManager);
        correct_result_recyclerview.setAdapter(recyclerViewAdapter);

        // Screen width, used to size rows: e.g. 1080 px gives images 360 px tall and badge margins
        // of 36 px.
        item_height= DisplayUtils.getScreenWidth(getBaseContext());


        loadEdit();

        for(int i =0;i<imageBitmap.size();i++){
            imgSet.add(i);
        }
    }

    private void loadEdit(){
        if(isEdit == false){
            select_correct_content.setText("显示所有批改内容 ("+ imageBitmap.size() +")");
            finish_text.setText("编辑");
        }else{
            select_correct_content.setText("选中要批改的内容 ("+ imageBitmap.size() +")");
            finish_text.setText("完成");
        }
    }


    private View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.more_result_cancel) {
                finish();
            } else if (id == R.id.finish_text) {
                //清空裁剪列表（先留一份副本），再set选中的CorpBitmap数据
                JSONArray imagesjson = new JSONArray();
                // Leaving edit mode commits the selection; entering it only flips the flag and
                // refreshes the texts and badges.
                if(isEdit == true){
                    // The copy is needed because imageBitmap is the same object the next line
                    // clears; without it the loop would see an empty list.
                    List<Bitmap> all = new ArrayList<>(imageBitmap);
                    CameraImage.getCrop2Bitmap().clear();
                    // Keeps the selected bitmaps in their old order, e.g. three crops with
                    // positions {0,2} selected become [crop0, crop2].
                    for(int i = 0;i<all.size();i++){

                        if (imgSet.contains(i)) {
                            CameraImage.setCrop2Bitmap(all.get(i));
                            imagesjson.put(Base64Tools.bitmapToBase64(all.get(i)));
                        }
                    }
                    // imageBitmap now has the trimmed size, so every remaining image starts
                    // selected again under its new position.
                    imgSet = new HashSet<Integer>();
                    for(int i =0;i<imageBitmap.size();i++){
                        imgSet.add(i);
                    }
                    recyclerViewAdapter = new RecyclerViewAdapter();
                    correct_result_recyclerview.setAdapter(recyclerViewAdapter);

                }
                // Flipped after the commit, so loadEdit and the rebind both see the new mode.
                isEdit = !isEdit;
                loadEdit();
                recyclerViewAdapter.notifyDataSetChanged();
            } else if (id == R.id.more_result_finish) {
                // SolveWebSocket opens only when processType equals subTypeSolve; any other value,
                // null included, opens ViewAssemblyWebSocket.
                Intent intent = new Intent(getApplicationContext(), "subTypeSolve".equals(AndroidConfig.processType) ? SolveWebSocket.class : ViewAssemblyWebSocket.class);
                intent.putExtra("requestType", "camera");
                startActivity(intent);
                finish();
            }
        }
    };


    class MyViewHoder extends RecyclerView.ViewHolder {

        ImageView topic;
        ImageView more_correct_select;

        public MyViewHoder(View itemView) {
            super(itemView);
            topic = itemView.findViewById(R.id.topic);
            more_correct_select = itemView.findViewById(R.id.more_correct_select);
        }
    }

    class RecyclerViewAdapter extends RecyclerView.Adapter<MyViewHoder>{
        /**
         * Refers to CameraImage's crop list itself, so the row count follows changes made there.
         */
        private List<Bitmap> data = new ArrayList<>();
        public RecyclerViewAdapter(){
            data = CameraImage.getCrop2Bitmap();
        }
        @Override
        public MyViewHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(MulCorrectResult.this,R.layout.recyclerview_more_camera,null);
            MyViewHoder myViewHoder = new MyViewHoder(view);
            return myViewHoder;
        }
        @Override
        public void onBindViewHolder(final MyViewHoder holder, final int position) {

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT , RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Pins the badge to the top right corner, inset by one thirtieth of the screen width.
            p.topMargin = item_height/30;
            p.rightMargin = item_height/30;
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.more_correct_select.setLayoutParams(p);

            if(isEdit==true){
                holder.more_correct_select.setVisibility(View.VISIBLE);
            }else{
                holder.more_correct_select.setVisibility(View.GONE);
            }

            Bitmap bm = data.get(position);
            // Every bind shows the badge as selected when imgSet keeps this index. imgSet, not the
            // badge, decides what is kept.
            holder.more_correct_select.setSelected(imgSet.contains(position));

            holder.topic.setLayoutParams(new RelativeLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, item_height/3));
            holder.topic.setImageBitmap(bm);

            // position is captured at bind time; the tap flips the badge and imgSet together, and
            // it also runs while the badge is hidden outside edit mode.
            holder.topic.setOnClickListener(view -> {

                holder.more_correct_select.setSelected(!holder.more_correct_select.isSelected());
                // Set has no index-based remove, so the int is boxed and removed as a value.
                if(imgSet.contains(position)){
                    imgSet.remove(position);
                }else{
                    imgSet.add(position);
                }


            });

        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * 返回键关闭页面
     */
    private void goBack(){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back event finishes the screen and returns false; repeats from
                // holding the key go to the default handling.
                if (event.getRepeatCount() == 0) {
                    goBack();
                    return false;
                }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
