/*
 * Tests ViewMatcher.matches on real views under Robolectric: id events match by id name and class
 * and tag the view's index, list and recycler items get adapter positions, path events match once
 * every level has passed, and show events match only once. Events are built through
 * Event.fromJson, so identifier parsing is exercised too. The third and fourth arguments carry the
 * enclosing ListView or RecyclerView.
 */
package com.velvafen.smart.user.visitor;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvafen.smart.common.ResourceIdsImpl;
import com.velvafen.smart.user.R;
import com.velvafen.smart.user.config.Event;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ViewMatcherTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One matcher serves each test; the results show matching keeps state across calls.
     */
    private final ViewMatcher matcher = new ViewMatcher(new ResourceIdsImpl(context));

    private static Event event(long typeId, String viewIdentifier, String pos) throws Exception {
        return Event.fromJson(new JSONObject().put("id", 5).put("typeId", typeId)
                .put("viewIdentifier", viewIdentifier).put("pos", pos));
    }

    private <T extends View> T add(ViewGroup parent, T view, int id) {
        view.setId(id);
        parent.addView(view);
        return view;
    }

    private static void layOut(View view) {
        // An exact 400 by 400 measure and layout makes the list and recycler create their visible
        // children before positions are read.
        int size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 400, 400);
    }

    @Test
    public void idMatchTagsTheIndexAmongViewsOfTheSameId() throws Exception {
        LinearLayout layout = new LinearLayout(context);
        TextView first = add(layout, new TextView(context), android.R.id.text1);
        TextView other = add(layout, new TextView(context), android.R.id.text2);
        TextView second = add(layout, new TextView(context), android.R.id.text1);
        Button button = add(layout, new Button(context), android.R.id.text1);
        TextView noId = add(layout, new TextView(context), View.NO_ID);
        // The pos "index" asks for the tag_pos_index tag.
        Event event = event(1, "11@text1,android.widget.TextView", "index");

        assertSame(first, matcher.matches(first, event, null, null).getView());
        // first is the first TextView with id text1 in its parent, so index 0, and second is the
        // next, so 1; the text2 view, the Button sharing text1 and the view with no id do not
        // match.
        assertEquals(0, first.getTag(R.id.tag_pos_index));
        matcher.matches(second, event, null, null);
        assertEquals(1, second.getTag(R.id.tag_pos_index));
        // Matching first again still gives 0, so repeated calls do not raise the index.
        matcher.matches(first, event, null, null);
        assertEquals(0, first.getTag(R.id.tag_pos_index));
        assertNull(matcher.matches(other, event, null, null));
        assertNull(matcher.matches(button, event, null, null));
        assertNull(matcher.matches(noId, event, null, null));
    }

    @Test
    public void listItemsGetTheFirstVisiblePositionPlusEarlierMatches() throws Exception {
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                java.util.Collections.nCopies(50, "item")));
        // setSelection(5) makes position 5 the first visible list item; scrollToPosition(3) does
        // the same for the recycler.
        listView.setSelection(5);
        layOut(listView);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new TextView(context);
                item.setId(android.R.id.text1);
                item.setLayoutParams(new RecyclerView.LayoutParams(400, 40));
                return new RecyclerView.ViewHolder(item) { };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 50;
            }
        });
        recyclerView.scrollToPosition(3);
        layOut(recyclerView);
        Event listEvent = event(1, "11@text1,android.widget.TextView", "list");
        Event recyclerEvent = event(1, "11@text1,android.widget.TextView", "recycler");

        // The parent is matched first, then each child with the list as third argument; both
        // passes give 5 and 6, so repeating does not shift the tags.
        for (int pass = 0; pass < 2; pass++) {
            matcher.matches(listView, listEvent, null, null);
            for (int i = 0; i < 2; i++) {
                matcher.matches(listView.getChildAt(i), listEvent, listView, null);
                assertEquals(5 + i, listView.getChildAt(i).getTag(R.id.tag_list_pos_index));
            }
        }
        matcher.matches(recyclerView, recyclerEvent, null, null);
        for (int i = 0; i < 2; i++) {
            matcher.matches(recyclerView.getChildAt(i), recyclerEvent, null, recyclerView);
            assertEquals(3 + i, recyclerView.getChildAt(i).getTag(R.id.tag_recycler_pos_index));
        }
    }

    @Test
    public void pathMatchesOnceEveryLevelAgrees() throws Exception {
        // root sits in a FrameLayout so it has a parent; the tree-index tags give each view's
        // level, root 0 and its children 1.
        LinearLayout root = add(new FrameLayout(context), new LinearLayout(context), View.NO_ID);
        TextView text = add(root, new TextView(context), View.NO_ID);
        Button button = add(root, new Button(context), View.NO_ID);
        root.setTag(R.id.tag_tree_index, 0);
        text.setTag(R.id.tag_tree_index, 1);
        button.setTag(R.id.tag_tree_index, 1);
        // Level 0 is a LinearLayout at index 0 of 1; level 1 is a Button at index 1 of 2.
        Event event = event(1, "12@LinearLayout,0,1;Button,1,2", "");

        // text fails before root has passed; root passes its level but the path is not complete;
        // text still fails the Button level; only button completes the path and is returned.
        assertNull(matcher.matches(text, event, null, null));
        assertNull(matcher.matches(root, event, null, null));
        assertNull(matcher.matches(text, event, null, null));
        assertSame(button, matcher.matches(button, event, null, null).getView());
    }

    @Test
    public void showEventMatchesTheFirstTimeOnly() throws Exception {
        TextView view = add(new LinearLayout(context), new TextView(context), android.R.id.text1);
        Event event = event(4, "11@text1,android.widget.TextView", "");

        // A type 4 show event returns the view on the first call and null after.
        assertSame(view, matcher.matches(view, event, null, null).getView());
        assertNull(matcher.matches(view, event, null, null));
    }
}
