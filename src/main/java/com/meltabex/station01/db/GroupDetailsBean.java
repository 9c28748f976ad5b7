/*
 * Group record that DbDao stores as JSON keyed by gid and that GroupInfoData and GroupListData
 * embed. gid, groupname and managerId start as empty strings rather than null.
 */
package com.meltabex.station01.db;

public class GroupDetailsBean {
    public String gid = "";
    public String groupname = "";
    public String avatar;
    public int total;
    public String owner_uid;
    public int is_show;
    public String remark;
    public int forbid_talk;
    public int agree_join;
    public String add_friend;
    public int apply_count;
    public boolean is_owner;
    public String managerId = "";
    public String nearbyNoticeMid;
    public boolean isSelected;

    public void setIs_owner(boolean is_owner) {
        this.is_owner = is_owner;
    }
}
