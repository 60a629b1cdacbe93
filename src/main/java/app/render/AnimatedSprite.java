/*
 * Holds one animated sprite's tables and position, and turns the current frame into draw calls and
 * collision boxes. Each frameData frame is a list of rows: row 0 is the body box, row 1 the attack
 * box, and each later row is a part given as module, transform, x offset and y offset. Each module
 * row names an image and a source rectangle. The tables must be set before draw or the box
 * updates, which index them with frameIndex.
 */
package app.render;

public class AnimatedSprite {
	public Frame[] images;

	public int[][] modules;

	public int[][][] frameData;

	public int frameIndex;

	public int animStep;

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

	public void setModules(int[][] modules) {
		this.modules = modules;
	}

	public void setFrameData(int[][][] frameData) {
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

	public void updateAttackBox() {
		int[] box = box(hasHitbox, 1);
		attackLeft = box[0];
		attackTop = box[1];
		attackRight = box[2];
		attackBottom = box[3];
	}

	public void updateBodyBox() {
		int[] box = box(hittable, 0);
		bodyLeft = box[0];
		bodyTop = box[1];
		bodyRight = box[2];
		bodyBottom = box[3];
	}

	// the box of row 0 (body) or 1 (attack) of the current frame, mirrored when facing left; zeros when off
	int[] box(boolean on, int row) {
		if (!on) {
			return new int[4];
		}
		int[] r = frameData[frameIndex][row];
		if (facingRight) {
			return new int[] { x + r[0], y + r[1], x + r[2], y + r[3] };
		}
		// Facing left, the box edges swap and negate around x: with x 100 and row {-5, 0, 15, 40},
		// facing right gives 95 to 115, facing left gives 85 to 105.
		return new int[] { x - r[2], y + r[1], x - r[0], y + r[3] };
	}

	public void draw(Viewport v) {
		int[][] parts = frameData[frameIndex];
		// Starts at 2 to skip the two box rows.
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
