/*
 * Parses one configured event from JSON and keeps what view matching needs: the window flag,
 * whether the view is found by id name and class or by a path of ViewTreeChild levels, and which
 * position tag the event asks for. The levels start unverified; matching sets their flags, and
 * checkAllTreeViewVerified reports when all have passed. Ids, type and pos are always read, but
 * the identifier fields are filled only when the identifier has the expected shape.
 */
package com.velvafen.smart.user.config;

import com.velvafen.smart.common.EventConfig;
import com.velvafen.smart.user.R;
import com.velvafen.smart.user.event.ViewTreeChild;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One configured event of a page. Its view identifier is the window flag and the id flag, then
 * TYPE_CONTENT_SEP and the content: "11@btn_buy,android.widget.Button" for a view with an id,
 * "12@FrameLayout,0,1;Button,1,2" for a path in the view tree.
 */
public class Event {

    private long id;

    /**
     * 1 click, 2 page view, 4 show.
     */
    private long typeId;

    private boolean inMainWindow = true;

    private boolean idMatcher;

    private String viewIdName;

    private String viewClassName;

    private List<ViewTreeChild> viewTreeChildren = new ArrayList<>();

    /**
     * The position that the event asks for: "list", "recycler", "index", or none.
     */
    private String pos;

    public static Event fromJson(JSONObject json) {
        Event event = new Event();
        event.id = json.optLong("id");
        event.typeId = json.optLong("typeId");
        event.pos = json.optString("pos");
        String identifier = json.optString("viewIdentifier");
        // The separator must sit at index 2, after exactly two flag characters; otherwise, as for
        // a page-view event with no viewIdentifier, the event keeps the default window flag, no id
        // match and an empty path.
        if (identifier.indexOf(EventConfig.TYPE_CONTENT_SEP) != 2) {
            return event;
        }
        // The first character is compared with IN_MAIN_WINDOW and the second with HAVE_ID; the
        // content starts at index 3, just after the separator.
        event.inMainWindow = EventConfig.IN_MAIN_WINDOW.equals(identifier.substring(0, 1));
        event.idMatcher = EventConfig.HAVE_ID.equals(identifier.substring(1, 2));
        String content = identifier.substring(3);
        if (event.idMatcher) {
            // Id content is the id name, then optionally the class name: the first example of the
            // class comment gives btn_buy and android.widget.Button, and a name alone leaves
            // viewClassName null.
            String[] names = content.split(EventConfig.HAVE_ID_EVENT_SEP);
            event.viewIdName = names[0];
            event.viewClassName = names.length > 1 ? names[1] : null;
        } else {
            // Each level is class name, index and brother count, so "FrameLayout,0,1;Button,1,2"
            // gives two levels; a level with fewer than three parts or non-numeric counts throws.
            for (String child : content.split(EventConfig.NO_ID_EVENT_SEP)) {
                String[] parts = child.split(EventConfig.VIEW_TREE_SEP);
                event.viewTreeChildren.add(new ViewTreeChild(parts[0], Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2])));
            }
        }
        return event;
    }

    public long getId() {
        return id;
    }

    public long getTypeId() {
        return typeId;
    }

    public boolean isInMainWindow() {
        return inMainWindow;
    }

    public boolean isIdMatcher() {
        return idMatcher;
    }

    public String getViewIdName() {
        return viewIdName;
    }

    public String getViewClassName() {
        return viewClassName;
    }

    public List<ViewTreeChild> getViewTreeChildren() {
        return viewTreeChildren;
    }

    public boolean checkAllTreeViewVerified() {
        // An id event has no levels, so it never counts as verified here.
        if (viewTreeChildren.isEmpty()) {
            return false;
        }
        for (ViewTreeChild child : viewTreeChildren) {
            if (!child.isPassVerify()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the event asks for the position that this tag holds.
     */
    public boolean hasPos(int tagId) {
        // An empty or unknown pos falls to default and matches no tag.
        switch (pos) {
            case "list":
                return tagId == R.id.tag_list_pos_index;
            case "recycler":
                return tagId == R.id.tag_recycler_pos_index;
            case "index":
                return tagId == R.id.tag_pos_index;
            default:
                return false;
        }
    }
}
