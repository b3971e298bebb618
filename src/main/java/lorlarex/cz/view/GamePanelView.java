/*
 * Runs a SurfaceView game in which the player drags a finger to draw a wall and scores a point
 * whenever a bandit's checkHit against that wall returns true. Touch events on the UI thread build
 * the path and turn it into a Region when the finger lifts. A GameMainThread is started when the
 * surface is created and joined when it is destroyed, and it calls doDraw to paint the background,
 * wall, points, health and bandits. The methods that change the wall or the bandits are
 * synchronized on the view. The wall's lifetime shrinks as points grow.
 */
package lorlarex.cz.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Date;

import lorlarex.cz.R;
import lorlarex.cz.model.game.BanditModel;
import lorlarex.cz.thread.GameMainThread;

public class GamePanelView extends SurfaceView implements SurfaceHolder.Callback {

    private static String TAG = "GamePanelView";
    private GameMainThread thread;
    private Context context;
    private int banditImageWidth = 150;
    private int banditImageHeight = 150;
    private int points = 0;
    /**
     * Grows inside doDraw while it is being iterated; the index-based loop there avoids the
     * ConcurrentModificationException a for-each loop would throw.
     */
    private ArrayList<BanditModel> bandits = new ArrayList<>();
    private Bitmap banditImg;
    /**
     * Lowered only through removeHealth; nothing in this view checks it for zero.
     */
    private int health = 10;

    public void removeHealth() {
        health--;
    }

    /**
     * Wall stroke: red, 2 px wide, anti-aliased; the constructor calls this last.
     */
    private void init() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
    }


    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch discards the old path, but wallRegion keeps the previous wall's area
                // until the finger lifts or the wall expires.
                path = new Path();
                path.moveTo(event.getX(), event.getY());
                isDrawing = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDrawing) {
                    path.lineTo(event.getX(), event.getY());
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDrawing) {
                    path.lineTo(event.getX(), event.getY());
                    isDrawing = false;
                    // Start time for the wall's expiry check in doDraw.
                    wallCreatedAt = new Date().getTime();
                    RectF rectF = new RectF();
                    path.computeBounds(rectF, true);
                    wallRegion = new Region();
                    // Turns the area the path encloses, clipped to its bounds truncated to ints,
                    // into the region that is passed to checkHit.
                    wallRegion.setPath(path, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
                    Log.e("rect", rectF.toString());
                    invalidate();
                }
                break;
        }
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Implemented method of surface holder
     *
     * @param holder
     */
    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        // A Thread can be started only once, so a fresh one replaces the one the constructor
        // created and never started.
        thread = new GameMainThread(holder, context, this);

        // start the thread
        thread.setRunning(true);
        thread.start();

        // Each surface creation adds one bandit.
        bandits.add(new BanditModel(this));
    }

    /**
     * Implemented method of surface holder
     *
     * @param holder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        //stop thread
        thread.setRunning(false);

        // Retries join after each interrupt, so this returns only after the thread has finished
        // and stopped drawing.
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                Log.e(TAG, "thread shut down");
                retry = false;
            } catch (InterruptedException e) {
                //we try to shut it down again
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

    private void drawHealth(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(80f);
        canvas.drawText("Health:" + health, 550, 100, paint);
    }

    private void drawPoints(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(80f);
        canvas.drawText("Points:" + points, 50, 100, paint);
    }

    private boolean isDrawing;
    private Path path;
    private Paint paint;
    private long wallCreatedAt;
    private Region wallRegion;

    /**
     * Called from the game thread, not through onDraw, which is empty; synchronized with the touch
     * events and the surface's creation, which change the wall and the bandits on the UI thread.
     */
    public synchronized void doDraw(Canvas canvas) {
        canvas.drawColor(getResources().getColor(R.color.color_primary));
        if (isDrawing) {
            canvas.drawPath(path, paint);
        } else if (path != null) {
            long timeNow = new Date().getTime();
            long diff = timeNow - wallCreatedAt;
            // Wall lifetime is 1500 - points² ms: 1500 at 0 points and 1400 at 10 points. At 39
            // points it becomes -21, so the wall expires on the first frame after release.
            if (diff > (1500 - (points * points))) {
                path = null;
                wallRegion = null;
            } else {
                canvas.drawPath(path, paint);
            }
        }
        drawPoints(canvas);
        drawHealth(canvas);
        for (int i = 0; i < bandits.size(); i++) {
            BanditModel bandit = bandits.get(i);
            bandit.draw(canvas, this, banditImg);
            // wallRegion may be null when no wall exists; checkHit receives it as is.
            if(bandit.checkHit(wallRegion, banditImageHeight)){
                points++;
                // Points is already incremented here, so only the first and second hits spawn a
                // bandit, giving at most three from hits.
                if (points < 3) {
                    bandits.add(new BanditModel(this));
                }
            }
        }
    }

    public GamePanelView(Context context) {
        super(context);
        this.context = context;

        // Registers the surfaceCreated and surfaceDestroyed callbacks that start and stop the game
        // thread.
        getHolder().addCallback(this);

        // instantiate the game loop thread
        thread = new GameMainThread(getHolder(), context, this);

        //make the GamePanel focusable so it can handle events
        setFocusable(true);

        // load bandit image in dimensions by const values
        banditImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.list_black_icon);
        // Scaled to 150x150; the same height is passed to checkHit.
        banditImg = Bitmap.createScaledBitmap(banditImg, banditImageWidth, banditImageHeight, false);

        init();
    }
}
