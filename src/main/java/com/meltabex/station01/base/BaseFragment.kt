/*
 * Base fragment that inflates getLayoutId. Once the view exists, it runs initView, loadData and
 * initListener in that order. Subclasses override only the steps they need.
 */
package com.meltabex.station01.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    protected var mView: View? = null

    abstract fun getLayoutId(): Int

    open fun initView() {}

    open fun loadData() {}

    open fun initListener() {}

    open fun clearViewCache() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(getLayoutId(), container, false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        loadData()
        initListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing mView after the view is destroyed keeps the fragment from holding the old
        // hierarchy.
        mView = null
    }

    fun showToast(msg: String?) {
        // Skipped when the fragment has no context. A null message shows as empty text.
        val ctx = context ?: return
        Toast.makeText(ctx, msg ?: "", Toast.LENGTH_SHORT).show()
    }
}
