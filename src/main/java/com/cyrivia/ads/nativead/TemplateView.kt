/*
 * A FrameLayout that inflates a native-ad template and binds a loaded NativeAd's headline, body
 * and call to action into it.
 */
package com.cyrivia.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.cyrivia.ads.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Holds a native ad in the gnt_* layout named by app:gnt_template_type (medium by default).
 */
class TemplateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    init {
        // The template is read from XML at construction, and setTemplateType can swap it later.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.TemplateView)
        setTemplateType(attributes.getResourceId(R.styleable.TemplateView_gnt_template_type, R.layout.gnt_medium_template_view))
        attributes.recycle()
    }

    fun setTemplateType(layoutRes: Int) {
        // Removing the old views first keeps a single template inflated. A swap discards any ad
        // already bound.
        removeAllViews()
        LayoutInflater.from(context).inflate(layoutRes, this)
    }

    fun setOnCTAButtonClickListener(listener: () -> Unit) {
        // Works only once a template with a cta view is inflated. Swapping templates drops the
        // listener.
        findViewById<View>(R.id.cta).setOnClickListener { listener() }
    }

    fun setNativeAd(nativeAd: NativeAd) {
        // The views are registered on the NativeAdView before setNativeAd, so the SDK ties clicks
        // and impressions to them.
        val adView = findViewById<NativeAdView>(R.id.native_ad_view)
        adView.headlineView = findViewById<TextView>(R.id.primary).apply { text = nativeAd.headline }
        adView.bodyView = findViewById<TextView>(R.id.body).apply { text = nativeAd.body }
        adView.callToActionView = findViewById<TextView>(R.id.cta).apply { text = nativeAd.callToAction }
        adView.setNativeAd(nativeAd)
    }
}
