/*
 * Formats epoch-millisecond times as text in the China locale. The pattern gets shorter when the
 * time lies near the current clock.
 */
package net.dorrovel.ddl.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    
    public final static long SECOND = 1000L;
    
    public final static long MINUTE = 60 * SECOND;
    
    /**
     * Compares fields with now, in order. An earlier year gives the full date, and an earlier
     * month drops the year. Within the month, a gap of one day gives the yesterday prefix, other
     * gaps give month and day, and no gap gives just the time. At 10:00 on 5 March, 4 March 08:30
     * gives 昨天 08:30.
     */
    public static String formatAlbumBackpTime(long time) {
        Calendar sourceDate = Calendar.getInstance();
        sourceDate.setTimeInMillis(time);
        Calendar nowDate = Calendar.getInstance();
        nowDate.setTimeInMillis(System.currentTimeMillis());
        String formatStr = "HH:mm";
        if(sourceDate.get(Calendar.YEAR) < nowDate.get(Calendar.YEAR)) {
            formatStr = "yyyy-MM-dd HH:mm";
        } else {
            if(sourceDate.get(Calendar.MONTH) < nowDate.get(Calendar.MONTH)) {
                formatStr = "MM-dd HH:mm";
            } else {
                int dif = nowDate.get(Calendar.DAY_OF_MONTH) - sourceDate.get(Calendar.DAY_OF_MONTH); 
                if(dif != 0) {
                    if(dif == 1) {
                        formatStr = "昨天 HH:mm";
                    } else {
                        formatStr = "MM-dd HH:mm";
                    }
                }
            }
        }
        SimpleDateFormat df = new SimpleDateFormat(formatStr, Locale.CHINA);
        return df.format(new Date(time));
    }
    public static String formatTime(long time){
        // Always the full date with seconds, however recent the time.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return df.format(new Date(time));
    }
}
