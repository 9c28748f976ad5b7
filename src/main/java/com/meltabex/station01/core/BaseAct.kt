/*
 * Base activity that keeps each instance on ActivityStack from onCreate until onDestroy. After
 * setting the layout from getLayoutId, it calls the four optional hooks in a fixed order: window,
 * views, data, listeners. Subclasses override only the hooks they need and also get toast helpers.
 */
package com.meltabex.station01.core

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.attrs.utils.ActivityStack

abstract class BaseAct : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    open fun initWindow() {}

    open fun initView() {}

    open fun initData() {}

    open fun initListener() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.getInstance().add(this)
        // The hooks run after setContentView, so views they look up already exist.
        setContentView(getLayoutId())
        initWindow()
        initView()
        initData()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.getInstance().remove(this)
    }

    @JvmOverloads
    fun showToast(msg: String?, isLong: Boolean = false) {
        Toast.makeText(this, msg ?: "", if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun showMessage(msg: String?, isLong: Boolean = false) {
        showToast(msg, isLong)
    }
}
