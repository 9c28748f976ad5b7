/*
 * OkHttp interceptor that forwards each request unchanged and returns its response as is.
 */
package app.shared.common.net

import okhttp3.Interceptor
import okhttp3.Response

class ApiInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
