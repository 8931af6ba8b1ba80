/*
 * Builds styled toasts from the shared layout_custom_toast layout. Each factory inflates the
 * layout, looks up its root, icon and text views, fills them in, and attaches the view to a short
 * toast. The variants differ only in background tint, icon tint, text color and font. None of them
 * shows the toast, so callers must call show() on the returned object.
 */
package com.cyrivia.applock.widget.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.cyrivia.applock.R;

public class MyToast {

    /**
     * Tints the frame background with tintColor and colors the text with textColor. The icon is
     * forced to white, and the font stays as the layout defines it.
     */
    public static Toast custom(
            Context context,
            CharSequence sentence,
            @DrawableRes int imgId,
            @ColorInt int tintColor,
            @ColorInt int textColor
    ) {
        // Create a toast
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

        // Inflate the custom layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The null parent is used because the view is handed to the toast rather than added to a
        // hierarchy, so layout params on the XML root element are not applied.
        View customToastLayout = inflater.inflate(R.layout.layout_custom_toast, null);

        // Every variant needs toast_root, toast_icon and toast_text in the layout; a missing id
        // gives null and a crash at the first setter call.
        LinearLayout rootLayout = customToastLayout.findViewById(R.id.toast_root);
        ImageView imageView = customToastLayout.findViewById(R.id.toast_icon);
        TextView textView = customToastLayout.findViewById(R.id.toast_text);

        Drawable drawable = context.getDrawable(R.drawable.frame_toast);
        // SRC_IN keeps the frame's shape but replaces its color with tintColor, so the color
        // passed in becomes the whole background.
        drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        rootLayout.setBackground(drawable);
        imageView.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
        // Set content
        imageView.setImageResource(imgId);
        textView.setText(sentence);
        textView.setTextColor(textColor);

        // setView swaps out the default text view that makeText created, which is why the empty
        // string passed there never appears.
        toast.setView(customToastLayout);
        return toast;
    }

    /**
     * Keeps the frame's own colors, whitens the icon, and uses white semibold text.
     */
    public static Toast custom(Context context, CharSequence sentence, @DrawableRes int imgId){
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customToastLayout = inflater.inflate(R.layout.layout_custom_toast, null);

        LinearLayout rootLayout = customToastLayout.findViewById(R.id.toast_root);
        ImageView imageView = customToastLayout.findViewById(R.id.toast_icon);
        TextView textView = customToastLayout.findViewById(R.id.toast_text);

        rootLayout.setBackground(context.getDrawable(R.drawable.frame_toast));
        imageView.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
        // Set content
        imageView.setImageResource(imgId);
        textView.setText(sentence);
        // ResourcesCompat.getFont loads the font resource synchronously on the calling thread.
        textView.setTypeface(ResourcesCompat.getFont(context, R.font.sf_pro_display_semibold));
        textView.setTextColor(Color.WHITE);

        toast.setView(customToastLayout);
        return toast;
    }

    /**
     * Unlike the other variants, this one sets no color filter, so the icon keeps its own colors.
     * The text uses a fixed dark hex color on the untinted frame.
     */
    public static Toast showSuccess(Context context, CharSequence sentence, @DrawableRes int imgId) {
        // Create a toast
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

        // Inflate the custom layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customToastLayout = inflater.inflate(R.layout.layout_custom_toast, null);

        LinearLayout rootLayout = customToastLayout.findViewById(R.id.toast_root);
        ImageView imageView = customToastLayout.findViewById(R.id.toast_icon);
        TextView textView = customToastLayout.findViewById(R.id.toast_text);

        rootLayout.setBackground(context.getDrawable(R.drawable.frame_toast));
        // Set content
        imageView.setImageResource(imgId);
        textView.setText(sentence);
        textView.setTypeface(ResourcesCompat.getFont(context, R.font.sf_pro_display_semibold));
        textView.setTextColor(Color.parseColor("#0E3774"));

        toast.setView(customToastLayout);
        return toast;
    }

    /**
     * Works like the five-argument variant, except that bg tints the frame, the text is fixed to
     * white and the semibold font is set.
     */
    public static Toast custom(
            Context context,
            CharSequence sentence,
            @DrawableRes int imgId,
            @ColorInt int bg
    ) {
        // Create a toast
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

        // Inflate the custom layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customToastLayout = inflater.inflate(R.layout.layout_custom_toast, null);

        LinearLayout rootLayout = customToastLayout.findViewById(R.id.toast_root);
        ImageView imageView = customToastLayout.findViewById(R.id.toast_icon);
        TextView textView = customToastLayout.findViewById(R.id.toast_text);

        Drawable drawable = context.getDrawable(R.drawable.frame_toast);
        drawable.setColorFilter(bg, PorterDuff.Mode.SRC_IN);
        rootLayout.setBackground(drawable);
        imageView.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
        // Set content
        imageView.setImageResource(imgId);
        textView.setText(sentence);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(ResourcesCompat.getFont(context, R.font.sf_pro_display_semibold));

        toast.setView(customToastLayout);
        return toast;
    }
}
