/*
 * Holds one selectable item: a title, a checked flag and an enabled flag, where enabled starts
 * true and checked starts false unless a constructor sets them. Constructors set any subset of the
 * three, and setters change each one on its own.
 */
package com.common.design.entity;

public class Option {

    /**
     * Item is Enabled or not
     */
    private boolean enabled = true;
    /**
     * Check Status
     */
    private boolean isCheck;
    /**
     * Main Text
     */
    private CharSequence title;

    /**
     * Default Constructor
     */
    public Option() {
    }

    public Option(CharSequence title) {
        this.title = title;
    }

    public Option(CharSequence title, boolean isCheck) {
        this.title = title;
        this.isCheck = isCheck;
    }

    public Option(boolean enabled, boolean isCheck, CharSequence title) {
        this.enabled = enabled;
        this.isCheck = isCheck;
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * Flips only the checked state, even when the item is disabled, so two calls restore the
     * original value.
     */
    public void toggle() {
        this.isCheck = !this.isCheck;
    }
}
