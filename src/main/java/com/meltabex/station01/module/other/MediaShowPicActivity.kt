/*
 * Pages through the chat media stored locally under the "key" extra, one full-screen ImageView per
 * page, with an "n/total" label. For videos the page loads its image from remark, and a tap opens
 * ShowVideoActivity with content. Any other entry loads content as the image, and a tap closes the
 * viewer. The start page comes from the clamped "index" extra.
 */
package com.meltabex.station01.module.other

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.attrs.helper.ImageUrls
import com.bumptech.glide.Glide
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.ShowVideoActivity
import org.jetbrains.anko.startActivity

class MediaShowPicActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_media_show_pic

    /**
     * Filled once in initData before the adapter is set, and never changed afterwards, so getCount
     * stays stable.
     */
    private val mediaList = arrayListOf<MsgBean>()

    override fun initData() {
        // A null DbDao instance or a null query result gives an empty list.
        mediaList.addAll(DbDao.getInstance(this)?.queryChatMedia(intent.getStringExtra("key").orEmpty()).orEmpty())
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = mediaList.size

            // The page key is the ImageView itself, because instantiateItem returns it.
            override fun isViewFromObject(view: View, obj: Any) = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val bean = mediaList[position]
                val image = ImageView(container.context)
                // Only content_type "video" counts as video; every other type is shown as a
                // picture.
                val isVideo = bean.content_type == "video"
                Glide.with(this@MediaShowPicActivity).load(ImageUrls.fullUrl(if (isVideo) bean.remark else bean.content)).into(image)
                image.setOnClickListener {
                    if (isVideo) startActivity<ShowVideoActivity>("video" to bean.content) else finish()
                }
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Removes the same view that instantiateItem added and returned.
                container.removeView(obj as View)
            }
        }
        // Keeps the label in step with swipes.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showIndex(position)
            }
        })
        // Clamps to a valid page. With 5 items, index 9 becomes 4 and -2 becomes 0. An empty list
        // gives the range 0..0, so 0.
        val index = intent.getIntExtra("index", 0).coerceIn(0, maxOf(mediaList.size - 1, 0))
        viewPager.currentItem = index
        // Called directly, so the label shows the starting page without waiting for a page change.
        showIndex(index)
    }

    private fun showIndex(position: Int) {
        // One-based: position 0 of 4 shows "1/4". An empty list shows a blank label.
        findViewById<TextView>(R.id.tvIndex).text = if (mediaList.isEmpty()) "" else "${position + 1}/${mediaList.size}"
    }
}
