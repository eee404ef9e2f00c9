/*
 * Holds the four child views of one page-thumbnail row, looked up once by id when the row is
 * created so that each bind can reuse them.
 */
package com.ralvirix.review.coreView;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.review.R;
import com.makeramen.roundedimageview.RoundedImageView;

class MyViewHoder extends RecyclerView.ViewHolder {
    /**
     * The adapter stores the row's current image path in this view's tag.
     */
    RoundedImageView question_image;
    ImageView btn_rectangle;
    RelativeLayout more_correct_recyclerview;
    TextView serial;

    public MyViewHoder(View itemView){
        super(itemView);
        question_image =itemView.findViewById(R.id.question_image);
        btn_rectangle=itemView.findViewById(R.id.btn_rectangle);
        more_correct_recyclerview=itemView.findViewById(R.id.more_correct_recyclerview);
        serial=itemView.findViewById(R.id.serial);
    }
}
