/*
 * Renders one video chat message as a thumbnail and wires tap and long-press gestures to the
 * hosting ChatActionListener. The constructor loads the thumbnail from the message remark; a tap
 * previews or plays the video from its content, and a long press opens a message action menu like
 * the image one but without the emoji choice. reloadThumb repeats the thumbnail load later, and
 * view lookups share a per-instance cache.
 */
package com.meltabex.station01.msgType;

import android.content.Context;
import android.view.View;

import com.colorful.library.widget.BaseLayout;
import com.meltabex.station01.R;
import com.meltabex.station01.entity.AdminBean;
import com.meltabex.station01.entity.msg.MsgBean;
import com.meltabex.station01.module.chat.ShowVideoActivity;
import com.meltabex.station01.widget.MsgThumbImageView;

import app.attrs.helper.ImageUrls;
import app.attrs.listener.ChatActionListener;
import app.attrs.widget.pop.PopItem;
import app.attrs.widget.pop.PopItemClickListener;
import app.attrs.widget.pop.PopMenuBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import org.jetbrains.anko.internals.AnkoInternals;
import kotlin.TuplesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 视频类型
 */
public final class MsgVideo extends BaseLayout {
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * The message being shown; its remark supplies the thumbnail path and its content the video
     * path.
     */
    public final MsgBean msgBean;


    public MsgVideo(final Context context, final MsgBean msgBean, boolean isSelected, final AdminBean adminBean, final Boolean isBlacklist) {
        super(context);

        // Assigned before the thumbnail load, which reads the remark through this field.
        this.msgBean = msgBean;
        ((MsgThumbImageView) findCachedView(R.id.showVideo)).load(ImageUrls.fullUrl(this.msgBean.getRemark()), this.msgBean.getRemark(), 0, 0,
                R.drawable.message_item_round_bg, false);

        /**
         * 播放视频 - 点击
         */
        ((MsgThumbImageView) findCachedView(R.id.showVideo)).setOnClickListener(v -> onVideoClick(isBlacklist, context, this, v));

        /**
         * 播放视频 - 长按
         */
        ((MsgThumbImageView) findCachedView(R.id.showVideo)).setOnLongClickListener(v -> onVideoLongClick(isBlacklist, context, this, adminBean, isSelected, v));

    }

    /**
     * Mask bit 4 sets isSelected false, 8 adminBean null and 16 isBlacklist null; e.g. mask 24
     * keeps isSelected but replaces both others. The marker is ignored.
     */
    public MsgVideo(Context context, MsgBean msgBean, boolean isSelected, AdminBean adminBean, Boolean isBlacklist, int mask, DefaultConstructorMarker marker) {
        this(context, msgBean, (mask & 4) != 0 ? false : isSelected, (mask & 8) != 0 ? null : adminBean,
                (mask & 16) != 0 ? null : isBlacklist);
    }

    /**
     * A blacklisted chat ignores taps. Type 2 asks the host to preview a video; if the context is
     * not a ChatActionListener or previewMedia throws, ShowVideoActivity starts with the content
     * as the video extra.
     */
    public static final void onVideoClick(Boolean isBlacklist, Context context, MsgVideo msgVideo, View view) {
        if (Boolean.TRUE.equals(isBlacklist)) {
            return;
        }
        try {
            ((ChatActionListener) context).previewMedia(msgVideo.msgBean, 2);
        } catch (Exception e) {
            AnkoInternals.internalStartActivity(context, ShowVideoActivity.class, new Pair[]{TuplesKt.to("video", msgVideo.msgBean.getContent())});
        }
    }

    /**
     * Always consumes the long press, and a blacklisted chat gets no menu. Delete, batch delete,
     * withdraw, forward, collect, quote and multi-select are each forwarded to the context as a
     * ChatActionListener; any other item type does nothing.
     */
    public static final boolean onVideoLongClick(Boolean isBlacklist, Context context, MsgVideo msgVideo, AdminBean adminBean, boolean isSelected, View view) {
        if (Boolean.TRUE.equals(isBlacklist)) {
            return true;
        }
        new PopMenuBuilder(context).setItems(ImageUrls.getMenuItems(context, msgVideo.msgBean, adminBean == null ? false : adminBean.isAdmin())).setOnItemClickListener(
                new PopItemClickListener() {
                    @Override
                    public void onItemClick(PopItem pop) {
                        switch (pop.getType()) {
                            case Delete://删除消息
                                ((ChatActionListener) context).deleteMsg(msgVideo.getMsgBean());
                                break;
                            case DeleteAll://批量删除
                                ((ChatActionListener) context).deleteAllMsg(msgVideo.getMsgBean());
                                break;
                            case WithDraw://撤回消息
                                ((ChatActionListener) context).withdrawMsg(msgVideo.getMsgBean());
                                break;
                            case Forward://转发消息
                                ((ChatActionListener) context).forwardMsg(msgVideo.getMsgBean());
                                break;
                            case Collection://收藏消息
                                ((ChatActionListener) context).collectMsg(msgVideo.getMsgBean());
                                break;
                            case Quote://引用消息
                                ((ChatActionListener) context).quoteMsg(msgVideo.getMsgBean());
                                break;
                            case MultipleSelect://多选消息
                                // Sets the checked flag first so the message is already selected
                                // when multi-select starts.
                                msgVideo.getMsgBean().setChecked(true);
                                ((ChatActionListener) context).selectMultiple();
                                break;
                        }
                    }
                }).show(msgVideo, isSelected, msgVideo.msgBean.getOrientation());
        return true;
    }

    public final MsgBean getMsgBean() {
        return msgBean;
    }

    /**
     * Repeats the constructor's thumbnail load, swallowing any exception it throws.
     */
    public final void reloadThumb() {
        try {
            ((MsgThumbImageView) findCachedView(R.id.showVideo)).load(ImageUrls.fullUrl(msgBean.getRemark()), msgBean.getRemark(), 0, 0,
                    R.drawable.message_item_round_bg, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the cached view or looks it up and caches it; an ID that is not found returns null
     * and is retried on the next call.
     */
    public View findCachedView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        return view;
    }

    @Override
    public int getLayoutId() {
        // Layout for the video bubble; the code above expects it to hold showVideo.
        return R.layout.msg_chat_video;
    }
}
