/*
 * Shows a result message after a login flow step: a "type" extra of 1, or none, gives the
 * registration success text and any other value the password reset text. The back area and the
 * confirm button both just close the screen.
 */
package com.meltabex.station01.module.login;

import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltabex.station01.R;
import com.meltabex.station01.core.BaseNormalActivity;

import app.attrs.ViewIds;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LoginStatusCallActivity extends BaseNormalActivity {
   /**
    * Same lookup cache as in the other screens: found views are kept by id, a missing id returns
    * null and is not stored.
    */
   public Map<Integer, View> viewCache = new LinkedHashMap<>();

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
      return R.layout.activity_login_status_info;
   }

   @Override
   public void initWindow() {
      // Makes the navigation bar translucent for this window.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
   }

   @Override
   public void initData() {
      ((TextView)this.findCachedView(ViewIds.statusText)).setText(this.getIntent().getIntExtra("type", 1) == 1?"恭喜你,注册成功":"重置密码成功");
   }

   @Override
   public void initListener() {
      LoginStatusCallActivity activity = this;
      ((RelativeLayout)this.findCachedView(ViewIds.backLayout)).setOnClickListener(view -> handleBackClick(activity, view));
      ((TextView)this.findCachedView(ViewIds.confirmText)).setOnClickListener(view -> handleConfirmClick(activity, view));
   }

   public static final void handleBackClick(LoginStatusCallActivity activity, View view) {
      activity.finish();
   }

   /**
    * Does the same as back and sets no result.
    */
   public static final void handleConfirmClick(LoginStatusCallActivity activity, View view) {
      activity.finish();
   }
}
