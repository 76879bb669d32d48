/*
 * Pins GeometryUtils' results with worked cases: perpendicular points with and without a slope,
 * distance, the quadrant numbering, and sector angles in radians and degrees.
 */
package app.drawing;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryUtilsTest {

    @Test
    public void pointsOnASlopeDistanceQuadrantAndAngle() {
        List<PointF> points = new ArrayList<>();
        // Slope 1 and distance √2 give offsets of (±1, ±1), so the points land at (11, 11) and (9,
        // 9). The positive one is added first.
        GeometryUtils.addPerpendicularPoints(new PointF(10, 10), (float) Math.sqrt(2), 1d, points);
        assertPoint(11, 11, points.get(0));
        assertPoint(9, 9, points.get(1));
        // A 3-4-5 triangle: dx 3, dy 4, distance 5.
        assertEquals(5f, GeometryUtils.distance(new PointF(1, 1), new PointF(4, 5)), 1e-5);
        // Quadrant numbers as these cases fix them: larger x and y is 2, smaller x with larger y
        // is 1, larger x with smaller y is 3, smaller x and y is 4.
        assertEquals(2, GeometryUtils.quadrant(new PointF(0, 0), new PointF(1, 1)));
        // π/4 in sector 2 gives 3π/4, which is 135 degrees.
        double angle = GeometryUtils.angleForSector(Math.PI / 4, 2);
        assertEquals(3 * Math.PI / 4, angle, 1e-9);
        assertEquals(135d, GeometryUtils.radiansToDegrees(angle), 1e-9);
    }

    @Test
    public void noSlopeOtherQuadrantsSharedAxisAndNegativeAngle() {
        List<PointF> points = new ArrayList<>();
        // With no slope, the points sit 3 to either side along x, and y is unchanged.
        GeometryUtils.addPerpendicularPoints(new PointF(10, 10), 3, null, points);
        assertPoint(13, 10, points.get(0));
        assertPoint(7, 10, points.get(1));
        PointF a = new PointF(0, 0);
        assertEquals(1, GeometryUtils.quadrant(a, new PointF(-1, 1)));
        assertEquals(3, GeometryUtils.quadrant(a, new PointF(1, -1)));
        assertEquals(4, GeometryUtils.quadrant(a, new PointF(-1, -1)));
        // A point that shares either axis with a has no quadrant and gives -1.
        assertEquals(-1, GeometryUtils.quadrant(a, new PointF(0, 1)));
        assertEquals(-1, GeometryUtils.quadrant(a, new PointF(1, 0)));
        // A negative angle in sector 1 comes back as its positive size.
        assertEquals(Math.PI / 4, GeometryUtils.angleForSector(-Math.PI / 4, 1), 1e-9);
    }

    private static void assertPoint(float x, float y, PointF point) {
        assertEquals(x, point.x, 1e-4);
        assertEquals(y, point.y, 1e-4);
    }
}
