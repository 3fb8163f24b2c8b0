/*
 * Lists three history content kinds: EDIT, ADDRESS and WEATHER.
 */
package com.zalvolio.gongpaipai.model;

public enum HistoryContentType {
    EDIT,
    ADDRESS,
    WEATHER
}
