package com.zalvolio.gongpaipai.handler;

public class GestureDirectionHandler {
    public static final int RIGHT_TOP = 2;
    public static final int RIGHT_BOTTOM = 4;
    public static final int RIGHT = 3;
    public static final int LEFT_BOTTOM = 7;
    public static final int LEFT_TOP = 5;
    public static final int LEFT = 6;
    public static final int BOTTOM = 8;
    public static final int TOP = 1;

    /**
     * Picks a 45° sector of angle centred on 0, ±45 and ±90. A swipe to the right (or a steep
     * swipe up) chooses from the right-hand set, otherwise from the left-hand set. The int angle
     * against half-degree bounds means -68 is TOP and -67 is RIGHT_TOP. Angles outside every
     * sector return 0.
     */
    public static int discern(float x, float y, int angle){
        int direction = 0;
        if((x > 0 && angle < 67.5) || angle < -67.5){
            if(angle >= -112.5 && angle < -67.5){
                direction = TOP;
            }else if(angle >= -67.5 && angle < -22.5){
                direction = RIGHT_TOP;
            }else if(angle >= -22.5 && angle < 22.5){
                direction = RIGHT;
            }else if(angle >= 22.5 && angle < 67.5){
                direction = RIGHT_BOTTOM;
            }
        }else{
            if(angle >= -67.5 && angle < -22.5){
                direction = LEFT_TOP;
            }else if(angle >= -22.5 && angle < 22.5){
                direction = LEFT;
            }else if(angle >= 22.5 && angle < 67.5){
                direction = LEFT_BOTTOM;
            }else if(angle >= 67.5 && angle < 112.5){
                direction = BOTTOM;
            }
        }
        return direction;
    }
}
