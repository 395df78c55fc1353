package tinbrain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resource manager. Strings have their own id space; images, sounds and tables share one.
 * Everything lies under /res: strings.txt (id and text per line), images.txt (id, width, height,
 * shape and colour per line: the images are plain shapes made here), id.tab (a table: "row:
 * values" per line, rows left out are -1) and id.wav (a sound). Record stores hold int arrays.
 */
public final class RM {
	private static String[]		sStrings	= new String[0];
	private static String[]		sVarTexts	= new String[0];	// filled texts of prepareVarText (null if not prepared)
	private static Hashtable	sImages		= new Hashtable();	// id -> int[] { width, height, shape, colour }
	private static Hashtable	sCache		= new Hashtable();	// id -> int[][] { { width, height }, values }; -1 - id -> Image
	private static Hashtable	sStores		= new Hashtable();	// record store id -> int[]

	// shapes of the placeholder images
	public static final int	SHAPE_RECT	= 0;
	public static final int	SHAPE_OVAL	= 1;
	public static final int	SHAPE_UP	= 2;
	public static final int	SHAPE_DOWN	= 3;
	public static final int	SHAPE_LEFT	= 4;
	public static final int	SHAPE_RIGHT	= 5;

	private RM() {
	}

	/**
	 * loads the strings and the image list
	 */
	static void init() {
		sCache.clear();
		sStores.clear();
		sImages.clear();
		String[] lines = readLines("/res/strings.txt");
		int max = 0;
		for (int i = 0; i < lines.length; i++) {
			max = Math.max(max, Integer.parseInt(lines[i].substring(0, lines[i].indexOf(' '))) + 1);
		}
		sStrings = new String[max];
		sVarTexts = new String[max];
		for (int i = 0; i < lines.length; i++) {
			int space = lines[i].indexOf(' ');
			sStrings[Integer.parseInt(lines[i].substring(0, space))] = unescape(lines[i].substring(space + 1));
		}
		lines = readLines("/res/images.txt");
		for (int i = 0; i < lines.length; i++) {
			int[] v = parseInts(lines[i]);
			sImages.put(new Integer(v[0]), new int[] { v[1], v[2], v[3], v[4] });
		}
	}

	private static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				c = '\n';
				i++;
			}
			b.append(c);
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- text files

	static InputStream openStream(String name) {
		return RM.class.getResourceAsStream(name);
	}

	/**
	 * @return the lines of a UTF-8 text resource, without blank lines and # comment lines; none
	 *         if there is no such resource
	 */
	static String[] readLines(String name) {
		Vector v = new Vector();
		try {
			InputStream in = openStream(name);
			if (in == null) {
				return new String[0];
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				out.write(c);
			}
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end == -1) {
					end = text.length();
				}
				String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
				String trimmed = line.trim();
				if (trimmed.length() > 0 && trimmed.charAt(0) != '#') {
					v.addElement(line);
				}
				start = end + 1;
			}
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + name);
		}
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	/**
	 * @return the numbers of a line (decimal or 0x hex), up to a # comment
	 */
	static int[] parseInts(String line) {
		int comment = line.indexOf('#');
		if (comment != -1) {
			line = line.substring(0, comment);
		}
		Vector v = new Vector();
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) <= ' ') {
				i++;
			}
			int start = i;
			while (i < line.length() && line.charAt(i) > ' ') {
				i++;
			}
			if (i > start) {
				String n = line.substring(start, i);
				v.addElement(new Integer(n.startsWith("0x") ? (int) Long.parseLong(n.substring(2), 16) : Integer.parseInt(n)));
			}
		}
		int[] values = new int[v.size()];
		for (int n = 0; n < values.length; n++) {
			values[n] = ((Integer) v.elementAt(n)).intValue();
		}
		return values;
	}

	// ---------------------------------------------------------------- strings

	/**
	 * @return the string with this id, with its placeholders filled if prepareVarText was called
	 */
	public static String t(int id) {
		if (id < 0 || id >= sStrings.length || sStrings[id] == null) {
			return "";
		}
		return sVarTexts[id] != null ? sVarTexts[id] : sStrings[id];
	}

	/**
	 * @return whether the string has placeholders (%0, %1, ...)
	 */
	public static boolean isVarText(int id) {
		return id >= 0 && id < sStrings.length && sStrings[id] != null && sStrings[id].indexOf('%') != -1;
	}

	/**
	 * fills the placeholders %0, %1, ... of a string; t(id) returns the result
	 */
	public static void prepareVarText(int id, String... values) {
		String s = sStrings[id];
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) - '0' < values.length) {
				b.append(values[s.charAt(++i) - '0']);
			} else {
				b.append(c);
			}
		}
		sVarTexts[id] = b.toString();
	}

	/**
	 * replaces a string
	 */
	public static void setString(int id, String s) {
		sStrings[id] = s;
		sVarTexts[id] = null;
	}

	// ---------------------------------------------------------------- tables and images

	/**
	 * @return the size and the values of a table (row by row) or an image (its ARGB pixels);
	 *         width and height 0 if the id has none
	 */
	private static int[][] load(int id) {
		Integer key = new Integer(id);
		int[][] o = (int[][]) sCache.get(key);
		if (o == null) {
			int[] def = (int[]) sImages.get(key);
			if (def != null) {
				o = new int[][] { { def[0], def[1] }, createShape(def[0], def[1], def[2], def[3]) };
			} else {
				o = loadTable(id);
			}
			sCache.put(key, o);
		}
		return o;
	}

	private static int[][] loadTable(int id) {
		String[] lines = readLines("/res/" + id + ".tab");
		int[][] rows = new int[0][];
		int width = 0;
		for (int i = 0; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			int row = Integer.parseInt(lines[i].substring(0, colon).trim());
			if (row >= rows.length) {
				int[][] grown = new int[row + 1][];
				System.arraycopy(rows, 0, grown, 0, rows.length);
				rows = grown;
			}
			rows[row] = parseInts(lines[i].substring(colon + 1));
			width = Math.max(width, rows[row].length);
		}
		int[] table = new int[width * rows.length];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < width; c++) {
				table[r * width + c] = rows[r] != null && c < rows[r].length ? rows[r][c] : -1;
			}
		}
		return new int[][] { { width, rows.length }, table };
	}

	/**
	 * @return a table value
	 */
	public static int getValue(int id, int row, int column) {
		int[][] t = load(id);
		return t[1][row * t[0][0] + column];
	}

	/**
	 * @return a value of a one column table
	 */
	public static int getValue(int id, int index) {
		return load(id)[1][index];
	}

	/**
	 * @return the width of an image or the column count of a table (0 if the id has none)
	 */
	public static int getWidth(int id) {
		return load(id)[0][0];
	}

	/**
	 * @return the height of an image or the row count of a table (0 if the id has none)
	 */
	public static int getHeight(int id) {
		return load(id)[0][1];
	}

	/**
	 * @return the values of a table row by row, or the ARGB pixels of an image (shared: read only)
	 */
	public static int[] getInts(int id) {
		return load(id)[1];
	}

	/**
	 * @return the pixels of an image in ARGB 4444
	 */
	public static short[] getShorts(int id) {
		int[] argb = getInts(id);
		short[] pixels = new short[argb.length];
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			pixels[i] = (short) (((c >>> 16) & 0xf000) | ((c >> 12) & 0xf00) | ((c >> 8) & 0xf0) | ((c >> 4) & 0xf));
		}
		return pixels;
	}

	public static Image getImage(int id) {
		Integer key = new Integer(-1 - id);
		Image image = (Image) sCache.get(key);
		if (image == null) {
			image = Image.createRGBImage(getInts(id), getWidth(id), getHeight(id), true);
			sCache.put(key, image);
		}
		return image;
	}

	/**
	 * makes a placeholder image: a plain shape of one colour
	 * 
	 * @return the ARGB pixels, transparent outside the shape
	 */
	static int[] createShape(int w, int h, int shape, int argb) {
		int[] image = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// position relative to the centre, -1024..1024 on both axes
				int u = ((2 * x + 1 - w) << 10) / w;
				int v = ((2 * y + 1 - h) << 10) / h;
				boolean inside;
				switch (shape) {
					case SHAPE_OVAL:
						inside = u * u + v * v <= 1 << 20;
						break;
					case SHAPE_UP:
						inside = Math.abs(u) <= (v + 1024) >> 1;
						break;
					case SHAPE_DOWN:
						inside = Math.abs(u) <= (1024 - v) >> 1;
						break;
					case SHAPE_LEFT:
						inside = Math.abs(v) <= (u + 1024) >> 1;
						break;
					case SHAPE_RIGHT:
						inside = Math.abs(v) <= (1024 - u) >> 1;
						break;
					default:
						inside = true;
				}
				image[y * w + x] = inside ? 0xff000000 | argb : 0;
			}
		}
		return image;
	}

	// ---------------------------------------------------------------- rectangles

	/**
	 * stores a rectangle as x1, y1, x2, y2
	 */
	public static void setRect(int[] rect, int x, int y, int w, int h) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = x + w;
		rect[3] = y + h;
	}

	/**
	 * @return whether two x1, y1, x2, y2 rectangles overlap
	 */
	public static boolean intersects(int[] a, int[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	// ---------------------------------------------------------------- record stores

	private static String storeName(int store) {
		return "store" + store;
	}

	/**
	 * @return the ints kept in a record store, or null if it holds none
	 */
	public static int[] getRMSInts(int store) {
		int[] values = (int[]) sStores.get(new Integer(store));
		if (values != null) {
			return values;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName(store), true);
			try {
				if (rs.getNumRecords() == 0) {
					return null;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				values = new int[in.readInt()];
				for (int i = 0; i < values.length; i++) {
					values[i] = in.readInt();
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
		sStores.put(new Integer(store), values);
		return values;
	}

	/**
	 * sets the ints of a record store; saveStore writes them
	 */
	public static void setRMS(int store, int[] values) {
		sStores.put(new Integer(store), values);
	}

	public static void saveStore(int store) {
		int[] values = (int[]) sStores.get(new Integer(store));
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(values.length);
			for (int i = 0; i < values.length; i++) {
				out.writeInt(values[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(storeName(store), true);
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// the phone's storage is full or broken: the data stays in memory only
		}
	}
}
