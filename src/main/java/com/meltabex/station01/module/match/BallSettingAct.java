/*
 * Settings screen for match display options. initData loads the current values from Score_extKt
 * getters into the toggle views and the language radio group; each toggle then flips its own
 * selection when clicked. Save writes every value to SpHelper preferences and into Score_extKt,
 * returns RESULT_OK and closes; back closes without writing. The "type" extra changes only the
 * layout: 1 shows the basket toggle and hides the corner and card toggles, while other values keep
 * the layout's defaults.
 */
package com.meltabex.station01.module.match;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltabex.station01.R;
import com.meltabex.station01.core.BaseAct;
import com.meltabex.station01.widget.MultipleLayout;
import com.meltabex.station01.widget.ToggleLayoutView;

import app.attrs.ViewIds;
import com.meltabex.station01.util.SpHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BallSettingAct extends BaseAct {
   /**
    * Read from the "type" extra with default 0; only the value 1 changes which toggles are
    * visible.
    */
   public int matchType;
   public Map<Integer, View> viewCache = new LinkedHashMap<>();

   /**
    * Finds a view once by id and keeps it; a missing id returns null and is not stored.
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
      return R.layout.activity_ball_setting;
   }

   @Override
   public void initWindow() {
   }

   @Override
   public void initData() {
      this.matchType = this.getIntent().getIntExtra("type", 0);
      ((ToggleLayoutView)this.findCachedView(ViewIds.cornerToggle)).setSelected(Score_extKt.getCornerEnable());
      ((ToggleLayoutView)this.findCachedView(ViewIds.cardToggle)).setSelected(Score_extKt.getCardEnable());
      ((ToggleLayoutView)this.findCachedView(ViewIds.rankToggle)).setSelected(Score_extKt.getRankEnable());
      ((ToggleLayoutView)this.findCachedView(ViewIds.alertToggle)).setSelected(Score_extKt.getAlertAttention());
      ((ToggleLayoutView)this.findCachedView(ViewIds.basketToggle)).setSelected(Score_extKt.getBasketHomeAway());
      // Only the basket toggle's visibility is set, in this branch; otherwise its layout default
      // stays.
      if(this.matchType == 1) {
         ((ToggleLayoutView)this.findCachedView(ViewIds.basketToggle)).setVisibility(View.VISIBLE);
         ((ToggleLayoutView)this.findCachedView(ViewIds.cornerToggle)).setVisibility(View.GONE);
         ((ToggleLayoutView)this.findCachedView(ViewIds.cardToggle)).setVisibility(View.GONE);
         ((TextView)this.findCachedView(ViewIds.titleText)).setText("\u7bee\u7403\u8bbe\u7f6e");
      } else {
         ((TextView)this.findCachedView(ViewIds.titleText)).setText("\u8db3\u7403\u8bbe\u7f6e");
      }

      RadioGroup languageGroup = (RadioGroup)this.findCachedView(ViewIds.languageGroup);
      int language = Score_extKt.getMatchLanguage();
      // Maps the stored language to a button: 0 checks rbSimple, 1 checks rbTradition, and any
      // other value, such as 2 or 5, checks rbHuang.
      languageGroup.check(language != 0 ? language != 1 ? R.id.rbHuang : R.id.rbTradition : R.id.rbSimple);
   }

   @Override
   public void initListener() {
      BallSettingAct activity = this;
      ((RelativeLayout)this.findCachedView(ViewIds.backLayout)).setOnClickListener(view -> handleBackClick(activity, view));
      ((TextView)this.findCachedView(ViewIds.saveText)).setOnClickListener(view -> handleSaveClick(activity, view));
      ((ToggleLayoutView)this.findCachedView(ViewIds.cardToggle)).setOnClickListener(view -> handleCardToggle(activity, view));
      ((ToggleLayoutView)this.findCachedView(ViewIds.cornerToggle)).setOnClickListener(view -> handleCornerToggle(activity, view));
      ((ToggleLayoutView)this.findCachedView(ViewIds.rankToggle)).setOnClickListener(view -> handleRankToggle(activity, view));
      ((ToggleLayoutView)this.findCachedView(ViewIds.alertToggle)).setOnClickListener(view -> handleAlertToggle(activity, view));
      ((ToggleLayoutView)this.findCachedView(ViewIds.basketToggle)).setOnClickListener(view -> handleBasketToggle(activity, view));
   }

   public static final void handleBackClick(BallSettingAct activity, View view) {
      activity.finish();
   }

   public static final void handleSaveClick(BallSettingAct activity, View view) {
      ((TextView)activity.findCachedView(ViewIds.saveText)).setEnabled(false);
      ((MultipleLayout)activity.findCachedView(ViewIds.multipleLayout)).showLoading();
      int language;
      // Reverse of the mapping in initData; default covers rbHuang and also no checked button, so
      // a stored 5 is saved back as 2.
      switch(((RadioGroup)activity.findCachedView(ViewIds.languageGroup)).getCheckedRadioButtonId()) {
      case R.id.rbSimple:
         language = 0;
         break;
      case R.id.rbTradition:
         language = 1;
         break;
      default:
         language = 2;
      }

      // Each value goes under its own preference key: language, rank, corner, card, basket and
      // alert.
      SpHelper.putInt(activity, "match_language", language);
      SpHelper.putBoolean(activity, "match_rank_enable", ((ToggleLayoutView)activity.findCachedView(ViewIds.rankToggle)).isSelected());
      SpHelper.putBoolean(activity, "match_corner_enable", ((ToggleLayoutView)activity.findCachedView(ViewIds.cornerToggle)).isSelected());
      SpHelper.putBoolean(activity, "match_card_enable", ((ToggleLayoutView)activity.findCachedView(ViewIds.cardToggle)).isSelected());
      SpHelper.putBoolean(activity, "match_basket_home_away", ((ToggleLayoutView)activity.findCachedView(ViewIds.basketToggle)).isSelected());
      // The language is read back from preferences with default 0 instead of reusing the local
      // value.
      Score_extKt.setMatchLanguage(SpHelper.getInt(activity, "match_language", 0));
      Score_extKt.setCardEnable(((ToggleLayoutView)activity.findCachedView(ViewIds.cardToggle)).isSelected());
      Score_extKt.setCornerEnable(((ToggleLayoutView)activity.findCachedView(ViewIds.cornerToggle)).isSelected());
      Score_extKt.setRankEnable(((ToggleLayoutView)activity.findCachedView(ViewIds.rankToggle)).isSelected());
      Score_extKt.setBasketHomeAway(((ToggleLayoutView)activity.findCachedView(ViewIds.basketToggle)).isSelected());
      SpHelper.putBoolean(activity, "match_alert_attention", ((ToggleLayoutView)activity.findCachedView(ViewIds.alertToggle)).isSelected());
      // The alert setting is stored and applied after the other four, with no dependency between
      // them.
      Score_extKt.setAlertAttention(((ToggleLayoutView)activity.findCachedView(ViewIds.alertToggle)).isSelected());
      // Tells the caller settings were saved. Leaving through back saves nothing.
      activity.setResult(RESULT_OK);
      activity.finish();
   }

   /**
    * Inverts the clicked view's selection and sets it on the card toggle, which is the view this
    * listener is attached to.
    */
   public static final void handleCardToggle(BallSettingAct activity, View view) {
      ToggleLayoutView toggle = (ToggleLayoutView)activity.findCachedView(ViewIds.cardToggle);
      boolean selected;
      if(view.isSelected()) {
         selected = false;
      } else {
         selected = true;
      }

      toggle.setSelected(selected);
   }

   /**
    * Same inversion for the corner toggle.
    */
   public static final void handleCornerToggle(BallSettingAct activity, View view) {
      ToggleLayoutView toggle = (ToggleLayoutView)activity.findCachedView(ViewIds.cornerToggle);
      boolean selected;
      if(view.isSelected()) {
         selected = false;
      } else {
         selected = true;
      }

      toggle.setSelected(selected);
   }

   /**
    * Same inversion for the rank toggle.
    */
   public static final void handleRankToggle(BallSettingAct activity, View view) {
      ToggleLayoutView toggle = (ToggleLayoutView)activity.findCachedView(ViewIds.rankToggle);
      boolean selected;
      if(view.isSelected()) {
         selected = false;
      } else {
         selected = true;
      }

      toggle.setSelected(selected);
   }

   /**
    * Same inversion for the alert toggle.
    */
   public static final void handleAlertToggle(BallSettingAct activity, View view) {
      ToggleLayoutView toggle = (ToggleLayoutView)activity.findCachedView(ViewIds.alertToggle);
      boolean selected;
      if(view.isSelected()) {
         selected = false;
      } else {
         selected = true;
      }

      toggle.setSelected(selected);
   }

   /**
    * Same inversion for the basket toggle, which is only visible when matchType is 1.
    */
   public static final void handleBasketToggle(BallSettingAct activity, View view) {
      ToggleLayoutView toggle = (ToggleLayoutView)activity.findCachedView(ViewIds.basketToggle);
      boolean selected;
      if(view.isSelected()) {
         selected = false;
      } else {
         selected = true;
      }

      toggle.setSelected(selected);
   }
}
