/*
 * Progress bar whose indeterminate drawable is tinted with the battery_level_color resource when
 * it is constructed.
 */
package com.solrelix.mibandcontrol.android.ui.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ProgressBar

import com.solrelix.mibandcontrol.android.R

class LoadingProgressBar: ProgressBar {
    constructor(context: Context) : super(context){ init() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){ init() }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle){ init() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){ init() }

    private fun init(){
        val color = context.resources.getColor(R.color.battery_level_color)

        // mutate() gives this bar its own drawable state, so the filter does not reach other users
        // of the same drawable; SRC_IN keeps the drawable's shape and replaces its color.
        indeterminateDrawable.mutate()
        indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
