/*
 * Holds one label string with an array of value strings; both are set in the constructor and
 * returned exactly as stored.
 */
package uie.multiaccess.widget.internal.touchkeyboard;

public class LabeledValues {

	private String label;
	private String[] values;

	public LabeledValues(String label, String[] values) {
		this.label = label;
		this.values = values;
		
	}

	public String getLabel() {
		return label;
	}

	public String[] getValues() {
		return values;
	}

	
}
