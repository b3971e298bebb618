/*
 * One falling enemy in the game: it starts at a random column at the top of the panel, moves down
 * 7 pixels on each draw, costs the panel one health when it falls past the bottom, and jumps to a
 * new column when a hit region covers it.
 */
package lorlarex.cz.model.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Region;

import java.util.Random;

import lorlarex.cz.view.GamePanelView;

public class BanditModel {
    int xPos;
    int yPos;
    int type;
    int panelWidth;

    public BanditModel(GamePanelView gamePanelView) {
        panelWidth = gamePanelView.getWidth();

        resetPosition();
    }

    public boolean checkHit(Region region, int banditImageHeight) {
        // Tests a single point: the bandit's left x at half the image height below its top.
        if (region != null && region.contains(xPos, yPos + banditImageHeight / 2)) {
            resetPosition();
            return true;
        } else {
            return false;
        }
    }

    private void resetPosition() {
        Random generator = new Random();
        // nextInt(panelWidth) gives 0 to panelWidth-1, so x ranges 1 to panelWidth, and the width
        // must be above zero or nextInt throws; with width 1000, a draw of 50 gives 950, and since
        // 950+150 > 1000 it moves to 820.
        int x = panelWidth - generator.nextInt(panelWidth);
        // do not put a bandit too close to the edges
        if (x < 100) {
            x = x + 130;
        } else if ((x + 150) > panelWidth) {
            x = x - 130;
        }
        xPos = x;
        yPos = 0;
    }

    public void draw(Canvas canvas, GamePanelView gamePanelView, Bitmap banditImg) {
        canvas.drawBitmap(banditImg, xPos, yPos, null);

        yPos += 7;
        if (yPos > gamePanelView.getHeight()) {
            yPos = 0;
            gamePanelView.removeHealth();
        }
    }
}
