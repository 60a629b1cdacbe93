/*
 * Draws frames or their regions on the current Graphics, converting world positions to screen
 * positions through the viewport. setGraphics and setViewport must come before any drawing. Every
 * path ends in drawRegion, which applies the anchor itself.
 */
package app.render;

import javax.microedition.lcdui.Graphics;

public class SpriteDrawer {
	public Graphics graphics;

	Viewport viewport;

	public void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void setViewport(Viewport viewport) {
		this.viewport = viewport;
	}

	public void drawFrame(Frame frame, int x, int y, int transform, int anchor) {
		drawRegion(frame, 0, 0, frame.width, frame.height, transform, x, y, anchor);
	}

	public void drawTransformed(Frame frame, int sx, int sy, int w, int h, int transform, int x, int y) {
		drawRegion(frame, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrameIfVisible(Frame frame, int x, int y, int transform) {
		int sx = viewport.screenX(x);
		int sy = viewport.screenY(y);
		// MIDP transforms 4 to 7 turn the image by 90 degrees, so drawn width and height swap; a
		// frame wholly outside the viewport, or only touching its edge, is skipped.
		int w = transform < 4 ? frame.width : frame.height;
		int h = transform < 4 ? frame.height : frame.width;
		if (sx + w <= viewport.left || sx >= viewport.left + viewport.width || sy + h <= viewport.top
				|| sy >= viewport.top + viewport.height) {
			return;
		}
		drawRegion(frame, 0, 0, frame.width, frame.height, transform, sx, sy, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrameInBounds(Frame frame, int sx, int sy, int w, int h, int transform, int x, int y) {
		drawRegion(frame, sx, sy, w, h, transform, viewport.screenX(x), viewport.screenY(y),
				Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrameFlipped(Frame frame, int sx, int sy, int w, int h, int transform, int x, int y) {
		// XOR swaps each MIDP transform with its horizontal mirror, 0 with 2 and 5 with 4; the
		// RIGHT anchor makes the mirrored part end at x instead of starting there.
		int t = transform < 4 ? transform ^ 2 : transform ^ 1;
		drawRegion(frame, sx, sy, w, h, t, viewport.screenX(x), viewport.screenY(y),
				Graphics.TOP | Graphics.RIGHT);
	}

	// places the region by its anchor here and draws it TOP|LEFT: the host's drawRegion puts
	// RIGHT/BOTTOM/CENTER anchored regions one pixel off
	void drawRegion(Frame frame, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		int dw = transform < 4 ? w : h;
		int dh = transform < 4 ? h : w;
		// A 20x30 region with transform 5 covers 30x20, so RIGHT at x 100 draws from x 70.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= dw;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= dw / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= dh;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= dh / 2;
		}
		graphics.drawRegion(frame.image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
