/*
 * Plays the mini game through its panel without a real screen. It checks that the launcher lists
 * the game, then starts and stops the drawing thread through the surface callbacks. After that it
 * calls doDraw by hand to step frames and reads the panel's private fields by reflection. A canvas
 * subclass records each background colour, and the frame loops are capped so that a game that
 * never reaches the awaited state ends in a failed assertion rather than a hang.
 */
package lorlarex.cz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lorlarex.cz.activity.GameActivity;
import lorlarex.cz.view.GamePanelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameTest extends AppTest {

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void touch(GamePanelView panel, int action, float x, float y) {
        // Uses down time and event time 0 and no meta state; only the action and position matter
        // here.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void banditsFallAWallCatchesThemAndTheBottomCostsHealth() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(entry.activityInfo.name + " " + entry.loadLabel(app.getPackageManager()));
        }
        // The entries list is the failure message, so a failure shows what the launcher does list.
        assertTrue(entries.toString(), entries.contains(GameActivity.class.getName() + " Mini Game"));
        Activity game = Robolectric.buildActivity(GameActivity.class, launcher).setup().get();
        GamePanelView panel = (GamePanelView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        int width = panel.getWidth();
        int height = panel.getHeight();
        assertTrue(width > 300 && height > 300);

        SurfaceHolder holder = panel.getHolder();
        // Calls every registered callback, as the system does when the surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Thread loop = (Thread) field(panel, "thread");
        assertTrue(loop.isAlive());
        for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // The thread must have ended by the time surfaceDestroyed returns.
        assertFalse(loop.isAlive());

        List<Integer> backgrounds = new ArrayList<>();
        // Only drawColor is overridden, so each background fill is recorded while all other
        // drawing goes to the bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawColor(int color) {
                backgrounds.add(color);
            }
        };
        // The first bandit is taken before any frame is drawn, so the same object is followed
        // throughout.
        Object bandit = ((List<?>) field(panel, "bandits")).get(0);
        panel.doDraw(canvas);
        // One frame paints the background exactly once, in the primary colour.
        assertEquals(List.of(app.getResources().getColor(R.color.color_primary)), backgrounds);
        panel.doDraw(canvas);
        // After two frames the first bandit is at yPos 14.
        assertEquals(14, field(bandit, "yPos"));

        // Steps frames until health leaves 10, for at most 1000 frames.
        for (int frame = 0; frame < 1000 && (int) field(panel, "health") == 10; frame++) {
            panel.doDraw(canvas);
        }
        assertEquals(9, field(panel, "health"));
        // Reaching the bottom cost one health point, and the followed bandit starts again at yPos
        // 0.
        assertEquals(0, field(bandit, "yPos"));

        // Swipes right across the full width at y 100, down to y 200 and back left, drawing the
        // wall.
        touch(panel, MotionEvent.ACTION_DOWN, 0, 100);
        touch(panel, MotionEvent.ACTION_MOVE, width, 100);
        touch(panel, MotionEvent.ACTION_MOVE, width, 200);
        touch(panel, MotionEvent.ACTION_UP, 0, 200);
        // A bandit should hit the wall within 30 frames.
        for (int frame = 0; frame < 30 && (int) field(panel, "points") == 0; frame++) {
            panel.doDraw(canvas);
        }
        assertEquals(1, field(panel, "points"));
        // Caught by the wall: one point is scored and no further health is lost.
        assertEquals(9, field(panel, "health"));
    }
}
