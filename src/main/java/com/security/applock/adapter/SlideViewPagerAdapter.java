/*
 * Shows one page per Slide in a ViewPager, each with the slide's image, title and content. The
 * pager calls instantiateItem to build and attach a page, isViewFromObject to match the returned
 * key to a view, and destroyItem to detach it. Each page's view is also its key.
 */
package com.security.applock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.security.applock.R;
import com.security.applock.database.model.Slide;

import java.util.ArrayList;
import java.util.Objects;

public class SlideViewPagerAdapter extends PagerAdapter {
    Context context;
    LayoutInflater mLayoutInflater;
    /**
     * Page count follows this list by reference, so the adapter must be told when the list
     * changes.
     */
    ArrayList<Slide> mImages;

    public SlideViewPagerAdapter(Context context, ArrayList<Slide> mImages) {
        this.context = context;
        this.mImages = mImages;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Keys are the views from instantiateItem, so identity is enough; the cast expects the
        // layout root to be a CardView.
        return view == ((CardView) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvContent;
        // attachToRoot is false so the view is added to the container only once, by the addView
        // call below.
        View itemView = mLayoutInflater.inflate(R.layout.layout_item_slide, container, false);
        ivIcon = itemView.findViewById(R.id.ivIcon);
        tvTitle = itemView.findViewById(R.id.tvTitleSlide);
        tvContent = itemView.findViewById(R.id.tvContentSlide);
        Glide.with(context).load(mImages.get(position).getImage()).into(ivIcon);
        tvTitle.setText(mImages.get(position).getTitle());
        tvContent.setText(mImages.get(position).getContent());
        Objects.requireNonNull(container).addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view instantiateItem added, because that view is the key.
        container.removeView(((CardView) object));
    }

}
