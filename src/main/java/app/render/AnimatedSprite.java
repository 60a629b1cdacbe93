package app.render;

public class AnimatedSprite {
	public Frame[] images;

	public int[][] modules;

	public int[][][] frameData;

	public int frameIndex;

	public int unusedCounter;

	public int x;

	public int y;

	public boolean facingRight = true;

	public boolean hasHitbox;

	public boolean hittable;

	public int attackLeft, attackTop, attackRight, attackBottom;

	public int bodyLeft, bodyTop, bodyRight, bodyBottom;

	public AnimatedSprite() {
	}

	public void setSprites(Frame[] images) {
		this.images = images;
	}

	public void setImages(int[][] modules) {
		this.modules = modules;
	}

	public void setImages(int[][][] frameData) {
		this.frameData = frameData;
	}

	public void setData(Frame[] images, int[][] modules, int[][][] frames) {
		this.images = images;
		this.modules = modules;
		this.frameData = frames;
	}

	public void setOrigin(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void updateHitbox() {
		if (hasHitbox) {
			int[] r = frameData[frameIndex][1];
			if (facingRight) {
				attackLeft = x + r[0];
				attackRight = x + r[2];
			} else {
				attackLeft = x - r[2];
				attackRight = x - r[0];
			}
			attackTop = y + r[1];
			attackBottom = y + r[3];
		} else {
			attackLeft = 0;
			attackTop = 0;
			attackRight = 0;
			attackBottom = 0;
		}
	}

	public void updateSecondHitbox() {
		if (hittable) {
			int[] r = frameData[frameIndex][0];
			if (facingRight) {
				bodyLeft = x + r[0];
				bodyRight = x + r[2];
			} else {
				bodyLeft = x - r[2];
				bodyRight = x - r[0];
			}
			bodyTop = y + r[1];
			bodyBottom = y + r[3];
		} else {
			bodyLeft = 0;
			bodyTop = 0;
			bodyRight = 0;
			bodyBottom = 0;
		}
	}

	public void draw(Viewport v) {
		int[][] parts = frameData[frameIndex];
		for (int i = 2; i < parts.length; i++) {
			drawPart(v, parts[i][0], parts[i][1], x, parts[i][2], y + parts[i][3], facingRight);
		}
	}

	public void drawPart(Viewport v, int module, int transform, int x, int dx, int y, boolean facingRight) {
		int[] m = modules[module];
		if (facingRight) {
			v.painter.drawFrameInBounds(images[m[0]], m[1], m[2], m[3], m[4], transform, x + dx, y);
		} else {
			v.painter.drawFrameFlipped(images[m[0]], m[1], m[2], m[3], m[4], transform, x - dx, y);
		}
	}
}
