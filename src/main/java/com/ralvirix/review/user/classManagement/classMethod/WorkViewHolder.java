/*
 * Holds one group row for WorkAdapter: the LaTeX stem view and the nested RecyclerView that
 * receives that group's ClassworkAdapter and layout manager.
 */
package com.ralvirix.review.user.classManagement.classMethod;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.latexview.latex.LaTexTextView;
import com.ralvirix.review.R;

class WorkViewHolder extends RecyclerView.ViewHolder {
     LaTexTextView knowledge_title;
     RecyclerView lessson_context_list;
    public WorkViewHolder(View view) {
        super(view);
        knowledge_title = view.findViewById(R.id.knowledge_title);
        lessson_context_list = view.findViewById(R.id.lessson_context_list);
    }
}
