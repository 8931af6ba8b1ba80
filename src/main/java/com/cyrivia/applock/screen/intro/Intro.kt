/*
 * Data holder pairing one intro slide's drawable with its title string.
 */
package com.cyrivia.applock.screen.intro

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import java.io.Serializable

data class Intro(
    @DrawableRes var image: Int,
    @StringRes var title: Int,
) : Serializable
