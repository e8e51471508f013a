package com.renvatro.android.smartpanicsNG.domain.video;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of cameras shown together, viewType tiles to a screen: 1 one, 2 four, 3 six.
 */
public class VideoGroup {

    private String groupName;
    private int viewType = 1;
    private List<VideoItem> group = new ArrayList<>();

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public List<VideoItem> getGroup() {
        return group;
    }

    public void setGroup(List<VideoItem> group) {
        this.group = group;
    }
}
