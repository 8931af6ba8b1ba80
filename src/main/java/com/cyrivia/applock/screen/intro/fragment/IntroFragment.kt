/*
 * Shows one onboarding page from the slide and index that newInstance puts in its arguments, and
 * lays out its ads and buttons according to that index. Index 0 shows a next-page button and,
 * after a RemoteConfig delay, swaps it for a native ad and an optional next button. Index 1 hides
 * the image and title for a full-screen native ad whose nextAction calls
 * IntroActivity.onChangePage. Any other index shows the start button with a native ad, onResume
 * loads the page's ad again, and button taps are forwarded to IntroActivity.nextPage.
 */
package com.cyrivia.applock.screen.intro.fragment

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.screen.intro.Intro
import com.cyrivia.applock.screen.intro.IntroActivity
import com.cyrivia.applock.utils.RemoteConfig

class IntroFragment : Fragment() {
    /**
     * set from the arguments in initView; onResume reads it, which works because onResume runs
     * after onViewCreated
     */
    private var mPosition = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_intro, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        initView()
        handleEvents()

    }

    private fun initView() {

        // requireArguments throws IllegalStateException if the fragment was not created through
        // newInstance
        mPosition = requireArguments().getInt(POSITION)
        // the API 33 overload returns null for a missing entry, while the older path throws on the
        // cast, so the null check below only has effect on newer devices
        val intro = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getSerializable(INTRO, Intro::class.java)
        } else {
            @Suppress("DEPRECATION") requireArguments().getSerializable(INTRO) as Intro
        }

        // index 1 hides the image and shows the full-screen ad template; every other index does
        // the reverse
        requireView().findViewById<ImageView>(R.id.ivIntro).visibility =
            if (mPosition != 1) View.VISIBLE else View.GONE

        requireView().findViewById<TemplateView>(R.id.myTemplateFull).visibility =
            if (mPosition == 1) View.VISIBLE else View.GONE


        if (intro != null) {
            requireView().findViewById<TextView>(R.id.tvTitleIntro).text = getString(intro.title)
            Glide.with(requireContext())
                .load(intro.image)
                .into(requireView().findViewById(R.id.ivIntro))
        }

        when (mPosition) {
            0 -> {
                requireView().findViewById<TextView>(R.id.btnNextPage).visibility = View.VISIBLE
                //Hiện ads sau delayTimeToShowNativeAds thời gian
                Handler(
                    Looper.getMainLooper()
                ).postDelayed({
                    // nothing removes this delayed callback, so the view?. calls are what keep it
                    // from touching a destroyed view
                    view?.findViewById<TextView>(R.id.btnNextPage)?.visibility = View.GONE
                    // whether the next button appears is decided by a RemoteConfig flag
                    view?.findViewById<TextView>(R.id.btnNext)?.visibility = if (RemoteConfig.isShowButtonNextIntro) View.VISIBLE else View.GONE
                    view?.findViewById<TemplateView>(R.id.myTemplate)?.visibility =
                        View.VISIBLE
                }, RemoteConfig.delayTimeToShowNativeAds)

                // the ad starts loading at once, while the delay above is still running
                AdsManager.loadNativeAds(
                    requireContext(),
                    requireView().findViewById(R.id.myTemplate),
                    R.string.applock_native_intro_id
                )
            }

            1 -> {
                requireView().findViewById<TextView>(R.id.tvTitleIntro).visibility = View.GONE

                AdsManager.loadFullNativeAds(
                    requireContext(),
                    requireView().findViewById(R.id.myTemplateFull),
                    R.string.applock_full_native_intro_id,
                    nextAction = {
                        if (isAdded && !isRemoving) {
                            // onChangePage is called only when the host is IntroActivity; any
                            // other host does nothing
                            when (requireContext()) {
                                is IntroActivity -> {
                                    (requireContext() as IntroActivity).onChangePage()
                                }
                            }
                        }
                    }
                )
            }

            else -> {
                // covers index 2 and any other index not matched above
                requireView().findViewById<TextView>(R.id.btnNext).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.btnNext)
                    .setText(R.string.txt_start)
                // unlike page 0, this load passes isShowNow = true
                AdsManager.loadNativeAds(
                    requireContext(),
                    requireView().findViewById(R.id.myTemplate),
                    R.string.applock_native_intro_id,
                    isShowNow = true
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // on the first resume this loads the same ad that initView has just requested, since both
        // run for every page
        if (isAdded && !isRemoving) {
            when (mPosition) {
                // indices 0 and 2 use the small template, and index 1 falls to the full-screen
                // branch below
                0, 2 -> {
                    AdsManager.loadNativeAds(
                        requireContext(),
                        requireView().findViewById(R.id.myTemplate),
                        R.string.applock_native_intro_id
                    )
                }

                else -> {
                    // same nextAction and guard as in initView
                    AdsManager.loadFullNativeAds(
                        requireContext(),
                        requireView().findViewById(R.id.myTemplateFull),
                        R.string.applock_full_native_intro_id,
                        nextAction = {
                            if (isAdded && !isRemoving) {
                                when (requireContext()) {
                                    is IntroActivity -> {
                                        (requireContext() as IntroActivity).onChangePage()
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * both buttons lead to the same activity nextPage call
     */
    private fun handleEvents() {
        requireView().findViewById<TextView>(R.id.btnNextPage).setOnClickListener {
            nextPage()
        }

        requireView().findViewById<TextView>(R.id.btnNext).setOnClickListener {
            nextPage()
        }
    }

    private fun nextPage() {
        // only an IntroActivity host is advanced; any other host makes the tap a no-op
        when (requireContext()) {
            is IntroActivity -> {
                (requireContext() as IntroActivity).nextPage()
            }
        }
    }

    companion object {
        private const val POSITION = "POSITION"
        private const val INTRO = "INTRO"

        @JvmStatic
        fun newInstance(intro: Intro, position: Int): IntroFragment {
            val fragment = IntroFragment()
            val args = Bundle()
            args.putSerializable(INTRO, intro)
            args.putInt(POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
}
