/*
 * Maps a course angle in degrees to one of eight 45-degree direction sectors, each centred on a
 * multiple of 45. It returns either an arrow drawable for that sector or a direction string
 * resource. Both methods use the same boundaries: a sector includes its upper edge, and north
 * covers 0 to 22.5 plus anything above 337.5.
 */
package com.fw.mongoose4g.util;

import com.fw.mongoose4g.R;

public class CaseData {
    //根据numcourse和type（状态）返回对应方向的图标
    public static int returnIconInt(int numcourse, int type) {
        int  coursedrawable ;
        // type picks the icon set: 0, 3 and 4 use the offline images, 1 the driving images, and
        // any other value the online images.
        switch (type) {
            case 0:
            case 3:
            case 4:
                // numcourse is an int, so it never equals a .5 boundary. For example, 22 gives the
                // 0 icon, 23 gives the 45 icon, and 350 wraps round to the 0 icon.
                if ((numcourse >= 0 && numcourse <= 22.5) || numcourse > 337.5) {//0
                    coursedrawable = R.drawable.offline_0;
                } else if (numcourse > 22.5 && numcourse <= 67.5) { //45
                    coursedrawable = R.drawable.offline_45;
                } else if (numcourse > 67.5 && numcourse <= 112.5) {
                    coursedrawable = R.drawable.offline_90;
                } else if (numcourse > 112.5 && numcourse <= 157.5) {
                    coursedrawable = R.drawable.offline_135;
                } else if (numcourse > 157.5 && numcourse <= 202.5) {
                    coursedrawable = R.drawable.offline_180;
                } else if (numcourse > 202.5 && numcourse <= 247.5) {
                    coursedrawable = R.drawable.offline_225;
                } else if (numcourse > 247.5 & numcourse<=292.5) {
                    coursedrawable = R.drawable.offline_270;
                } else {
                    coursedrawable = R.drawable.offline_315;

                }
                break;
            case 1:
                if ((numcourse >= 0 && numcourse <= 22.5) || numcourse > 337.5) {
                    coursedrawable = R.drawable.driving_0;
                } else if (numcourse > 22.5 && numcourse <= 67.5) {
                    coursedrawable = R.drawable.driving_45;
                } else if (numcourse > 67.5 && numcourse <= 112.5) {
                    coursedrawable = R.drawable.driving_90;
                } else if (numcourse > 112.5 && numcourse <= 157.5) {
                    coursedrawable = R.drawable.driving_135;
                } else if (numcourse > 157.5 && numcourse <= 202.5) {
                    coursedrawable = R.drawable.driving_180;
                } else if (numcourse > 202.5 && numcourse <= 247.5) {
                    coursedrawable = R.drawable.driving_225;
                } else if (numcourse > 247.5 & numcourse<=292.5) {
                    coursedrawable = R.drawable.driving_270;
                } else {
                    coursedrawable = R.drawable.driving_315;

                }
                break;
            default:
                if ((numcourse >= 0 && numcourse <= 22.5) || numcourse > 337.5) {
                    coursedrawable = R.drawable.online_0;
                } else if (numcourse > 22.5 && numcourse <= 67.5) {
                    coursedrawable = R.drawable.online_45;
                } else if (numcourse > 67.5 && numcourse <= 112.5) {
                    coursedrawable = R.drawable.online_90;
                } else if (numcourse > 112.5 && numcourse <= 157.5) {
                    coursedrawable = R.drawable.online_135;
                } else if (numcourse > 157.5 && numcourse <= 202.5) {
                    coursedrawable = R.drawable.online_180;
                } else if (numcourse > 202.5 && numcourse <= 247.5) {
                    coursedrawable = R.drawable.online_225;
                } else if (numcourse > 247.5 & numcourse<=292.5) {
                    coursedrawable = R.drawable.online_270;
                } else {
                    coursedrawable = R.drawable.online_315;

                }
        }
        return coursedrawable;
    }
    //根据返回的numcourse表示方向
    public static int returnCourse(int numcourse) {
        int s_numcourse;
        // Uses the same sectors as returnIconInt. For example, 100 falls in (67.5, 112.5] and
        // gives course_E, and 200 gives course_S.
        if ((numcourse >= 0 && numcourse <= 22.5) || numcourse > 337.5) {
            s_numcourse = R.string.course_N;
        } else if (numcourse > 22.5 && numcourse <= 67.5) {
            s_numcourse = R.string.course_EN;
        } else if (numcourse > 67.5 && numcourse <= 112.5) {
            s_numcourse = R.string.course_E;
        } else if (numcourse > 112.5 && numcourse <= 157.5) {
            s_numcourse = R.string.course_ES;
        } else if (numcourse > 157.5 && numcourse <= 202.5) {
            s_numcourse = R.string.course_S;
        } else if (numcourse > 202.5 && numcourse <= 247.5) {
            s_numcourse = R.string.course_WS;
        } else if (numcourse > 247.5&&numcourse<=292.5) {
            s_numcourse = R.string.course_W;
        } else {
            s_numcourse = R.string.course_WN;
        }
        return s_numcourse;
    }
}
