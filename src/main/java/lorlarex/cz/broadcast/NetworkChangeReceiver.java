/*
 * Starts SendDataInQueService when a connectivity broadcast finds the device online and at least
 * one of four local tables (posts, post updates, comments, likes) still holds rows. A static flag
 * allows only one start per connected period. It is cleared once the service is started and set
 * again only when a broadcast finds no connection.
 */
package lorlarex.cz.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import lorlarex.cz.database.CommentContract;
import lorlarex.cz.database.LikeContract;
import lorlarex.cz.database.PostContract;
import lorlarex.cz.database.UpdatePostContract;
import lorlarex.cz.service.SendDataInQueService;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Static so every instance of the receiver shares it; true means no service has been started
     * since the last broadcast that found the device offline.
     */
    private static boolean firstConnect = true;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if(isOnline(context)) {
            // The table check runs before the flag test, so the queries run on every online
            // broadcast; if nothing is queued the flag stays true and a later online broadcast can
            // still start the service.
            if(isSomethingWaitingInQue(context) && firstConnect) {
                //call service that the connection is ok and send these data to server
                Intent msgIntent = new Intent(context, SendDataInQueService.class);
                context.startService(msgIntent);
                firstConnect = false;
            }
        } else {
            firstConnect = true;
        }

    }

    private boolean isOnline(final Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so null and a
        // not-yet-connected network both count as offline.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Checks posts, post updates, comments and likes in that order and returns at the first table
     * with rows; each check loads the whole table into a list just to test its size.
     */
    private boolean isSomethingWaitingInQue(final Context context) {
        PostContract postContractDb = new PostContract(context);

        if(postContractDb.getPosts().size() > 0)
            return true;

        UpdatePostContract updatePostContractDb = new UpdatePostContract(context);
        if(updatePostContractDb.getUpdatePosts().size() > 0)
            return true;

        CommentContract commentContractDb = new CommentContract(context);
        if(commentContractDb.getComments().size()> 0)
            return true;

        LikeContract likeContractDb = new LikeContract(context);
        if(likeContractDb.getLikes().size() > 0)
            return true;

        return false;
    }
}
