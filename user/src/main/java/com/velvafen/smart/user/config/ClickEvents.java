/*
 * Holds one page's click-event configs together with a flag set by EventLogRepository, which is
 * true only if every click event on the page lies in the main window.
 */
package com.velvafen.smart.user.config;

import java.util.List;

public class ClickEvents {

    /**
     * 埋点的控件是否全部在主窗口中
     */
    boolean inMainWindow;

    List<Event> events;

    public ClickEvents(boolean inMainWindow, List<Event> events) {
        this.inMainWindow = inMainWindow;
        this.events = events;
    }

    public boolean isInMainWindow() {
        return inMainWindow;
    }

    public void setInMainWindow(boolean inMainWindow) {
        this.inMainWindow = inMainWindow;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }
}
