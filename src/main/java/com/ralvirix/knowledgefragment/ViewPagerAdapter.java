/*
 * Supplies ViewPager2 pages built in code, one ImageView per URL, loaded through Glide. The pager
 * reference lets a tapped page move the pager on, wrapping from the last page back to the first.
 */
package com.ralvirix.knowledgefragment;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Pages of the knowledge-card pager: one image per URL, loaded with Glide. A tap on a card turns to
 * the next one.
 */
public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.CardHolder> {
    private Context context;
    private List<String> imageUrls;
    private ViewPager2 viewPager2;

    public ViewPagerAdapter(Context context, List<String> imageUrls, ViewPager2 viewPager2) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.viewPager2 = viewPager2;
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // ViewPager2 requires pages that fill it, hence MATCH_PARENT in both directions.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new CardHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        // Glide cancels any earlier request on a recycled view before starting this one.
        Glide.with(context).load(imageUrls.get(position)).into(holder.image);
        // position is fixed at bind time; with three URLs, a tap on page 2 goes to (2 + 1) % 3 =
        // 0.
        holder.image.setOnClickListener(v -> viewPager2.setCurrentItem((position + 1) % imageUrls.size()));
    }

    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        ImageView image;

        CardHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
