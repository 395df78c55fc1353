/*
 * Checks GCanvas fixed-point helpers against hand-worked values. In mul, div, sqr and sqrt, 1024
 * stands for 1.0. In sin, cos and mathAtan2Unit a full turn is 1024 steps, while Game.atan2,
 * fastSin and fastCos take degrees, and all sines and cosines are scaled by 1024. Further tests
 * cover wrapping, clamping, easing, distance to a segment, seeded random numbers, shuffles, and an
 * AutoBezier through four points.
 */
package tinbrain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import game.Game;
import tinbrain.math3d.AutoBezier;
import tinbrain.math3d.Point2D;

public class MathTest {
	@Test
	public void fixedPointMulDivSqrSqrt() {
		// 1.5 times 2.0 gives 3.0.
		assertEquals(3072, GCanvas.mul(1536, 2048));
		// 1024 times 10240000 is above the int range, so the exact result shows the product does
		// not overflow.
		assertEquals(-10240000, GCanvas.mul(-1024, 10240000));
		assertEquals(1536, GCanvas.div(3072, 2048));
		// 5120000 over 10240000 is 0.5, that is 512.
		assertEquals(512, GCanvas.div(5120000, 10240000));
		assertEquals(-1024, GCanvas.div(10240000, -10240000));
		assertEquals(9216, GCanvas.sqr(3072));
		// 3.0 and 4.0 give a hypotenuse of 5.0, that is 5120.
		assertEquals(5120, GCanvas.sqrt(GCanvas.sqr(3072) + GCanvas.sqr(4096)));
		for (int d : new int[] { 0, 1, 7, 176, 1000 }) {
			// d * d << 10 is d squared in fixed point. For d = 1000 that is 1024000000, still
			// within int, and the root shifted back gives d.
			assertEquals(d, GCanvas.sqrt(d * d << 10) >> 10);
		}
	}

	@Test
	public void anglesInStepsAndDegrees() {
		int[] steps = { 0, 128, 256, 512, 768, -256, 1280 };
		int[] sin = { 0, 724, 1024, 0, -1024, -1024, 1024 };
		// 128 steps is 45 degrees, where 724 is about 0.707. -256 and 1280 show that negative
		// steps and steps past a full turn wrap.
		int[] cos = { 1024, 724, 0, -1024, 0, 0, 0 };
		for (int i = 0; i < steps.length; i++) {
			assertEquals(sin[i], GCanvas.sin(steps[i]));
			assertEquals(cos[i], GCanvas.cos(steps[i]));
		}
		assertEquals(0, GCanvas.mathAtan2Unit(0, 5));
		assertEquals(256, GCanvas.mathAtan2Unit(5, 0));
		assertEquals(-256, GCanvas.mathAtan2Unit(-5, 0));
		// Arguments are y then x, so (5, -5) is 135 degrees, or 384 steps.
		assertEquals(384, GCanvas.mathAtan2Unit(5, -5));
		assertEquals(512, GCanvas.mathAtan2Unit(0, -5));
		// ground rising to the right (screen y down): the rollerball needs a negative angle
		assertEquals(-128, GCanvas.mathAtan2Unit(-5, 5));
		// The same direction in degrees is -45.
		assertEquals(-45, Game.atan2(-5, 5));
		assertEquals(1024, Game.fastSin(90));
		assertEquals(-1024, Game.fastSin(-90));
		assertEquals(-1024, Game.fastCos(180));
		Point2D p = new Point2D();
		p.set(3, -4);
		p.unit();
		// (3, -4) has length 5, so the unit vector is 0.6 and -0.8, truncated to 614 and -819.
		assertEquals(614, p.x);
		assertEquals(-819, p.y);
		p.set(0, 0);
		p.unit();
		// A zero vector must give coordinates summing to 0 and throw nothing.
		assertEquals(0, p.x + p.y);
	}

	@Test
	public void wrapsClampsEasingAndSegmentDistance() {
		// The range 0..3 is inclusive: one past the top wraps to 0, and one below the bottom wraps
		// to 3.
		assertEquals(0, GCanvas.mathWrap(4, 0, 3));
		assertEquals(3, GCanvas.mathWrap(3, 0, 3));
		assertEquals(3, GCanvas.mathWrap(-1, 0, 3));
		// The top of 360 is exclusive: -10 gives 350, -360 gives 0 and 725 gives 5.
		assertEquals(350, GCanvas.mathModWrap(-10, 0, 360));
		assertEquals(0, GCanvas.mathModWrap(-360, 0, 360));
		assertEquals(5, GCanvas.mathModWrap(725, 0, 360));
		assertEquals(0, GCanvas.clamp(-1, 0, 3));
		assertEquals(3, GCanvas.clamp(3, 0, 3));
		assertEquals(3, GCanvas.clamp(9, 0, 3));
		for (int mode = 0; mode < 4; mode++) {
			// In every mode the lambda clamps to 0..1024 and never drops as t rises.
			assertEquals(0, GCanvas.ipGetLambda(-50, mode));
			assertEquals(1024, GCanvas.ipGetLambda(1024, mode));
			assertEquals(1024, GCanvas.ipGetLambda(5000, mode));
			for (int t = 1; t <= 1024; t++) {
				assertTrue(GCanvas.ipGetLambda(t, mode) >= GCanvas.ipGetLambda(t - 1, mode));
			}
		}
		// At the middle, mode 1 is below linear and mode 2 above. Mode 3 is below in the first
		// quarter and above in the last.
		assertTrue(GCanvas.ipGetLambda(512, 1) < 512);
		assertTrue(GCanvas.ipGetLambda(512, 2) > 512);
		assertTrue(GCanvas.ipGetLambda(256, 3) < 256 && GCanvas.ipGetLambda(768, 3) > 768);
		// A point 30 above the segment's middle is 30 away. Past an end, the distance is to that
		// end: (-40, -30) and (130, 40) are each 50 away. A zero-length segment gives the plain
		// distance. In the last case the nearest end is (0, 102400), 60000 across and 80000 down,
		// giving 100000.
		assertEquals(30, GCanvas.distanceFromLineToPoint(50, 30, 0, 0, 100, 0));
		assertEquals(50, GCanvas.distanceFromLineToPoint(-40, -30, 0, 0, 100, 0));
		assertEquals(50, GCanvas.distanceFromLineToPoint(130, 40, 0, 0, 100, 0));
		assertEquals(5, GCanvas.distanceFromLineToPoint(13, 14, 10, 10, 10, 10));
		assertEquals(100000, GCanvas.distanceFromLineToPoint(60000, 182400, 0, 0, 0, 102400));
	}

	@Test
	public void randomRangesSeedsAndShuffles() {
		GCanvas.setRandomSeed(42);
		int[] first = new int[300];
		for (int i = 0; i < first.length; i++) {
			// The upper bound is exclusive, so 300 draws give values from -3 to 3, and both ends
			// must appear.
			first[i] = GCanvas.getRandom(-3, 4);
			assertTrue(first[i] >= -3 && first[i] < 4);
		}
		int[] sorted = first.clone();
		Arrays.sort(sorted);
		assertEquals(-3, sorted[0]);
		assertEquals(3, sorted[299]);
		// Reseeding with 42 repeats the same sequence.
		GCanvas.setRandomSeed(42);
		for (int i = 0; i < first.length; i++) {
			assertEquals(first[i], GCanvas.getRandom(-3, 4));
		}
		// An empty or reversed range returns the lower bound.
		assertEquals(5, GCanvas.getRandom(5, 5));
		assertEquals(5, GCanvas.getRandom(5, 2));
		// Asking for all 10 values of 10..19 returns each one exactly once.
		int[] all = GCanvas.getUniqueRandomValues(10, 20, 10);
		Arrays.sort(all);
		assertArrayEquals(new int[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 }, all);
		int moved = 0;
		for (int n = 0; n < 30; n++) {
			int[] some = GCanvas.getUniqueRandomValues(10, 20, 4);
			for (int i = 0; i < 4; i++) {
				assertTrue(some[i] >= 10 && some[i] < 20);
				for (int j = 0; j < i; j++) {
					assertTrue(some[i] != some[j]);
				}
			}
			int[] a = { 1, 2, 3, 4, 5, 6 };
			GCanvas.shuffle(a);
			// Bit 1 records that the first slot moved at least once and bit 2 that the last did,
			// so 3 means both ends moved.
			moved |= (a[0] != 1 ? 1 : 0) | (a[5] != 6 ? 2 : 0);
			Arrays.sort(a);
			assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, a);
		}
		assertEquals(3, moved);
	}

	@Test
	public void bezierPassesThroughItsPointsAndClamps() {
		int[][] pts = { { 0, 0 }, { 1000, 500 }, { 2000, -300 }, { 3000, 0 } };
		for (boolean closed : new boolean[] { false, true }) {
			AutoBezier b = new AutoBezier(512, closed);
			b.initBlank(4);
			for (int i = 0; i < 4; i++) {
				b.setPoint(i, pts[i][0], pts[i][1]);
			}
			b.calculateWeights();
			Point2D p = new Point2D();
			// The curve passes through a control point at each multiple of 1024. A closed curve
			// has one more segment, and i % 4 maps its end back to the first point.
			for (int i = 0; i <= b.mNumSegments; i++) {
				b.getPoint2D(1024 * i, p);
				assertArrayEquals(pts[i % 4], new int[] { p.x, p.y });
			}
			// Parameters below 0 clamp to the start. Parameters past the end clamp to the last
			// point, which on a closed curve is the start.
			b.getPoint2D(-100, p);
			assertArrayEquals(pts[0], new int[] { p.x, p.y });
			b.getPoint2D(9000, p);
			assertArrayEquals(pts[closed ? 0 : 3], new int[] { p.x, p.y });
		}
	}
}
