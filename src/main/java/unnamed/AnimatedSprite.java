/*
 * Loads the frame and sequence tables for one image from the stream that MonopolyCanvas reads,
 * then tracks which frame is shown and draws it. With sequence -1 the sprite shows globalFrame
 * directly. Otherwise setTime turns elapsed time into a frame index, updateFrameIndex maps that
 * index to globalFrame, and the bounds and flip flags are recomputed. worldBounds comes from
 * computeBounds and clipBounds from computeFlippedBounds. draw starts from a copy of clipBounds.
 * The bounds and flag updates read globalFrame, so when a sequence frame changes updateFrameIndex
 * must run before them.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

	/**
	 * These are the two high bits of the flags word. updateFlags sets TILE_FLIP_X from flip bit 2
	 * and TILE_FLIP_Y from flip bit 1, and callers can pass them to drawWithFlags.
	 */
	static final int	TILE_FLIP_X	= 0x80000000;
	static final int	TILE_FLIP_Y	= 0x40000000;
	/**
	 * Frame rectangle placed at x, y with anchor, flip and sequence offset applied.
	 */
	public Rect	clipBounds	= new Rect();
	/**
	 * Scratch rectangle that draw fills and hands to MonopolyCanvas.
	 */
	public Rect	frameBounds	= new Rect();
	public Image	image;
	public Rect	worldBounds	= new Rect();
	public short	frameHeight[];
	public short	seqOriginY[];
	public short	frameWidth[];
	public short	anchorX[];
	public short	anchorY[];
	public short	offsetX[];
	public short	offsetY[];
	public short	frameX[];
	public short	frameY[];
	public byte	frameCounts[];
	public short	width[];
	public short	height[];
	public short	frameIds[][];
	/**
	 * For each sequence, the low six bits give frames per second and bit 64 marks a looping
	 * sequence.
	 */
	public byte	speeds[];
	/**
	 * For each sequence frame, bit 2 flips horizontally, bit 1 flips vertically and bit 4 stops
	 * draw from drawing.
	 */
	public byte	flipFlags[][];
	public short	seqWidth[];
	public short	seqHeight[];
	public short	seqOriginX[];
	public byte	offsetsX[][];
	public byte	offsetsY[][];
	public int	x;
	public int	y;
	/**
	 * Index within the current sequence, or the global frame number while sequence is -1.
	 * globalFrame always indexes the per-frame tables.
	 */
	public int	frame;
	public int	globalFrame;
	public int	sequence;
	public int	time;
	public int	startTick;
	public int	flags;
	public byte	sequenceCount;
	public int	endTick;
	public short	frameTotal;

	/**
	 * The tables must be read first because the bounds and flag updates index them. globalFrame is
	 * still 0 here, so the sprite starts on frame 0.
	 */
	public AnimatedSprite(Image image) {
		this.image = image;
		this.load();
		this.sequence = -1;
		this.updateWorldBounds();
		this.updateClipBounds();
		this.updateFlags();
	}

	// Length of one pass through the sequence in milliseconds.
	public final int sequenceDuration(int seq) {
		// With 8 frames at speed 16, this gives 8 * 1000 / 16 = 500 ms. The low six bits of the
		// speed must be nonzero.
		int speed = this.speeds[seq] & 63;
		return this.frameCounts[seq] * 1000 / speed;
	}

	/**
	 * Adds the current frame's sequence offset to x. With no sequence, x is returned unchanged.
	 */
	public final int getPosX() {
		return this.sequence == -1 ? this.x
				: this.x + this.offsetsX[this.sequence][this.frame];
	}

	public final int getPosY() {
		return this.sequence == -1 ? this.y
				: this.y + this.offsetsY[this.sequence][this.frame];
	}

	public final int getBoundsWidth() {
		return this.worldBounds.width;
	}

	public final int getBoundsHeight() {
		return this.worldBounds.height;
	}

	/**
	 * For a sequence, origin and size come from seqOriginX/seqOriginY and seqWidth/seqHeight; the
	 * draw offset in draw uses the same origin.
	 */
	private void computeBounds(Rect bounds, int posX, int posY) {
		short originX;
		short originY;
		short boundsWidth;
		short boundsHeight;
		if (this.sequence == -1) {
			originX = this.frameX[this.globalFrame];
			originY = this.frameY[this.globalFrame];
			boundsWidth = this.frameWidth[this.globalFrame];
			boundsHeight = this.frameHeight[this.globalFrame];
		} else {
			originX = this.seqOriginX[this.sequence];
			originY = this.seqOriginY[this.sequence];
			boundsWidth = this.seqWidth[this.sequence];
			boundsHeight = this.seqHeight[this.sequence];
		}

		// The origin is subtracted, so with posX 100 and origin 10 the rectangle starts at 90.
		bounds.set(posX - originX, posY - originY, boundsWidth, boundsHeight);
	}

	/**
	 * dx starts as frameX minus anchorX. When the horizontal flip bit is set it is mirrored within
	 * the frame width, for example width 20 and dx 5 give 20 - 1 - 5 = 14. It is then reduced by
	 * the sequence offset. dy is handled the same way.
	 */
	private void computeFlippedBounds(Rect bounds, int posX, int posY) {
		int dx = this.frameX[this.globalFrame]
				- this.anchorX[this.globalFrame];
		int dy = this.frameY[this.globalFrame]
				- this.anchorY[this.globalFrame];
		short frameW = this.width[this.globalFrame];
		short frameH = this.height[this.globalFrame];
		if (this.sequence != -1) {
			if ((this.flipFlags[this.sequence][this.frame] & 2) != 0) {
				dx = frameW - 1 - dx;
			}

			if ((this.flipFlags[this.sequence][this.frame] & 1) != 0) {
				dy = frameH - 1 - dy;
			}

			dx -= this.offsetsX[this.sequence][this.frame];
			dy -= this.offsetsY[this.sequence][this.frame];
		}

		bounds.set(posX - dx, posY - dy, frameW, frameH);
	}

	public final boolean isLooping() {
		if (this.sequence == -1) {
			return false;
		} else {
			return (this.speeds[this.sequence] & 64) != 0;
		}
	}

	/**
	 * Sequence numbers outside 0..sequenceCount-1 fall back to -1, which holds globalFrame and
	 * gives a duration of zero. For a valid sequence the frame resets to 0 and the stored time is
	 * re-evaluated against the new startTick.
	 */
	public final void startSequence(int seq, int tick) {
		if (seq < 0 || seq >= this.sequenceCount) {
			seq = -1;
		}

		if (seq == -1) {
			this.sequence = seq;
			this.frame = this.globalFrame;
			this.startTick = tick;
			this.endTick = tick;
			this.updateWorldBounds();
			this.updateClipBounds();
			this.updateFlags();
		} else {
			this.frame = 0;
			this.startTick = tick;
			this.endTick = tick + this.sequenceDuration(seq);
			// This must be assigned before setTime, which does nothing while sequence is -1.
			this.sequence = seq;
			this.setTime(this.time);
			this.updateFrameIndex();
			this.updateWorldBounds();
			this.updateClipBounds();
			this.updateFlags();
		}
	}

	public final void setSequence(int seq) {
		this.startSequence(seq, 0);
	}

	public final int getDuration() {
		return this.endTick - this.startTick;
	}

	// Returns true when the displayed frame changed.
	public final boolean setTime(int newTime) {
		int previousFrame;
		if (this.sequence == -1) {
			return false;
		} else {
			previousFrame = this.frame;
			this.time = newTime;
			// For example, 750 ms since startTick at speed 8 gives 750 * 8 / 1000 = 6 frames.
			int elapsedFrames = (this.time - this.startTick)
					* (this.speeds[this.sequence] & 63) / 1000;
			if ((this.speeds[this.sequence] & 64) != 0) {
				byte count = this.frameCounts[this.sequence];
				// Negative elapsed values still wrap into range. With 4 frames, -1 gives 0 % 4 + 3
				// = 3 and -2 gives -1 % 4 + 3 = 2. Sequences that do not loop clamp to the first
				// or last frame instead.
				this.frame = elapsedFrames < 0 ? (elapsedFrames + 1) % count + count - 1 : elapsedFrames
						% count;
			} else if (elapsedFrames < 0) {
				this.frame = 0;
			} else if (elapsedFrames >= this.frameCounts[this.sequence]) {
				this.frame = this.frameCounts[this.sequence] - 1;
			} else {
				this.frame = elapsedFrames;
			}

			if (previousFrame != this.frame) {
				this.updateFrameIndex();
				this.updateWorldBounds();
				this.updateClipBounds();
				this.updateFlags();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * When drawing at a point other than x, y, the frame rectangle is recomputed for that point.
	 * Frames with flip bit 4 draw nothing and return false. The sequence origin is then
	 * subtracted, as computeBounds does. A flags value of 0 uses the plain region draw, any other
	 * value the transformed draw, and that call's result is returned.
	 */
	public final boolean draw(int drawX, int drawY) {
		this.frameBounds.copyFrom(this.clipBounds);
		if (drawX != this.x || drawY != this.y) {
			this.computeFlippedBounds(this.frameBounds, drawX, drawY);
		}

		if (this.sequence != -1
				&& (this.flipFlags[this.sequence][this.frame] & 4) != 0) {
			return false;
		} else {
			if (this.sequence != -1) {
				this.frameBounds.x -= this.seqOriginX[this.sequence];
				this.frameBounds.y -= this.seqOriginY[this.sequence];
			}

			return this.flags == 0 ? MonopolyCanvas.drawImageRegion(this.image,
					this.frameBounds.x, this.frameBounds.y,
					this.frameBounds.width, this.frameBounds.height,
					this.offsetX[this.globalFrame],
					this.offsetY[this.globalFrame])
					: MonopolyCanvas.drawImageTransformed(this.image,
							this.frameBounds.x, this.frameBounds.y,
							this.frameBounds.width, this.frameBounds.height,
							this.offsetX[this.globalFrame],
							this.offsetY[this.globalFrame], this.flags);
		}
	}

	/**
	 * The extra flags are ORed in for this one draw and then restored. With TILE_FLIP_X, drawX is
	 * moved by the clip rectangle's right gap minus its left gap inside worldBounds. For example,
	 * world x 0 width 40 and clip x 5 width 20 give 40 - 25 - 5 = 10.
	 */
	public final void drawWithFlags(int drawX, int drawY, int extraFlags) {
		int savedFlags = this.flags;
		if ((extraFlags & TILE_FLIP_X) != 0) {
			drawX += this.worldBounds.x + this.worldBounds.width
					- (this.clipBounds.x + this.clipBounds.width)
					- (this.clipBounds.x - this.worldBounds.x);
		}

		this.flags |= extraFlags;
		this.draw(drawX, drawY);
		this.flags = savedFlags;
	}

	private void updateWorldBounds() {
		this.computeBounds(this.worldBounds, this.x, this.y);
	}

	private void updateClipBounds() {
		this.computeFlippedBounds(this.clipBounds, this.x, this.y);
	}

	private void updateFrameIndex() {
		if (this.sequence == -1) {
			this.globalFrame = this.frame;
		} else {
			this.globalFrame = this.frameIds[this.sequence][this.frame];
		}
	}

	private void updateFlags() {
		byte frameFlags;
		this.flags = 0;
		if (this.sequence != -1) {
			if (((frameFlags = this.flipFlags[this.sequence][this.frame]) & 2) != 0) {
				this.flags |= TILE_FLIP_X;
			}

			if ((frameFlags & 1) != 0) {
				this.flags |= TILE_FLIP_Y;
			}
		}
	}

	/**
	 * The reads run in a fixed order: one skipped int, the frame and sequence counts, ten
	 * per-frame short tables, then the per-sequence tables and frame lists. Each table is read in
	 * full before the next, so reordering these loops changes the layout that is expected.
	 */
	private void load() {
		MonopolyCanvas.readInt();
		this.frameTotal = MonopolyCanvas.readByte();
		this.sequenceCount = MonopolyCanvas.readByte();
		this.offsetX = new short[this.frameTotal];
		this.offsetY = new short[this.frameTotal];
		this.width = new short[this.frameTotal];
		this.height = new short[this.frameTotal];
		this.anchorX = new short[this.frameTotal];
		this.anchorY = new short[this.frameTotal];
		this.frameWidth = new short[this.frameTotal];
		this.frameHeight = new short[this.frameTotal];
		this.frameX = new short[this.frameTotal];
		this.frameY = new short[this.frameTotal];

		int i;
		for (i = 0; i < this.frameTotal; i++) {
			this.offsetX[i] = MonopolyCanvas.readShort();
		}

		for (i = 0; i < this.frameTotal; i++) {
			this.offsetY[i] = MonopolyCanvas.readShort();
		}

		for (i = 0; i < this.frameTotal; i++) {
			this.width[i] = MonopolyCanvas.readShort();
		}

		for (i = 0; i < this.frameTotal; i++) {
			this.height[i] = MonopolyCanvas.readShort();
		}

		for (i = 0; i < this.frameTotal; i++) {
			this.anchorX[i] = MonopolyCanvas.readShort();
		}

		for (i = 0; i < this.frameTotal; i++) {
			this.anchorY[i] = MonopolyCanvas.readShort();
		}

		for (i = 0; i < this.frameTotal; i++) {
			this.frameWidth[i] = MonopolyCanvas.readShort();
		}

		for (i = 0; i < this.frameTotal; i++) {
			this.frameHeight[i] = MonopolyCanvas.readShort();
		}

		for (i = 0; i < this.frameTotal; i++) {
			this.frameX[i] = MonopolyCanvas.readShort();
		}

		for (i = 0; i < this.frameTotal; i++) {
			this.frameY[i] = MonopolyCanvas.readShort();
		}

		// With no sequences these arrays stay null, and startSequence maps every number to -1.
		if (this.sequenceCount > 0) {
			this.seqWidth = new short[this.sequenceCount];
			this.seqHeight = new short[this.sequenceCount];
			this.seqOriginX = new short[this.sequenceCount];
			this.seqOriginY = new short[this.sequenceCount];
			this.frameCounts = new byte[this.sequenceCount];
			this.speeds = new byte[this.sequenceCount];

			for (i = 0; i < this.sequenceCount; i++) {
				this.seqWidth[i] = MonopolyCanvas.readShort();
			}

			for (i = 0; i < this.sequenceCount; i++) {
				this.seqHeight[i] = MonopolyCanvas.readShort();
			}

			for (i = 0; i < this.sequenceCount; i++) {
				this.seqOriginX[i] = MonopolyCanvas.readShort();
			}

			for (i = 0; i < this.sequenceCount; i++) {
				this.seqOriginY[i] = MonopolyCanvas.readShort();
			}

			for (i = 0; i < this.sequenceCount; i++) {
				this.frameCounts[i] = MonopolyCanvas.readByte();
			}

			for (i = 0; i < this.sequenceCount; i++) {
				this.speeds[i] = MonopolyCanvas.readByte();
			}

			this.frameIds = new short[this.sequenceCount][];
			this.flipFlags = new byte[this.sequenceCount][];
			this.offsetsX = new byte[this.sequenceCount][];
			this.offsetsY = new byte[this.sequenceCount][];

			for (i = 0; i < this.sequenceCount; i++) {
				byte count = this.frameCounts[i];
				this.frameIds[i] = new short[count];
				this.flipFlags[i] = new byte[count];
				this.offsetsX[i] = new byte[count];
				this.offsetsY[i] = new byte[count];
				int j;
				for (j = 0; j < count; j++) {
					// Frame ids are read as unsigned bytes, so a sequence can refer to global
					// frames 0 to 255.
					this.frameIds[i][j] = (short) (MonopolyCanvas
							.readByte() & 255);
				}

				for (j = 0; j < count; j++) {
					this.flipFlags[i][j] = MonopolyCanvas.readByte();
				}

				for (j = 0; j < count; j++) {
					this.offsetsX[i][j] = MonopolyCanvas.readByte();
				}

				for (j = 0; j < count; j++) {
					this.offsetsY[i][j] = MonopolyCanvas.readByte();
				}
			}
		}

		MonopolyCanvas.closeResource();
	}
}
