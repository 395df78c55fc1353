package tinbrain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ResourcesTest {
	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@Test
	public void stringsAndVarTexts() {
		assertEquals("", RM.t(7));
		assertEquals("", RM.t(-1));
		assertEquals("", RM.t(100000));
		assertTrue(RM.isVarText(16));
		assertFalse(RM.isVarText(20));
		assertFalse(RM.isVarText(7));
		assertEquals("Round %0 of %1", RM.t(16));
		RM.prepareVarText(16, "2", "5");
		assertEquals("Round 2 of 5", RM.t(16));
		RM.prepareVarText(16, "3", "5");
		assertEquals("Round 3 of 5", RM.t(16));
		RM.setString(16, "Last round");
		assertEquals("Last round", RM.t(16));
		assertFalse(RM.isVarText(16));
	}

	@Test
	public void tablesImagesAndRects() {
		assertEquals(25, RM.getWidth(82));
		assertEquals(47, RM.getHeight(82));
		assertEquals(-1, RM.getValue(82, 11, 0));
		assertEquals(139, RM.getValue(82, 39, 0));
		assertEquals(128, RM.getWidth(6));
		assertEquals(40, RM.getHeight(6));
		// the sky rule's excluded end: neither image nor table
		assertEquals(0, RM.getWidth(46));
		assertEquals(0, RM.getHeight(46));
		short[] land = RM.getShorts(50);
		assertEquals(176 * 110, land.length);
		assertEquals(0, land[0]);
		assertEquals((short) 0xF863, land[109 * 176 + 88]);
		int[] a = new int[4];
		int[] b = new int[4];
		RM.setRect(a, 10, 20, 30, 40);
		assertArrayEquals(new int[] { 10, 20, 40, 60 }, a);
		RM.setRect(b, 39, 59, 5, 5);
		assertTrue(RM.intersects(a, b) && RM.intersects(b, a));
		RM.setRect(b, 40, 20, 5, 5);
		assertFalse(RM.intersects(a, b) || RM.intersects(b, a));
		RM.setRect(b, 10, 60, 5, 5);
		assertFalse(RM.intersects(a, b) || RM.intersects(b, a));
	}

	@Test
	public void recordStoresOutliveTheProgram() throws Exception {
		RM.setRMS(7, new int[] { 1, -2, 300000 });
		RM.saveStore(7);
		RM.setRMS(8, new int[] { 4 });
		Phone.restart();
		assertArrayEquals(new int[] { 1, -2, 300000 }, RM.getRMSInts(7));
		assertNull(RM.getRMSInts(8));
		assertNull(RM.getRMSInts(9));
	}

	static String broken(String text, int width) {
		int[] lines = new int[40];
		String s = "";
		for (int i = 0, n = Menu.breakLine(lines, 0, text, width); i < n; i++) {
			s += (i > 0 ? "|" : "") + text.substring(lines[i * 2], lines[i * 2 + 1]);
		}
		return s;
	}

	@Test
	public void breakLineAtSpacesAndLineBreaks() {
		int w = GCanvas.getStringWidth("aa bb", 0);
		assertEquals("aa bb|cc", broken("aa bb cc", w));
		assertEquals("aa|bb|cc", broken("aa bb cc", w - 1));
		assertEquals("aa||bb cc", broken("aa\n\nbb cc", 1000));
		assertEquals("a|verylongword|b", broken("a verylongword b", GCanvas.getStringWidth("a b", 0)));
	}
}
