// Stands in for Lighter (me.samlss.lighter, not served): the highlight listener.
package me.samlss.lighter.interfaces

interface OnLighterListener {
    fun onShow(index: Int)
    fun onDismiss()
}
