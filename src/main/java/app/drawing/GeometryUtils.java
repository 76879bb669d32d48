package app.drawing;

import android.graphics.PointF;

import java.util.List;

public class GeometryUtils {

	/**
	 * Adds two points at distance length on either side of target along the given slope; a null
	 * slope offsets horizontally.
	 */
	public static void addPerpendicularPoints(PointF target, float length, Double slope, List<PointF> list) {
		float x = length;
		float y = 0;
		if (slope != null) {
			float radians = (float) Math.atan(slope);
			x = (float) (length * Math.cos(radians));
			y = (float) (length * Math.sin(radians));
		}
		list.add(new PointF(target.x + x, target.y + y));
		list.add(new PointF(target.x - x, target.y - y));
	}

	/**
	 * Euclidean distance between two points
	 */
	public static float distance(PointF a, PointF b) {
		return (float) Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
	}

	/**
	 * Returns the quadrant of the B point from the A point
	 */
	public static int quadrant(PointF a, PointF b) {
		// Returns -1 whenever b shares an x or a y coordinate with a.
		if (a.x > b.x && a.y > b.y) {
			return 4;
		}
		else if (a.x > b.x && a.y < b.y) {
			return 1;
		}
		else if (a.x < b.x && a.y > b.y) {
			return 3;
		}
		else if (a.x < b.x && a.y < b.y) {
			return 2;
		}
		return -1;
	}

	/**
	 * Returns the adjusted angle for the specified quadrant.
	 */
	public static double angleForSector(double radians, int sector) {
		// A negative atan result is shifted by 90 degrees, e.g. -π/4 becomes π/4, before whole
		// quarter turns are added for the sector.
		if (radians < 0d) {
			radians += Math.PI / 2d;
		}
		return radians + (sector - 1) * Math.PI / 2d;
	}

	/**
	 * Converts the chosen angle radians to degrees.
	 */
	public static double radiansToDegrees(double radians) {
		return radians / (2d * Math.PI) * 360d;
	}

}
