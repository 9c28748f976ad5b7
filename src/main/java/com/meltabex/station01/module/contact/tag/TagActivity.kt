/*
 * Shows the user's tags in a list, with local search, tag creation, and a manage mode for
 * selecting and deleting several tags at once. A network load fills two lists. _list is what the
 * adapter shows, and originalRes is the full unfiltered copy. Search narrows _list from
 * originalRes, and clearing the search copies originalRes back. manageMode is read both by the
 * adapter's convert and by updateViewState, so each change to it is followed by a full adapter
 * refresh. initData registers with EventBus and onDestroy unregisters. tagEvent keeps both lists
 * in step with tags deleted or added on other screens.
 */
package com.meltabex.station01.module.contact.tag

import android.annotation.SuppressLint
import android.text.Editable
import android.text.Html
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.display.core.metrics.DensityUtils
import app.attrs.ViewIds
import com.meltabex.station01.dialog.ConfirmDialog
import app.station.common.dialog.InputCallback
import app.station.common.dialog.InputDialog
import app.station.common.event.TagEvent
import app.shared.common.net.HttpCallback
import app.attrs.core.net.ResultParser
import com.meltabex.station01.impl.SimpleTextWatcher
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.TagBean
import com.meltabex.station01.entity.TagsData
import com.meltabex.station01.module.isAndroidNougatOrLater
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.MultipleLayout
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class TagActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_tags
    override fun initWindow() {

    }

    /**
     * When true, each row shows its checkbox and an item click toggles selection instead of
     * opening the tag's details.
     */
    private var manageMode = false

    /**
     * The adapter is built over this same list object, so it is changed in place and each change
     * is followed by a notify call.
     */
    private val _list by lazy {
        mutableListOf<TagBean>()
    }

    /**
     * Holds every tag from the last successful load, minus tags removed since then, so search
     * results and cleared searches are always drawn from it.
     */
    private val originalRes by lazy {
        arrayListOf<TagBean>()
    }

    /**
     * initListener calls setOnItemClickListener on this, so initData must assign it before
     * initListener runs.
     */
    private lateinit var _adapter:BaseCommentAdapter<TagBean>

    override fun initData() {
        EventBus.getDefault().register(this)
        // convert tolerates a null bean: the title stays empty and the count shows "(0)".
        _adapter = object : BaseCommentAdapter<TagBean>(this, R.layout.item_tag, _list) {
            @SuppressLint("SetTextI18n")
            override fun convert(helper: ViewHolder, bean: TagBean?) {
                helper.getTextView(R.id.tvTagName).text = bean?.title
                // A count of 5 shows "(5)", and a null count shows "(0)".
                helper.getTextView(R.id.tvTagCount).text = "(${bean?.count?:0})"
                // Nicknames are joined with "、", so two users A and B show "A、B".
                helper.getTextView(R.id.tvTagSummary).text = bean?.users?.joinToString("、") { it.nickname }
                // Checkbox visibility depends on manageMode, so switching modes needs
                // notifyDataSetChanged to redraw rows already bound.
                helper.getView(R.id.checkbox).visibility = if (manageMode) View.VISIBLE else View.GONE
                helper.getView(R.id.checkbox).isSelected = bean?.isSelected == true
            }
        }

        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@TagActivity)
            adapter = this@TagActivity._adapter
        }

        // Loads the tag list as soon as the screen is set up.
        performRequest(0)
    }

    @SuppressLint("SetTextI18n")
    override fun initListener() {
        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener { finish() }

        // This add button sits inside the MultipleLayout and opens the same input dialog as
        // llCreateTag, limited to 20 characters.
        findViewById<MultipleLayout>(ViewIds.multipleLayout).findViewById<View>(R.id.tvAddTag)
            .setOnClickListener {
                InputDialog(this@TagActivity)
                    .withHint(getString(R.string.string_create_new_tag), maxLength = 20)
                    .setCallback(object : InputCallback {
                        override fun onInput(text: String?) {
                            createTag(text!!)
                        }
                    }).show()
            }

        findViewById<LinearLayout>(ViewIds.llCreateTag).setOnClickListener {
            InputDialog(this@TagActivity)
                .withHint(getString(R.string.string_create_new_tag), maxLength = 20)
                .setCallback(object : InputCallback {
                    override fun onInput(text: String?) {
                        createTag(text!!)
                    }
                }).show()
        }

        findViewById<LinearLayout>(ViewIds.llManageTag).setOnClickListener {
            manageMode = true
            updateViewState()
        }

        // Clearing every selection and resetting the delete label before leaving manage mode means
        // the next manage session starts with nothing selected.
        findViewById<TextView>(ViewIds.tvCancel).setOnClickListener {
            manageMode = false
            _list.forEach { it.isSelected = false }
            findViewById<TextView>(ViewIds.tvDelete).text = getString(R.string.string_delete)
            updateViewState()
        }

        _adapter.setOnItemClickListener { _, position ->
            if (manageMode) {
                // Only the tapped row is redrawn; the label then shows the count, for example the
                // delete text plus "(3)" for three selected and the plain text for none.
                _list[position].isSelected = !_list[position].isSelected
                _adapter.notifyItemChanged(position)
                findViewById<TextView>(ViewIds.tvDelete).text = getString(R.string.string_delete) + if (selectedCount == 0) "" else "($selectedCount)"
                findViewById<TextView>(ViewIds.tvDelete).isSelected = selectedCount > 0
            } else {
                // Outside manage mode a tap opens TagDetailAct with the tag's id passed under the
                // key "id".
                startActivity<TagDetailAct>("id" to _list[position].id)
            }
        }

        findViewById<ImageView>(ViewIds.ivSendHistory).setOnClickListener {
            startActivity<TagSendHistoryActivity>()
        }

        findViewById<TextView>(ViewIds.tvDelete).setOnClickListener {
            // With nothing selected, only a message is shown and no request is sent. Otherwise the
            // deletion request waits for the confirm dialog.
            if (selectedCount == 0) {
                showMessage("请选择要删除的标签")
            } else {
                ConfirmDialog(this).setOnConfirm {
                    performRequest(1)
                }.show()
            }
        }

        // Restores the full list from originalRes without a network call and hides the
        // empty-search message.
        findViewById<ImageView>(ViewIds.ivClear).setOnClickListener {
            findViewById<EditText>(ViewIds.etContent).setText("")
            _list.clear()
            _list.addAll(originalRes)

            findViewById<TextView>(ViewIds.tvSearchEmpty).visibility = View.GONE
            _adapter.notifyDataSetChanged()
        }

        findViewById<EditText>(ViewIds.etContent).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search runs only when DensityUtils.isEmpty returns false. Returning true consumes the
                // IME action; otherwise false lets default handling go on.
                if (!DensityUtils.isEmpty(findViewById<EditText>(ViewIds.etContent), 0)) {
                    queryByTag(findViewById<EditText>(ViewIds.etContent).text.toString().trim())
                    return@setOnEditorActionListener true
                }
            }

            false
        }

        // Erasing the text by hand resets the list the same way ivClear does. Non-empty text only
        // shows the clear icon, and filtering waits for the search key.
        findViewById<EditText>(ViewIds.etContent).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    findViewById<ImageView>(ViewIds.ivClear).visibility = if (s!!.isEmpty()) View.GONE else View.VISIBLE

                    if (s.isEmpty()) {
                        _list.clear()
                        _list.addAll(originalRes)

                        findViewById<TextView>(ViewIds.tvSearchEmpty).visibility = View.GONE
                        _adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {

                }
            }
        })
    }

    /**
     * In manage mode this hides creation, back, history and search and shows delete and cancel;
     * outside it, the reverse. The delete button's selected state always resets to false.
     */
    private fun updateViewState() {
        findViewById<TextView>(ViewIds.tvTitle).text = getString(if (manageMode) R.string.string_manager_tag else R.string.string_friend_tag)

        _adapter.notifyDataSetChanged()

        findViewById<LinearLayout>(ViewIds.llCreateTag).visibility = if (manageMode) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(ViewIds.llManageTag).visibility = if (manageMode) View.GONE else View.VISIBLE
        findViewById<ImageView>(ViewIds.ivBack).visibility = if (manageMode) View.GONE else View.VISIBLE
        findViewById<TextView>(ViewIds.tvDelete).visibility = if (manageMode) View.VISIBLE else View.GONE
        findViewById<TextView>(ViewIds.tvDelete).isSelected = false
        findViewById<TextView>(ViewIds.tvCancel).visibility = if (manageMode) View.VISIBLE else View.GONE
        findViewById<ImageView>(ViewIds.ivSendHistory).visibility = if (manageMode) View.GONE else View.VISIBLE
        findViewById<RelativeLayout>(ViewIds.rlSearch).visibility = if (manageMode) View.GONE else View.VISIBLE
    }

    /**
     * Scans _list on every read; the item click handler reads it twice per tap.
     */
    private val selectedCount
        get() = _list.filter { it.isSelected }.size

    /**
     * Shows loading while posting the title. On code 200 the whole list is reloaded through
     * performRequest(0) instead of the new tag being inserted locally; any other result restores
     * the content view and shows the server's message.
     */
    private fun createTag(title: String) {
        findViewById<MultipleLayout>(ViewIds.multipleLayout).showLoading()

        OkClientHelper.post2(this@TagActivity, "tag/create_title", FormBody.Builder()
            .add("title", title)
            .build(), BaseResData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                findViewById<MultipleLayout>(ViewIds.multipleLayout).showContent()

                val data = result as BaseResData
                if (data.code == 200) {
                    showMessage("标签已创建")
                    performRequest(0)
                } else {
                    showMessage(data.msg)
                }
            }

            override fun onFailure(result: Any?) {
                findViewById<MultipleLayout>(ViewIds.multipleLayout).showContent()
                showMessage(ResultParser.parseMessage(result))
            }
        })
    }

    /**
     * Filters originalRes rather than _list, so one search never narrows the results of the
     * previous one. Matching ignores case, so "ab" matches a title "Abc".
     */
    private fun queryByTag(keyword: String) {
        val tags = arrayListOf<TagBean>()
        originalRes.forEach {
            try {
                // a tag matches by its title or by the joined nicknames of its users
                val matches = (it.title?.contains(keyword, true) == true || it.users.joinToString("") { user -> user.nickname }.contains(keyword, true))
                if (matches) {
                    tags += it
                }
            } catch (e: Exception) {

            }
        }

        _list.clear()
        _list.addAll(tags)
        _adapter.notifyDataSetChanged()

        if (_list.isEmpty()) {
            findViewById<TextView>(ViewIds.tvSearchEmpty).apply {
                visibility = View.VISIBLE
                // The keyword is formatted into the string resource and the result is parsed as
                // HTML. The two-argument fromHtml is used when isAndroidNougatOrLater() is true,
                // and the one-argument form otherwise.
                text = if (isAndroidNougatOrLater()) Html.fromHtml(resources.getString(R.string.string_search_empty_tag).format(keyword), Html.FROM_HTML_MODE_LEGACY)
                else Html.fromHtml(resources.getString(R.string.string_search_empty_tag).format(keyword))
            }
        } else {
            findViewById<TextView>(ViewIds.tvSearchEmpty).visibility = View.GONE
        }
    }

    // 0 loads the tag list, 1 deletes the selected tags
    fun performRequest(what: Int) {
        when (what) {
            0 -> {
                // A load shows no loading state of its own; createTag and the initial screen rely
                // on whatever state the MultipleLayout already shows.
                OkClientHelper.get2(this@TagActivity, "tag/get_list", TagsData::class.java, object : HttpCallback {
                    override fun onSuccess(result: Any?) {
                        val data = result as TagsData
                        if (data.code == 200) {
                            _list.clear()
                            // A null data field is treated as an empty list.
                            _list.addAll(data.data ?: arrayListOf())
                            _adapter.notifyDataSetChanged()

                            // originalRes receives the same TagBean objects as _list, so a
                            // selection flag set through one list is seen through the other.
                            originalRes.clear()
                            originalRes.addAll(_list)
                        }

                        // This empty check runs even when the code is not 200, so the result
                        // reflects whatever _list already held.
                        if (_list.isEmpty()) {
                            findViewById<ImageView>(ViewIds.ivSendHistory).visibility = View.GONE
                            findViewById<MultipleLayout>(ViewIds.multipleLayout)?.showEmpty()
                            findViewById<RelativeLayout>(ViewIds.rlTagList).visibility = View.GONE
                        } else {
                            findViewById<ImageView>(ViewIds.ivSendHistory).visibility = View.VISIBLE
                            findViewById<MultipleLayout>(ViewIds.multipleLayout).showContent()
                            findViewById<RelativeLayout>(ViewIds.rlTagList).visibility = View.VISIBLE
                            findViewById<RelativeLayout>(ViewIds.rlSearch).visibility = View.VISIBLE
                        }
                    }

                    override fun onFailure(result: Any?) {
                        // On failure the error state is shown and both lists are left as they
                        // were.
                        findViewById<MultipleLayout>(ViewIds.multipleLayout).showError()
                    }
                })
            }
            1 -> {
                findViewById<MultipleLayout>(ViewIds.multipleLayout).showLoading()

                // The ids are read at send time as a comma-joined string, for example "3,7" for
                // two selected tags.
                OkClientHelper.post2(this, "tag/delete", FormBody.Builder()
                    .add("tag_id", selectedIds)
                    .build(), BaseResData::class.java, object : HttpCallback {
                    override fun onSuccess(result: Any?) {
                        val data = result as BaseResData
                        findViewById<MultipleLayout>(ViewIds.multipleLayout).showContent()

                        if (data.code == 200) {
                            // Selected tags are gathered first and removed afterwards, so _list is
                            // not changed while it is being iterated. Removing them from
                            // originalRes as well keeps later searches and clears from bringing
                            // deleted tags back.
                            val removes = arrayListOf<TagBean>()
                            _list.forEach { if (it.isSelected) removes += it }
                            _list.removeAll(removes)
                            originalRes.removeAll(removes)
                            _adapter.notifyDataSetChanged()

                            // Manage mode ends on its own only when no tags remain; otherwise the
                            // screen stays in manage mode with nothing selected.
                            if (_list.isEmpty()) {
                                findViewById<MultipleLayout>(ViewIds.multipleLayout)?.showEmpty()
                                findViewById<RelativeLayout>(ViewIds.rlTagList).visibility = View.GONE

                                manageMode = false
                                updateViewState()
                            }

                            // After a successful delete no selection remains, so the label drops
                            // its count.
                            findViewById<TextView>(ViewIds.tvDelete).text = getString(R.string.string_delete)
                        } else {
                            showMessage(data.msg)
                        }
                    }

                    override fun onFailure(result: Any?) {
                        showMessage(ResultParser.parseMessage(result))
                        findViewById<MultipleLayout>(ViewIds.multipleLayout).showContent()
                    }
                })
            }
        }
    }

    /**
     * Comma-joined ids of the selected tags, sent as tag_id by the delete request.
     */
    private val selectedIds
        get() = _list.filter { it.isSelected }.joinToString(",") { it.id }

    override fun onDestroy() {
        super.onDestroy()

        // Matches the registration in initData, so no events reach this screen after it is
        // destroyed.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the list and views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun tagEvent(event: TagEvent) {
        if (event.action == "delete") {
            // Matches by id. If the tag is not found nothing is removed, but the empty-state check
            // below still runs.
            val tag = _list.find { it.id == event.id }
            if (tag != null) {
                _list.remove(tag)
                originalRes.remove(tag)
                _adapter.notifyDataSetChanged()
            }

            if (_list.isEmpty()) {
                findViewById<MultipleLayout>(ViewIds.multipleLayout)?.showEmpty()
                findViewById<RelativeLayout>(ViewIds.rlTagList).visibility = View.GONE
            }
        } else if (event.action == "add" || event.action == "refresh") {
            performRequest(0)
        }
    }
}
