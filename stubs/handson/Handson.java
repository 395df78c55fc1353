package handson;

import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the publisher's Handson SDK, which is not available. It offers only the members
 * the game calls and answers as an unpaid copy: the demo is active in every run of the program,
 * there is no outro screen and it takes no part in conditions, menu changes or menu actions.
 */
public final class Handson {
	// nothing in the program sets this; the demo check answers true while it is false
	private static boolean sPaid = false;

	private Handson() {
	}

	/**
	 * @return true while the program runs as the demo
	 */
	public static boolean demoIsActive() {
		return !sPaid;
	}

	/**
	 * @return 0: the SDK has no say in the condition
	 */
	public static int evaluateCondition$255f288(int cond) {
		return 0;
	}

	/**
	 * @return false: the SDK draws no outro screen
	 */
	public static boolean menuDrawOutroScreen(Graphics g, int menuID) {
		return false;
	}

	/**
	 * @return false: the SDK handles no menu action
	 */
	public static boolean performMenuAction$255f299(int key) {
		return false;
	}

	public static void prepareMenuChange$255f295(int menuID) {
	}

	public static void onLanguageChanged() {
	}

	/**
	 * @return true: the SDK never holds the music back
	 */
	public static boolean resumeMusic() {
		return true;
	}
}
