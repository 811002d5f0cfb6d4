/*
 * Pairs a configured event with the view that matched it, as a matcher's result; both are set once
 * in the constructor.
 */
package com.velvafen.smart.user.event;

import android.view.View;

import com.velvafen.smart.user.config.Event;

/**
 * A configured event and the view that matched it.
 */
public class ViewEvent {

    private Event event;

    private View view;

    public ViewEvent(Event event, View view) {
        this.event = event;
        this.view = view;
    }

    public Event getEvent() {
        return event;
    }

    public View getView() {
        return view;
    }
}
