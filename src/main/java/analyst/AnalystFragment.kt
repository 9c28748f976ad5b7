/*
 * Shows match analysis in a web view for sport types "1" and "2" and shows the TransLayout's empty
 * state for any other type. setArgs must store matchId and sportType before loadData runs, because
 * loadData reads both to pick the page and build its query. Views are looked up through a per-id
 * cache that is emptied when the view hierarchy is destroyed, while the web view instance is kept
 * until onDestroy.
 */
package analyst

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.meltabex.station01.base.BaseFragment
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import com.meltabex.station01.widget.webView.LoadWebView
import app.shared.common.net.HostConfig

class AnalystFragment : BaseFragment() {


    /**
     * Maps view ids to views of the current layout; keeping entries past onDestroyView would hold
     * views of a destroyed hierarchy.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Returns the cached view, or else searches the fragment's root view and caches a hit; a miss
     * or a null root returns null and caches nothing.
     */
    fun findView(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View>(id)
            ?.also { viewCache[id] = it }
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Created lazily by loadData and reused on later calls, so a repeated load only changes its
     * URL.
     */
    private var webView: LoadWebView? = null

    override fun onDestroy() {
        super.onDestroy()
        webView = null
    }

    override fun initView() {

    }

    override fun initListener() {

    }

    override fun getLayoutId(): Int {
        return R.layout.frag_analyst
    }

    override fun loadData() {
        // A null sportType matches neither string, so it falls through to the empty state.
        if (sportType == "1" || sportType == "2") {
            if (webView == null) {
                webView = LoadWebView(activity)
            }
            // A View can have only one parent, so adding it again on a repeated loadData would
            // throw. After the view is recreated, the web view moves from the old container.
            val container = findView(R.id.llWebContainer) as LinearLayout
            if (webView?.parent != container) {
                (webView?.parent as? ViewGroup)?.removeView(webView)
                container.addView(webView)
            }
            // Example: sportType "1" with matchId "42" loads webBaseUrl + "Fenxi2?type=0&id=42"; a
            // null matchId is concatenated as the text "null".
            webView?.setUrlAddress(if (sportType == "1") {
                HostConfig.webBaseUrl + "Fenxi2?type=0&id=" + matchId
            } else {
                HostConfig.webBaseUrl + "BasketballFenxi2?type=1&id=" + matchId
            })

        } else {
            (findView(R.id.transLayout) as TransLayout).showEmpty()
        }
    }

    /**
     * Detaches the web view from any parent, then stops, clears and destroys it; the field still
     * holds the destroyed instance until onDestroy sets it to null.
     */
    fun releaseWebView() {
        try {
            webView?.let {
                if (it.parent != null) {
                    val parent = it.parent as ViewGroup
                    parent.removeView(it)
                }
                it.stopLoading()
                it.clearCache(true)
                it.destroy()
            }
        } catch (e: Exception) {
            // failures while releasing the web view are ignored
        }
    }

    private var matchId: String? = null

    private var sportType: String? = null

    /**
     * Only stores the values; nothing is reloaded until loadData is called.
     */
    fun setArgs(matchId: String?, sportType: String?) {
        this.matchId = matchId
        this.sportType = sportType
    }
}
