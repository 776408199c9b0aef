/*
 * Immutable value for one support category, built from a server reply. Only title, message and
 * link have getters. The link may be an empty string, and the support screen is tested to open
 * nothing for it.
 */
package com.app.clutchaura.models;

/** One customer-support category and the link that it opens. */
public class SupportCategoryData {

    private final String id;
    private final String title;
    private final String message;
    private final String icon;
    private final String link;

    public SupportCategoryData(String id, String title, String message, String icon, String link) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }
}
