/*
 * Shows a start screen of tiled images from resource group 1 with a small bordered menu over it.
 * hide and show only toggle the menu, while deactivate and activate also hide or restore the
 * overlay image. dispose drops the images and unregisters the screen. reload registers it again at
 * index 0 and reloads the images, keeping the menu loaded by the constructor.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen {
    public MenuScreen menu;
    private BaseCanvas baseCanvas;
    private Canvas canvas;
    private Image backgroundImage;
    private Image headerImage;
    private Image overlayImage;
    private boolean hidden;

    public SplashScreen(final BaseCanvas baseCanvas) {
        this.baseCanvas = baseCanvas;
        canvas = this.baseCanvas.display;
        menu = new MenuScreen();
        menu.visible = false;
        menu.width = 120;
        menu.height = 75;
        menu.posX = (canvas.getWidth() - menu.width) / 2;
        // The menu is centred horizontally and centred on two thirds of the screen height: on a
        // 240 by 320 canvas, posX is (240 - 120) / 2 = 60 and posY is 213 - 37 = 176.
        menu.posY = canvas.getHeight() * 2 / 3 - menu.height / 2;
        menu.hasBorder = true;
        // A failed load is only printed; paint skips any image left null.
        try {
            ResourcePack[] resource = ResourcePack.loadAll(1);
            backgroundImage = ImageUtils.createImage(resource[ResourcePack.toResourceId(16777216)]);
            headerImage = ImageUtils.createImage(resource[ResourcePack.toResourceId(16777217)]);
            overlayImage = ImageUtils.createImage(resource[ResourcePack.toResourceId(16777218)]);
            menu.loadMenu(2 << 24);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Width and height come from the canvas, so paint fills and tiles the whole display.
        width = canvas.getWidth();
        height = canvas.getHeight();
        this.baseCanvas.push(this);
        this.baseCanvas.push(menu);
        this.baseCanvas.showForm(this.baseCanvas.display);
    }

    public final void update() {
        // intentionally empty
    }

    public final void keyPressed(final int keyCode) {
        // intentionally empty
    }

    public final void paint(final Graphics g) {
        g.setColor(3368601);
        g.fillRect(0, 0, width, height);
        if(headerImage != null)
            ImageUtils.tileImage(g, headerImage, 0, 0, width, headerImage.getHeight());
        if(backgroundImage != null)
            ImageUtils.tileImage(g, backgroundImage, 0, 0, width, height);
        // The overlay is skipped while hidden, which only deactivate sets.
        if((overlayImage != null) && !hidden)
            g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void hide() {
        menu.visible = false;
        baseCanvas.show(null);
    }

    public final void show() {
        menu.visible = true;
        baseCanvas.show(menu);
    }

    public final void activate() {
        hidden = false;
        menu.visible = true;
        baseCanvas.show(menu);
    }

    public final void deactivate() {
        hidden = true;
        menu.visible = false;
        baseCanvas.show(null);
    }

    public final void dispose() {
        // Clearing the image references lets them be reclaimed; reload loads them again.
        baseCanvas.removeScreen(this);
        backgroundImage = null;
        headerImage = null;
        overlayImage = null;
        canvas.repaint();
    }

    public final void reload() {
        hidden = false;
        baseCanvas.insertScreen(this, 0);
        menu.visible = true;
        baseCanvas.show(menu);
        try {
            ResourcePack[] resource = ResourcePack.loadAll(1);
            backgroundImage = ImageUtils.createImage(resource[ResourcePack.toResourceId(16777216)]);
            headerImage = ImageUtils.createImage(resource[ResourcePack.toResourceId(16777217)]);
            overlayImage = ImageUtils.createImage(resource[ResourcePack.toResourceId(16777218)]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
