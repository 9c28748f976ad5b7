/*
 * Masks an EditText's characters with the platform's shared password transformation.
 */
package app.attrs.core.utils.view

import android.text.method.PasswordTransformationMethod
import android.widget.EditText

object PasswordUtil {

    fun mask(et: EditText) {
        et.transformationMethod = PasswordTransformationMethod.getInstance()
    }
}
