/*
 * Holds a notice's title and body, both empty until assigned.
 */
package com.calvoro.buyon.criss.model;

public final class Notice {
    public String title = "";
    public String body = "";

}
