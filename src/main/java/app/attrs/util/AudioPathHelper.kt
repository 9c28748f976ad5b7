/*
 * isRemoteUrl is true only for http or https prefixes, so local paths and null give false.
 */
package app.attrs.util

object AudioPathHelper {

    fun isRemoteUrl(path: String?): Boolean =
        path != null && (path.startsWith("http://") || path.startsWith("https://"))

    fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()
}
