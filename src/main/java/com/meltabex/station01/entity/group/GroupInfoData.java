/*
 * Group info response holding the owner flag, the manager uid, the supervise uids and the group's
 * GroupDetailsBean. is_owner is private here and is reached only through isIs_owner and
 * setIs_owner. The public fields all start non-null.
 */
package com.meltabex.station01.entity.group;

import com.meltabex.station01.db.GroupDetailsBean;
import com.meltabex.station01.entity.BaseResData;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoData extends BaseResData {
    public Data data;

    public static class Data {
        private boolean is_owner;
        public String manager_uid = "";
        public List<String> supervise_uid = new ArrayList<>();
        public GroupDetailsBean group = new GroupDetailsBean();

        public boolean isIs_owner() {
            return is_owner;
        }

        public void setIs_owner(boolean is_owner) {
            this.is_owner = is_owner;
        }
    }
}
