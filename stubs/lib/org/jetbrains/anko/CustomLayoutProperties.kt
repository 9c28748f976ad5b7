// Stand-in for Anko Commons (org.jetbrains.anko.margin): not served by the registries here.
package org.jetbrains.anko

import android.view.ViewGroup

var ViewGroup.MarginLayoutParams.margin: Int
    get() = leftMargin
    set(value) = setMargins(value, value, value, value)
