package com.cyrivia.applock.extension

import androidx.constraintlayout.widget.ConstraintSet

/**
 * ConstraintSet with an optional margin for the connect calls made on it; null means none.
 */
class KotlinConstraintSet : ConstraintSet() {
    /**
     * Defaults to null, meaning no margin. Set it before the connect calls it should apply to.
     */
    var margin: Int? = null
}
