// Stand-in for Anko (org.jetbrains.anko.textColor): not served by the registries here.
package org.jetbrains.anko

import android.widget.TextView

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
