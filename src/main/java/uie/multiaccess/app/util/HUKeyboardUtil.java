/*
 * Groups the keyboard type choices, input flags that carry distinct bit values (1, 2, 4), and a
 * callback interface that reports a finished or cancelled text edit.
 */
package uie.multiaccess.app.util;

public final class HUKeyboardUtil {
	
	public enum KeyboardType {
		TEXT, NUMERIC, PHONE
	}
	
	public enum KeyboardFlag {
		DO_NOT_SUGGEST(0x01), EMAIL(0x02), PASSWORD(0x04);
		
		private int value;
		
		KeyboardFlag(int val) {
			value = val;
		}
		
		public int getValue() {
			return this.value;
		}
	}
	
	public static interface EditResponseListener {
		
		void editingComplete(String text);
		
		void editingCanceled(int c, String s, String t);
		
	}
	
}
