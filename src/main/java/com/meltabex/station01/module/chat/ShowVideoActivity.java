/*
 * Plays one video, local path or remote URL, taken from the "video" intent extra, in the layout's
 * NormalGSYVideoPlayer. initData switches to the Exo player manager, builds a thumbnail,
 * configures the player through GSYVideoOptionBuilder and wires the lock and fullscreen buttons.
 * OrientationUtils starts disabled, and the onPrepared callback both enables it and sets the
 * prepared flag. The prepared and paused flags then decide whether onDestroy releases the player
 * and whether configuration changes reach it. Lifecycle callbacks go through currentPlayer, so
 * they reach the fullscreen window player while one is open.
 */
package com.meltabex.station01.module.chat;

import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;

import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.NormalGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.meltabex.station01.R;
import com.meltabex.station01.core.BaseNormalActivity;

import app.attrs.ViewIds;
import app.attrs.util.AudioPathHelper;

import app.display.core.metrics.DensityUtils;
import com.bumptech.glide.Glide;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

public final class ShowVideoActivity extends BaseNormalActivity {
   /**
    * Set only in onPrepared; until then onDestroy skips the release call and
    * onConfigurationChanged ignores rotation.
    */
   public boolean prepared;
   /**
    * True from onPause until the next onResume, which blocks configuration forwarding while the
    * screen is in the background.
    */
   public boolean paused;
   public OrientationUtils orientationUtils;
   public Map<Integer, View> viewCache = new LinkedHashMap<>();

   /**
    * Looks a view up once with findViewById and keeps it by id; a missing id returns null and is
    * not stored, so a later call searches again.
    */
   public View findCachedView(int id) {
      Map<Integer, View> cache = this.viewCache;
      View view = cache.get(id);
      if(view == null) {
         view = this.findViewById(id);
         if(view == null) {
            return null;
         }

         cache.put(id, view);
      }

      return view;
   }

   @Override
   public int getLayoutId() {
      return R.layout.activity_show_video;
   }

   @Override
   public void initWindow() {
   }

   @Override
   public void initData() {
      // Switch to the Exo player; failures keep the current player manager
      try {
         // Switches only when the current manager is not already Exo, so an earlier switch to Ijk
         // from onPlayError is replaced when the screen opens again.
         if(!(PlayerFactory.getPlayManager() instanceof Exo2PlayerManager)) {
            PlayerFactory.setPlayManager(Exo2PlayerManager.class);
         }
      } catch (Exception ignored) {
      }

      ShowVideoActivity activity = this;
      String videoUrl = this.getIntent().getStringExtra("video");
      ImageView thumbView = new ImageView(this);
      thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      if(!AudioPathHelper.INSTANCE.isRemoteUrl(videoUrl)) {
         // Local video: use the first frame as thumbnail
         MediaMetadataRetriever retriever = new MediaMetadataRetriever();
         try {
            // An unreadable path throws here or in getFrameAtTime; the empty catch then leaves the
            // thumbnail with no image.
            retriever.setDataSource(videoUrl);
            thumbView.setImageBitmap(retriever.getFrameAtTime());
         } catch (Exception ignored) {
         } finally {
            try {
               // Runs in finally so the retriever is released whether or not a frame was read.
               retriever.release();
            } catch (Exception ignored) {
            }
         }
      } else {
         // The thumbnail is loaded by Glide from the video URL with a fixed query suffix appended,
         // so it is a separate request from the video itself.
         Glide.with(this).load(videoUrl + "?vframe/jpg/offset/0").into(thumbView);
      }

      NormalGSYVideoPlayer player = (NormalGSYVideoPlayer)this.findCachedView(ViewIds.videoPlayer);
      // The back button is made visible again before the player is built.
      player.getTitleTextView().setVisibility(View.GONE);
      player.getBackButton().setVisibility(View.GONE);
      // Orientation tracking stays disabled until onPrepared enables it, so rotating the device
      // does nothing before playback is ready.
      this.orientationUtils = new OrientationUtils(this, (NormalGSYVideoPlayer)this.findCachedView(ViewIds.videoPlayer));
      OrientationUtils utils = this.orientationUtils;
      if(utils != null) {
         utils.setEnable(false);
      }

      // Sent with the video request through setMapHeadData.
      Map<String, String> headers = new HashMap<>();
      headers.put("referer", "https://video.example");
      headers.put("allowCrossProtocolRedirects", "true");
      ((NormalGSYVideoPlayer)this.findCachedView(ViewIds.videoPlayer)).getBackButton().setVisibility(View.VISIBLE);
      // Turns off automatic rotation and auto fullscreen by size, allows locking in fullscreen and
      // caches the stream while playing; build applies all of it to the layout's player.
      new GSYVideoOptionBuilder().setThumbImageView(thumbView).setIsTouchWiget(true).setRotateViewAuto(false).setLockLand(false).setAutoFullWithSize(false).setShowFullAnimation(false).setNeedLockFull(true).setHideKey(true).setUrl(videoUrl).setMapHeadData(headers).setCacheWithPlay(true).setVideoAllCallBack(new GSYSampleCallBack() {
         @Override
         public void onPrepared(String url, Object... objects) {
            // Passes a copy of the varargs array to the base callback.
            super.onPrepared(url, Arrays.copyOf(objects, objects.length));
            OrientationUtils utils = ShowVideoActivity.this.orientationUtils;
            if(utils != null) {
               utils.setEnable(true);
            }

            ShowVideoActivity.this.prepared = true;
         }

         @Override
         public void onPlayError(String url, Object... objects) {
            // Fall back to the other player manager and ask the user to retry
            if(DensityUtils.Companion.isNetworkAvailable(ShowVideoActivity.this) && !(PlayerFactory.getPlayManager() instanceof IjkPlayerManager)) {
               PlayerFactory.setPlayManager(IjkPlayerManager.class);
               ShowVideoActivity.this.showToast("请重试");
            }

         }

         @Override
         public void onQuitFullscreen(String url, Object... objects) {
            super.onQuitFullscreen(url, Arrays.copyOf(objects, objects.length));
            if(ShowVideoActivity.this.orientationUtils != null) {
               OrientationUtils utils = ShowVideoActivity.this.orientationUtils;
               if(utils != null) {
                  // Restores the portrait orientation once fullscreen is left.
                  utils.backToProtVideo();
               }
            }

         }
      }).setLockClickListener((view, isLocked) -> handleLockClick(activity, view, isLocked)).build((NormalGSYVideoPlayer)this.findCachedView(ViewIds.videoPlayer));
      ((NormalGSYVideoPlayer)this.findCachedView(ViewIds.videoPlayer)).getFullscreenButton().setOnClickListener(view -> handleFullscreenClick(activity, view));
   }

   /**
    * Locking the player disables orientation tracking and unlocking enables it again; with no
    * OrientationUtils nothing changes.
    */
   public static final void handleLockClick(ShowVideoActivity activity, View view, boolean isLocked) {
      OrientationUtils utils = activity.orientationUtils;
      if(utils != null) {
         OrientationUtils current = activity.orientationUtils;
         if(current != null) {
            current.setEnable(!isLocked);
         }
      }

   }

   /**
    * Lets OrientationUtils rotate first, then opens the fullscreen window player with both flags
    * true.
    */
   public static final void handleFullscreenClick(ShowVideoActivity activity, View view) {
      OrientationUtils utils = activity.orientationUtils;
      if(utils != null) {
         utils.resolveByClick();
      }

      ((NormalGSYVideoPlayer)activity.findCachedView(ViewIds.videoPlayer)).startWindowFullscreen(activity, true, true);
   }

   @Override
   public void initListener() {
      ShowVideoActivity activity = this;
      ((NormalGSYVideoPlayer)this.findCachedView(ViewIds.videoPlayer)).getBackButton().setOnClickListener(view -> handleBackClick(activity, view));
   }

   public static final void handleBackClick(ShowVideoActivity activity, View view) {
      activity.finish();
   }

   /**
    * Returns the fullscreen window player while one exists, otherwise the player from the layout.
    */
   public final GSYVideoPlayer currentPlayer() {
      GSYVideoPlayer player;
      if(((NormalGSYVideoPlayer)this.findCachedView(ViewIds.videoPlayer)).getFullWindowPlayer() != null) {
         player = ((NormalGSYVideoPlayer)this.findCachedView(ViewIds.videoPlayer)).getFullWindowPlayer();
      } else {
         player = (NormalGSYVideoPlayer)this.findCachedView(ViewIds.videoPlayer);
      }

      return player;
   }

   @Override
   public void onBackPressed() {
      // Orientation is restored first; backFromWindowFull returns true when it closed a fullscreen
      // window, and then the press is consumed and the screen stays open.
      OrientationUtils utils = this.orientationUtils;
      if(utils != null) {
         utils.backToProtVideo();
      }

      if(GSYVideoManager.backFromWindowFull(this)) {
         return;
      }

      super.onBackPressed();
   }

   @Override
   public void onPause() {
      // Pauses whichever player is visible, then marks the screen paused.
      this.currentPlayer().onVideoPause();
      super.onPause();
      this.paused = true;
   }

   @Override
   public void onResume() {
      this.currentPlayer().onVideoResume();
      super.onResume();
      this.paused = false;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // A video that never reached onPrepared is not released here.
      if(this.prepared) {
         this.currentPlayer().release();
      }

      OrientationUtils utils = this.orientationUtils;
      if(utils != null) {
         // Stops the orientation listener so it no longer holds this activity.
         utils.releaseListener();
      }

   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Forwards only while the video is prepared and the screen is in the foreground.
      if(this.prepared && !this.paused) {
         ((NormalGSYVideoPlayer)this.findCachedView(ViewIds.videoPlayer)).onConfigurationChanged(this, newConfig, this.orientationUtils, true, true);
      }

   }
}
