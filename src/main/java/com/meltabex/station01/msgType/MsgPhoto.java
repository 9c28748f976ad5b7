/*
 * Renders one image chat message as a thumbnail sized from the image dimensions stored in the
 * message remark, and wires its tap and long-press gestures. The main constructor works out a
 * display width and height from the screen width and the remark's imgParams and applies them to
 * the layoutImg container. It then either loads the thumbnail or, if the view already has a load
 * path, only preloads a bitmap. A tap hands the message to the hosting context as a
 * ChatActionListener, and a long press opens a pop menu whose choices are routed back to that same
 * listener.
 */
package com.meltabex.station01.msgType;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.colorful.library.widget.BaseLayout;
import com.meltabex.station01.R;
import com.meltabex.station01.entity.AdminBean;
import com.meltabex.station01.entity.msg.MsgBean;
import com.meltabex.station01.module.chat.GroupExtKt;
import com.meltabex.station01.module.chat.ShowPicActivity;
import com.meltabex.station01.widget.MsgThumbImageView;

import app.shared.common.base.AppContextHolder;
import app.attrs.helper.ImageUrls;
import app.attrs.listener.ChatActionListener;
import app.attrs.util.AudioPathHelper;
import app.attrs.widget.pop.PopItem;
import app.attrs.widget.pop.PopItemClickListener;
import app.attrs.widget.pop.PopMenuBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import kotlin.ranges.RangesKt;

import app.display.core.metrics.DensityUtils;
import lib.common.ui.util.CommonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * 图片类型
 */
public final class MsgPhoto extends BaseLayout {
    /**
     * Remembers views already found by ID so repeated lookups skip findViewById; only non-null
     * results are stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * The message being shown; its content is the image path and its remark, when set, is JSON
     * carrying imgParams width and height.
     */
    public final MsgBean msgBean;



    /**
     * Largest display edge, 40.625% of the screen width; on a 1080 px screen 438.75 truncates to
     * 438.
     */
    private final int getImageMaxEdge() {
        return (int) (DensityUtils.Companion.getScreenWidth(getContext()) * 0.40625);
    }

    /**
     * Smallest display edge, 23.75% of the screen width; on a 1080 px screen 256.5 truncates to
     * 256.
     */
    private final int getImageMinEdge() {
        return (int) (DensityUtils.Companion.getScreenWidth(getContext()) * 0.23750);
    }

    public final MsgBean getMsgBean() {
        return msgBean;
    }

    /**
     * isSelect is passed through to the long-press menu, and isOtherDevice goes only to the
     * thumbnail load.
     */
    public MsgPhoto(final Context context, final MsgBean msgBean, boolean isSelect, final boolean isOtherDevice, final Boolean isBlacklist, final AdminBean adminBean) {

        super(context);
        this.msgBean = msgBean;
        // imgMinEdge ends up as the layout width and imgMaxEdge as the layout height, so in some
        // branches the "min" value is the larger one.
        int imgMinEdge = getImageMinEdge();//图片最小值
        int imgMaxEdge = getImageMaxEdge();//图片最大值
        // Any parse failure, such as a remark that is not JSON or lacks imgParams, is swallowed
        // and leaves the default of min edge wide by max edge tall.
        try {
            if (!TextUtils.isEmpty(msgBean.getRemark())) {
                int width = new JSONObject(msgBean.getRemark()).getJSONObject("imgParams").getInt("width");
                int height = new JSONObject(msgBean.getRemark()).getJSONObject("imgParams").getInt("height");
                // Square images show as a max-edge square, e.g. 438 by 438 on a 1080 px screen.
                if (width == height) {
                    imgMinEdge = imgMaxEdge;
                } else {
                    // The right side always equals the min edge, so this branch handles images
                    // whose shorter side is below it.
                    if (RangesKt.coerceAtMost(width, height) < RangesKt.coerceAtMost(imgMaxEdge, imgMinEdge)) {
                        if (width <= height) {
                            // Small portrait image: width stays at the min edge and height scales
                            // by the same factor, e.g. 100x300 on a 1080 px screen gives 256 wide
                            // and 768 tall, with no upper cap.
                            imgMaxEdge = (int) (height * (imgMinEdge * 1f / width));
                        } else {
                            // Small landscape image: width becomes the max edge and height keeps
                            // the aspect ratio, e.g. 300x100 gives 438 by 146.
                            imgMinEdge = imgMaxEdge;
                            imgMaxEdge = (int) ((float) imgMaxEdge * height / width);
                        }
                    } else {
                        if (width <= height) {
                            if (width < height) {
                                // Both sides reach the min edge and height stays at the max edge;
                                // width follows the aspect ratio, e.g. 600x800 gives 328, but if
                                // that would drop to the min edge or below, e.g. 300x1200, width
                                // is held at 256.
                                if ((width * 1f / height) <= (imgMinEdge * 1f / imgMaxEdge)) {
                                    imgMinEdge = getImageMinEdge();
                                } else {
                                    imgMinEdge = (int) (width / (height * 1f / imgMaxEdge));
                                }
                            }
                        } else {
                            // Large landscape image: same scaling as the small landscape case,
                            // e.g. 1200x600 gives 438 by 219.
                            imgMinEdge = imgMaxEdge;
                            imgMaxEdge = (int) (imgMaxEdge * (height * 1f / width));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Height is floored at 30 dp, which matters for very wide images; width gets no such
        // floor.
        if (imgMaxEdge < CommonUtils.INSTANCE.dp2px(context, 30f)) {
            imgMaxEdge = (int) CommonUtils.INSTANCE.dp2px(context, 30f);
        }
        // The computed pair is written into the container's existing LayoutParams object.
        ViewGroup.LayoutParams lyt = ((RelativeLayout) findCachedView(R.id.layoutImg)).getLayoutParams();
        lyt.width = imgMinEdge;
        lyt.height = imgMaxEdge;
        // With no load path yet, the thumbnail is loaded from the full URL with the raw content as
        // the second argument; otherwise only a circle-cropped bitmap is preloaded through Glide.
        if (((MsgThumbImageView) findCachedView(R.id.photoView)).getLoadPath() == null) {
            ((MsgThumbImageView) findCachedView(R.id.photoView)).load(ImageUrls.fullUrl(this.msgBean.getContent()), this.msgBean.getContent(), 0, 0,
                    R.drawable.message_item_round_bg, isOtherDevice);
        } else {
            // The .gif check is case-sensitive, so content ending in .GIF is still preloaded.
            if (!StringsKt.contains(this.msgBean.getContent(), ".gif", false)) {
                //非 gif 图片时预加载
                Glide.with(context).asBitmap().load(ImageUrls.fullUrl(this.msgBean.getContent())).apply(new RequestOptions().circleCrop()).preload();
            }
        }

        /**
         * 图片 - 点击
         */
        ((MsgThumbImageView) findCachedView(R.id.photoView)).setOnClickListener(v -> onImageClick(context, this, v));

        /**
         * 图片 - 长按
         */
        ((MsgThumbImageView) findCachedView(R.id.photoView)).setOnLongClickListener(v -> onImageLongClick(isBlacklist, context, this, adminBean, isSelect, v));

    }

    /**
     * Fills defaults by mask bit: 4 sets isSelect false, 8 isOtherDevice false, 16 isBlacklist
     * null, 32 adminBean null; e.g. mask 48 replaces only isBlacklist and adminBean. The marker is
     * ignored.
     */
    public MsgPhoto(Context context, MsgBean msgBean, boolean isSelect, boolean isOtherDevice, Boolean isBlacklist, AdminBean adminBean, int mask, DefaultConstructorMarker marker) {
        this(context, msgBean, (mask & 4) != 0 ? false : isSelect, (mask & 8) != 0 ? false : isOtherDevice,
                (mask & 16) != 0 ? null : isBlacklist, (mask & 32) != 0 ? null : adminBean);
    }

    /**
     * Type 1 asks the host to preview an image. If the context is not a ChatActionListener, or
     * previewMedia throws, it opens ShowPicActivity with the content as the path extra and an
     * alpha enter animation.
     */
    public static final void onImageClick(Context context, MsgPhoto msgPhoto, View view) {
        try {
            ((ChatActionListener) context).previewMedia(msgPhoto.msgBean, 1);
        } catch (Exception e) {
            context.startActivity(new Intent(context, ShowPicActivity.class).putExtra("path", msgPhoto.msgBean.getContent()));
            ((Activity) context).overridePendingTransition(R.anim.act_enter_alpha, 0);
        }
    }

    /**
     * Always consumes the long press, and a blacklisted chat gets no menu. Otherwise items come
     * from ImageUrls.getMenuItems, with a null adminBean treated as non-admin, and the menu is
     * anchored to this view with the selection flag and message orientation.
     */
    public static final boolean onImageLongClick(Boolean isBlacklist, Context context, MsgPhoto msgPhoto, AdminBean adminBean, boolean isSelect, View view) {
        if (Boolean.TRUE.equals(isBlacklist)) {
            return true;
        }
        new PopMenuBuilder(context).setItems(ImageUrls.getMenuItems(context, msgPhoto.msgBean, adminBean == null ? false : adminBean.isAdmin())).setOnItemClickListener(
                new PopItemClickListener() {
                    @Override
                    public void onItemClick(PopItem pop) {
                        switch (pop.getType()) {
                            case Delete://删除消息
                                ((ChatActionListener) context).deleteMsg(msgPhoto.getMsgBean());
                                break;
                            case DeleteAll://批量删除
                                ((ChatActionListener) context).deleteAllMsg(msgPhoto.getMsgBean());
                                break;
                            case WithDraw://撤回消息
                                ((ChatActionListener) context).withdrawMsg(msgPhoto.getMsgBean());
                                break;
                            case Forward://转发消息
                                ((ChatActionListener) context).forwardMsg(msgPhoto.getMsgBean());
                                break;
                            case Collection://收藏消息
                                ((ChatActionListener) context).collectMsg(msgPhoto.getMsgBean());
                                break;
                            case Quote://引用消息
                                ((ChatActionListener) context).quoteMsg(msgPhoto.getMsgBean());
                                break;
                            case MultipleSelect://多选消息
                                // Marks this message checked before the host enters multi-select
                                // mode.
                                msgPhoto.getMsgBean().setChecked(true);
                                ((ChatActionListener) context).selectMultiple();
                                break;
                            case AddEmoji:
                                // Emoji dimensions come from the remark's imgParams; each one
                                // falls back on its own to the rendered size of layoutImg when
                                // parsing fails.
                                int width=0;
                                int height=0;
                                try {
                                    width = new JSONObject(msgPhoto.getMsgBean().getRemark()).getJSONObject("imgParams").getInt("width");
                                }
                                catch (Exception e){
                                    width=((RelativeLayout)msgPhoto.findCachedView(R.id.layoutImg)).getWidth();
                                }
                                try {
                                    height = new JSONObject(msgPhoto.getMsgBean().getRemark()).getJSONObject("imgParams").getInt("height");
                                }
                                catch (Exception e){
                                    height=((RelativeLayout)msgPhoto.findCachedView(R.id.layoutImg)).getHeight();
                                }

                                // With both content and local path present, the remote content is
                                // added; otherwise the local variant gets the local path when
                                // content is empty, or else the content. Both calls use the
                                // application-wide context from AppContextHolder.
                                if (!AudioPathHelper.INSTANCE.isEmpty(msgPhoto.getMsgBean().getContent())&&
                                        !AudioPathHelper.INSTANCE.isEmpty(msgPhoto.getMsgBean().getLocalAudioPath())) {
                                    if (!AudioPathHelper.INSTANCE.isEmpty(msgPhoto.getMsgBean().getContent())){
                                        GroupExtKt.addImageEmoji(AppContextHolder.getContext(), msgPhoto.getMsgBean().getContent(),width,height);
                                    }
                                }
                                else {
                                    GroupExtKt.addLocalImageEmoji(AppContextHolder.getContext(),
                                            AudioPathHelper.INSTANCE.isEmpty(msgPhoto.getMsgBean().getContent())?msgPhoto.getMsgBean().getLocalAudioPath()
                                                    :msgPhoto.getMsgBean().getContent(),width,height);
                                }

                                break;
                        }
                    }
                }).show(msgPhoto, isSelect, msgPhoto.msgBean.getOrientation());
        return true;
    }

    /**
     * Returns the cached view or looks it up and caches it; an ID that is not found returns null
     * and is looked up again on the next call.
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
        // Layout for the image bubble; the code above expects it to hold layoutImg and photoView.
        return R.layout.msg_chat_img;
    }
}
