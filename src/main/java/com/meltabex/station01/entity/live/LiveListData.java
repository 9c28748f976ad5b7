/*
 * Live schedule response: date_list holds LiveTimeData entries, and match_list groups LiveBean
 * entries under a date string. LiveBean adds home and away scores and on_time to LiveDetailsBean.
 */
package com.meltabex.station01.entity.live;

import com.meltabex.station01.entity.BaseResData;
import com.meltabex.station01.entity.LiveDetailsBean;

import java.util.ArrayList;
import java.util.List;

public class LiveListData extends BaseResData {
    public Data data = new Data();

    public static class Data {
        public ArrayList<LiveTimeData> date_list = new ArrayList<>();
        public List<LiveMatchEntity> match_list = new ArrayList<>();
    }

    public static class LiveMatchEntity {
        public String date;
        public List<LiveBean> list = new ArrayList<>();

        public LiveMatchEntity() {
        }

        /**
         * A null list is replaced with an empty one, so this constructor never leaves list null.
         */
        public LiveMatchEntity(String date, List<LiveBean> list) {
            this.date = date;
            this.list = list == null ? new ArrayList<>() : list;
        }
    }

    /**
     * Inherits all fields of LiveDetailsBean and adds home_score, away_score and on_time.
     */
    public static class LiveBean extends LiveDetailsBean {
        public int home_score;
        public int away_score;
        public String on_time;
    }
}
