/*
 * Shows a user's rank as a row of small rank_on icons appended to the given LinearLayout. Level 2
 * adds one icon and each level up to 6 adds one more, so level 6 shows five. Any other level,
 * including 1 and anything above 6, adds nothing. Existing children of the layout are kept, since
 * the method only appends.
 */
package lorlarex.cz.utils;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lorlarex.cz.R;

public class RankCreator {

    public static void fillRanks(LinearLayout rankWrap, int level, Context context) {
        // The size and margins are in pixels, and this one params object is shared by all five
        // icons.
        LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(10,10);
        layoutParams.leftMargin = 2;
        layoutParams.topMargin = 2;

        // All five views are built on every call, even when fewer or none are added.
        ImageView rankIcon = new ImageView(context);
        rankIcon.setImageResource(R.drawable.rank_on);
        rankIcon.setLayoutParams(layoutParams);

        ImageView rankIcon1 = new ImageView(context);
        rankIcon1.setImageResource(R.drawable.rank_on);
        rankIcon1.setLayoutParams(layoutParams);

        ImageView rankIcon2 = new ImageView(context);
        rankIcon2.setImageResource(R.drawable.rank_on);
        rankIcon2.setLayoutParams(layoutParams);

        ImageView rankIcon3 = new ImageView(context);
        rankIcon3.setImageResource(R.drawable.rank_on);
        rankIcon3.setLayoutParams(layoutParams);

        ImageView rankIcon4 = new ImageView(context);
        rankIcon4.setImageResource(R.drawable.rank_on);
        rankIcon4.setLayoutParams(layoutParams);

        // Example: level 4 falls into case 4 and adds rankIcon, rankIcon1 and rankIcon2, so three
        // icons.
        switch (level){
            case 2:
                rankWrap.addView(rankIcon);
                break;

            case 3:
                rankWrap.addView(rankIcon);
                rankWrap.addView(rankIcon1);
                break;

            case 4:
                rankWrap.addView(rankIcon);
                rankWrap.addView(rankIcon1);
                rankWrap.addView(rankIcon2);
                break;

            case 5:
                rankWrap.addView(rankIcon);
                rankWrap.addView(rankIcon1);
                rankWrap.addView(rankIcon2);
                rankWrap.addView(rankIcon3);
                break;

            case 6:
                rankWrap.addView(rankIcon);
                rankWrap.addView(rankIcon1);
                rankWrap.addView(rankIcon2);
                rankWrap.addView(rankIcon3);
                rankWrap.addView(rankIcon4);
                break;

            default:
                break;
        }

    }
}
