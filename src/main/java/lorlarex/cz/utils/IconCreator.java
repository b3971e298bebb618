/*
 * Picks a map-marker drawable for a post from its transport type, its age and its cancel state.
 * Age is the milliseconds since the post's date and falls into one of three bands: under 20
 * minutes, under 45 minutes, or older. Each band has a red and a green icon per type. Cancelled
 * posts get green and others red, and a true isSafe forces the green icon of the same band. The
 * private bitmap method computes the same age but returns null for every type.
 */
package lorlarex.cz.utils;

import android.graphics.Bitmap;

import java.util.Date;

import lorlarex.cz.R;
import lorlarex.cz.model.PostModel;

public class IconCreator {

    /**
     * Example: a bus post (type 3) made 30 minutes ago has diff 1,800,000 ms, which fails the
     * 1,200,000 test and passes the 2,700,000 test, so it gets bus_red_2 unless it is cancelled or
     * isSafe is true.
     */
    public static int getMarkerIconResource(PostModel post, boolean isSafe) {
        Date now = new Date();
        // A post dated in the future gives a negative diff, which lands in the first band.
        long diff = now.getTime() - post.getDateFormat().getTime();
        long secondInMillis = 1000;
        long minuteInMillis = secondInMillis * 60;

        // Starting value only; each branch of the switch assigns its own drawable.
        int resource = R.drawable.metro_red_1;

        switch(post.getType()){
            //markers type
            case 1: //metro
                // 20 * 60,000 = 1,200,000 ms; the tests use strict less-than, so a post exactly 20
                // minutes old falls into the second band.
                if (diff < 20 * minuteInMillis) {
                    if (post.getCanceled()) {
                        resource = R.drawable.metro_green_1;
                    } else {
                        resource = R.drawable.metro_red_1;
                    }
                } else if (diff < 45 * minuteInMillis) {
                    if (post.getCanceled()) {
                        resource = R.drawable.metro_green_2;
                    } else {
                        resource = R.drawable.metro_red_2;
                    }
                } else {
                    if (post.getCanceled()) {
                        resource = R.drawable.metro_green_3;
                    } else {
                        resource = R.drawable.metro_red_3;
                    }
                }
                // A safe marker gets the green icon of the same age band, overriding the red or
                // green choice above.
                if (isSafe) {
                    if (diff < 20 * minuteInMillis) {
                        resource = R.drawable.metro_green_1;
                    } else if (diff < 45 * minuteInMillis) {
                        resource = R.drawable.metro_green_2;
                    } else {
                        resource = R.drawable.metro_green_3;
                    }
                }
                break;
            // Sets red first and then replaces it with green when cancelled, which gives the same
            // result as the if/else form used for metro and bus.
            case 2: //Tram
                if (diff < 20 * minuteInMillis) {
                    resource = R.drawable.tram_red_1;
                    if (post.getCanceled()) {
                        resource = R.drawable.tram_green_1;
                    }
                } else if (diff < 45 * minuteInMillis) {
                    resource = R.drawable.tram_red_2;
                    if (post.getCanceled()) {
                        resource = R.drawable.tram_green_2;
                    }
                } else {
                    resource = R.drawable.tram_red_3;
                    if (post.getCanceled()) {
                        resource = R.drawable.tram_green_3;
                    }
                }
                if (isSafe) {
                    if (diff < 20 * minuteInMillis) {
                        resource = R.drawable.tram_green_1;
                    } else if (diff < 45 * minuteInMillis) {
                        resource = R.drawable.tram_green_2;
                    } else {
                        resource = R.drawable.tram_green_3;
                    }
                }
                break;
            case 3: //Bus
                if (diff < 20 * minuteInMillis) {
                    if (post.getCanceled()) {
                        resource = R.drawable.bus_green_1;
                    } else {
                        resource = R.drawable.bus_red_1;
                    }
                } else if (diff < 45 * minuteInMillis) {
                    if (post.getCanceled()) {
                        resource = R.drawable.bus_green_2;
                    } else {
                        resource = R.drawable.bus_red_2;
                    }
                } else {
                    if (post.getCanceled()) {
                        resource = R.drawable.bus_green_3;
                    } else {
                        resource = R.drawable.bus_red_3;
                    }
                }
                if (isSafe) {
                    if (diff < 20 * minuteInMillis) {
                        resource = R.drawable.bus_green_1;
                    } else if (diff < 45 * minuteInMillis) {
                        resource = R.drawable.bus_green_2;
                    } else {
                        resource = R.drawable.bus_green_3;
                    }
                }
                break;
            default:
                // Unknown types ignore age and cancel state; only a safe marker switches to green.
                resource = R.drawable.metro_red_1;

                if(isSafe){
                    resource = R.drawable.metro_green_1;
                }
        }

        return resource;
    }

    private Bitmap getMarkerIconDep(PostModel post, boolean isSafe) {
        Date now = new Date();
        long diff = now.getTime() - post.getDateFormat().getTime();
        long secondInMillis = 1000;
        long minuteInMillis = secondInMillis * 60;

        switch(post.getType()){
            default:
                return null;
        }
    }
}
