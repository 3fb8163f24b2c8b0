/*
 * Enumerates sixteen watermark field identifiers, each mapped to a fixed integer equal to its
 * declaration order, from UNKNOWN at 0 to PROCUREMENT_UNIT at 15.
 */
package com.zalvolio.gongpaipai.model;

public enum WatermarkEditId {
    UNKNOWN(0),
    PROJECT_NAME(1),
    PROJECT_PART(2),
    TIME(3),
    ADDRESS(4),
    WEATHER(5),
    LAT_LON(6),
    ANGLE(7),
    WORK_CONTENT(8),
    REMARK(9),
    WORK_UNIT(10),
    SURVEY_DESIGN(11),
    SUPERVISION_UNIT(12),
    DETECTION_UNIT(13),
    BUILT_UNIT(14),
    PROCUREMENT_UNIT(15);

    private int id;

    WatermarkEditId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
