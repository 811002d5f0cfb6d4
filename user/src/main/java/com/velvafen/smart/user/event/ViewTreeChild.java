/*
 * One parsed level of an event's view path: class name, expected index and sibling count from the
 * configuration, plus a flag that matching sets and Event.checkAllTreeViewVerified reads.
 */
package com.velvafen.smart.user.event;

/**
 * One level of an event's path in the view tree.
 */
public class ViewTreeChild {

    private String className;

    /**
     * The index among its parent's children.
     */
    private int index;

    /**
     * The parent's child count.
     */
    private int brothersCount;

    /**
     * Starts false; only setPassVerify changes it.
     */
    private boolean passVerify;

    public ViewTreeChild(String className, int index, int brothersCount) {
        this.className = className;
        this.index = index;
        this.brothersCount = brothersCount;
    }

    public String getClassName() {
        return className;
    }

    public int getIndex() {
        return index;
    }

    public int getBrothersCount() {
        return brothersCount;
    }

    public boolean isPassVerify() {
        return passVerify;
    }

    public void setPassVerify(boolean passVerify) {
        this.passVerify = passVerify;
    }
}
