package unnamed;

/**
 * Plain rectangle; sizes are kept as given, negative or zero included.
 */
public final class Rect {
	public int	x;
	public int	y;
	public int	width;
	public int	height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void copyFrom(Rect r) {
		set(r.x, r.y, r.width, r.height);
	}

	// Negative dx/dy grow the rect; src may be this.
	public void copyInset(Rect src, int dx, int dy) {
		set(src.x + dx, src.y + dy, src.width - 2 * dx, src.height - 2 * dy);
	}

	// Clips this to r and tells whether anything is left.
	public boolean intersects(Rect r) {
		int nx = Math.max(x, r.x);
		int ny = Math.max(y, r.y);
		int nr = Math.min(x + width, r.x + r.width);
		int nb = Math.min(y + height, r.y + r.height);
		set(nx, ny, Math.max(0, nr - nx), Math.max(0, nb - ny));
		return width > 0 && height > 0;
	}

	// Same test without changing this; touching edges do not count.
	public boolean overlaps(Rect r) {
		return x < r.x + r.width && r.x < x + width && y < r.y + r.height && r.y < y + height;
	}
}
