/*
 * Decides whether a visited view matches a configured event, either by resource id name plus class
 * name or by checking the view's place in a recorded tree path. matches picks the mode from the
 * event, then lets each type-4 event match only once for the matcher's lifetime. In id mode, a
 * match may also put a position tag on the view. List and recycler positions are the first visible
 * item plus a per-container, per-event counter, and other positions come from the visit order of
 * views sharing an id. The counters are reset whenever matches is given a ListView or RecyclerView
 * itself.
 */
package com.velvafen.smart.user.visitor;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import com.velvafen.smart.common.ResourceIds;
import com.velvafen.smart.common.Utils;
import com.velvafen.smart.user.R;
import com.velvafen.smart.user.config.Event;
import com.velvafen.smart.user.event.ViewEvent;
import com.velvafen.smart.user.event.ViewTreeChild;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件匹配工具
 */

public class ViewMatcher {

    private ResourceIds resourceIds;
    private List<View> visitViews;
    private Map<String,Integer> idCountMap;
    /**
     * Holds the event ids already reported as type 4; entries are never removed, so a repeat match
     * of such an event returns null.
     */
    private SparseBooleanArray viewShowArray;

    public ViewMatcher(ResourceIds resourceIds) {
        this.resourceIds = resourceIds;
        viewShowArray = new SparseBooleanArray();
    }

    public ViewEvent matches(View view, Event event, ListView listView, RecyclerView recyclerView) {
        ViewEvent returnEvent;
        if (view instanceof ListView || view instanceof RecyclerView) {
            // Visiting the list container itself resets the counters, so the first matched row
            // found after it gets offset 0 again.
            clearIdCountMap();
        }
        boolean isIdMatch = event.isIdMatcher();
        if (isIdMatch) {
            // id 匹配模式
            returnEvent = idMatches(view, event, listView, recyclerView);
        } else {
            // 路径匹配模式
            returnEvent = pathMatches(view, event);
        }
        // 类型 4：展示事件，每个事件只记录一次
        if (returnEvent != null && event.getTypeId() == 4L) {
            int id = (int) event.getId();
            // get returns false for an id not yet recorded, so the first match is kept and marks
            // the id.
            boolean showRecord = viewShowArray.get(id);
            if (!showRecord) {
                viewShowArray.append(id, true);
            } else {
                // 如果之前已经记录上报过了，那么此交互事件就不需要再收集了
                returnEvent = null;
            }
        }
        return returnEvent;
    }

    private ViewEvent pathMatches(View currentView, Event event) {
        List<ViewTreeChild> pageEventViewTreeChildren = event.getViewTreeChildren();
        // The view must carry an Integer tree-index tag, which selects the recorded path step to
        // check.
        int currentViewTreeIndex = (Integer) currentView.getTag(R.id.tag_tree_index);
        ViewParent parent = currentView.getParent();
        if(parent!=null){
            if (parent instanceof ViewGroup) {
                if (currentViewTreeIndex < pageEventViewTreeChildren.size()) {
                    ViewTreeChild viewTreeChild = pageEventViewTreeChildren.get(currentViewTreeIndex);
                    int count = ((ViewGroup) parent).getChildCount();
                    int index = ((ViewGroup) parent).indexOfChild(currentView);
                    // Simple class name, sibling count and index among siblings must all equal the
                    // recorded step.
                    if (TextUtils.equals(viewTreeChild.getClassName(), Utils.simpleName(currentView))
                            && count == viewTreeChild.getBrothersCount()
                            && index == viewTreeChild.getIndex()) {
                        viewTreeChild.setPassVerify(true);
                    }
                }
            } else {
                // When the parent is not a ViewGroup, the first recorded step is marked as passed.
                ViewTreeChild viewTreeChild = pageEventViewTreeChildren.get(0);
                viewTreeChild.setPassVerify(true);
            }
        }
        // Pass flags stay on the event's step objects across calls, so a path match completes only
        // once every step has been verified.
        return event.checkAllTreeViewVerified() ? new ViewEvent(event, currentView) : null;
    }

    private ViewEvent idMatches(View currentView, Event event, ListView listView, RecyclerView recyclerView) {
        String eventViewId = event.getViewIdName();
        String eventViewClass = event.getViewClassName();
        // Without both an id name and a class name, id mode can never match.
        if (eventViewClass == null || eventViewId == null) {
            return null;
        }
        boolean equals = eventViewId.equals(resourceIds.nameForId(currentView.getId()))
                && eventViewClass.equals(Utils.canonicalName(currentView));
        if (equals) {
            ViewEvent viewEvent = new ViewEvent(event, currentView);
            // 对子 view 的收集设置 position
            if (event.hasPos(R.id.tag_list_pos_index) && listView != null) {
                int realPos = listView.getFirstVisiblePosition();

                String countTag = countKey(listView.getId(), event.getId());
                // Example: first visible position 5 and the third match of this event in this list
                // since the last reset gives count 2, so pos is 7.
                int pos = calculatePosition(realPos, countTag);
                Logger.v("ListView pos=" + pos);

                currentView.setTag(R.id.tag_list_pos_index, pos);
            } else if (event.hasPos(R.id.tag_recycler_pos_index) && recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Only a LinearLayoutManager gives the first visible item here; with any other
                // manager no tag is set.
                if (layoutManager instanceof LinearLayoutManager) {
                    int realPos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

                    String countTag = countKey(recyclerView.getId(), event.getId());
                    int pos = calculatePosition(realPos, countTag);
                    Logger.v("RecyclerView pos=" + pos);

                    currentView.setTag(R.id.tag_recycler_pos_index, pos);
                }
            } else if (event.hasPos(R.id.tag_pos_index)) {
                int pos = getLinearPos(currentView);
                Logger.v("LinearLayout.. pos=" + pos);
                currentView.setTag(R.id.tag_pos_index, pos);
            }
            return viewEvent;
        } else {
            return null;
        }

    }

    /**
     * 按遍历顺序计算 id 相同的 view 的序号，
     * 再次遇到已记录的 view 时重新开始计数
     * @param view 要获取 pos 的 View
     * @return pos
     */
    private int getLinearPos(View view) {
        if (visitViews == null) {
            visitViews = new ArrayList<>(2);
        }
        // Meeting a view that is already recorded means a new traversal has begun, so the history
        // is dropped.
        if (visitViews.contains(view)) {
            visitViews.clear();
        }
        // Example: after visiting A (id x), B (id y) and C (id x), a new view D with id x gets
        // index 2.
        int index = 0;
        for (View v : visitViews) {
            if (v.getId() == view.getId()) {
                index++;
            }
        }
        visitViews.add(view);
        return index;
    }

    private String countKey(int viewId, long eventId) {
        // Example: view id 12 and event id 34 give the key "12.34".
        return viewId + "." + eventId;
    }

    private int calculatePosition(int startRealPosition, String countTag) {
        if (idCountMap == null) {
            idCountMap = new HashMap<>(2);
        }
        int count = 0;
        // The first use of a key stores 0, and each later use adds one.
        if (idCountMap.containsKey(countTag)) {
            count = idCountMap.get(countTag) + 1;
        }
        idCountMap.put(countTag, count);
        // 第一个可见位置加上已匹配次数
        return startRealPosition + count;
    }

    private void clearIdCountMap() {
        if (idCountMap != null) {
            idCountMap.clear();
        }
    }

}
