/*
 * Shared string constants: separators for event lists, view trees and type-content pairs, plus
 * two-valued flag codes.
 */
package com.velvafen.smart.common;

public class EventConfig {

    public static final String HAVE_ID_EVENT_SEP = ",";
    public static final String NO_ID_EVENT_SEP = ";";
    public static final String VIEW_TREE_SEP = ",";

    public static final String TYPE_CONTENT_SEP = "@";

    public static final String IN_MAIN_WINDOW = "1";
    public static final String NOT_IN_MAIN_WINDOW = "2";

    /**
     * Same text as IN_MAIN_WINDOW; only the field read tells these flags apart.
     */
    public static final String HAVE_ID = "1";
    public static final String NO_ID = "2";
}
