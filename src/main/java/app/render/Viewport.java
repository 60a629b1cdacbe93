/*
 * Maps world coordinates into a rectangle on screen and sends drawing calls to a SpriteDrawer's
 * Graphics, shifting each one by the rectangle's left and top. The scroll offset can be set
 * directly or moved with clamping to the bound rectangle. setPainter must be called before any
 * drawing method, since each of them uses painter.
 */
package app.render;

import javax.microedition.lcdui.Graphics;

public class Viewport {
	public int offsetX;

	public int offsetY;

	public int left;

	public int top;

	public int width;

	public int height;

	public int boundLeft;

	public int boundTop;

	public int boundWidth;

	public int boundHeight;

	SpriteDrawer painter;

	public void setPainter(SpriteDrawer painter) {
		this.painter = painter;
	}

	public void setBounds(int left, int top, int width, int height) {
		this.boundLeft = left;
		this.boundTop = top;
		this.boundWidth = width;
		this.boundHeight = height;
	}

	public void setOffset(int left, int top) {
		this.left = left;
		this.top = top;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setScroll(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * The upper limit is checked before the lower one, so a view wider than its bounds ends at
	 * boundLeft. With boundLeft 0, boundWidth 100 and width 40, an offsetX of 70 is clamped to 60.
	 */
	public void moveClamped(int dx, int dy) {
		offsetX += dx;
		offsetY += dy;
		if (offsetX > boundLeft + boundWidth - width) {
			offsetX = boundLeft + boundWidth - width;
		}
		if (offsetX < boundLeft) {
			offsetX = boundLeft;
		}
		if (offsetY > boundTop + boundHeight - height) {
			offsetY = boundTop + boundHeight - height;
		}
		if (offsetY < boundTop) {
			offsetY = boundTop;
		}
	}

	/**
	 * World to screen: x 50, offsetX 20, left 10 gives 40.
	 */
	public int screenX(int x) {
		return x - offsetX + left;
	}

	public int screenY(int y) {
		return y - offsetY + top;
	}

	/**
	 * Only left and top are added, not the scroll offset, so x and y are relative to the viewport.
	 */
	public void drawSprite(Frame frame, int x, int y, int transform, int anchor) {
		painter.drawFrame(frame, x + left, y + top, transform, anchor);
	}

	/**
	 * The shadow is drawn first, one pixel down and right, so the main text covers it. The color
	 * stays set to color afterwards.
	 */
	public void drawShadowText(String text, int x, int y, int anchor, int color, int shadowColor) {
		Graphics g = painter.graphics;
		g.setColor(shadowColor);
		g.drawString(text, x + left + 1, y + top + 1, anchor);
		g.setColor(color);
		g.drawString(text, x + left, y + top, anchor);
	}

	public void setColor(int color) {
		painter.graphics.setColor(color);
	}

	public void fillRect(int x, int y, int width, int height) {
		painter.graphics.fillRect(x + left, y + top, width, height);
	}

	public void setClip(int x, int y, int width, int height) {
		painter.graphics.setClip(x + left, y + top, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		painter.graphics.drawLine(x1 + left, y1 + top, x2 + left, y2 + top);
	}
}
