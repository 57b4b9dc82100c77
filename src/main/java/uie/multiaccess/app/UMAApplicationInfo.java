package uie.multiaccess.app;

import android.util.SparseArray;

/**
 * Holds an application's properties keyed by the PROP_APP_* constants; the getters read them back
 * with a fallback default.
 */
public class UMAApplicationInfo {
	public static final int PROP_APP_ID = 1;
	public static final int PROP_APP_NAME = 2;
	public static final int PROP_APP_VENDOR = 3;
	public static final int PROP_APP_DESCRIPTION = 4;
	public static final int PROP_APP_CATEGORY = 5;
	public static final int PROP_APP_URL = 6;
	
	public static final int PROP_APP_ICON_URL = 8;
	public static final int PROP_APP_NEW = 9;
	
	public static final int PROP_APP_PACKAGE = 10;
	public static final int PROP_APP_ACTIVITY = 11;
	public static final int PROP_APP_DEV2 = 12;
	public static final int PROP_APP_RECMD = 13;
	public static final int PROP_APP_DATE = 14;
	public static final int PROP_APP_DRIVE = 15;
	private SparseArray<Object> properties = new SparseArray<Object>();
	
	
	/**
	 * searches the value of a known symbolic property.
	 * @param property symbolic property (one of the {@code PROP_APP_*} flags)
	 * @param defval default value to return if no such property is defined
	 * @return the {@code toString} value of the property or the default value if not defined
	 */
	public String getStringProperty(int property, String defval) {
		Object value = properties.get(property);
		return (value != null ? value.toString() : defval);
	}
	/**
	 * Returns the default whenever the stored value is missing or is not an Integer, so the result
	 * is never null.
	 */
	public Integer getIntegerProperty(int property, int defvalue) {
		Object value = properties.get(property);
		return (value == null || !(value instanceof Integer) ? Integer.valueOf(defvalue) : (Integer) value);
	}
	
	 
	/**
	 * searches the value of a known symbolic property.
	 * @param property symbolic property (one of the {@code PROP_APP_*} flags)
	 * @param defval default value to return if no such boolean property is defined
	 * @return the boolean value of the property or the default value if not defined
	 */
	public boolean getBoolProperty(int property, boolean defval) {
		Object value = properties.get(property);
		return (value == null || !(value instanceof Boolean) ? defval : (Boolean) value);
	}


	/**
   * Sets an application property.
   * 
   * @param property
   *          symbolic property (one of the {@code PROP_APP_*} flags)
   * @param value
   *          the value to associate with the symbolic property
   * @return This object for method chaining
   */
  public UMAApplicationInfo setProperty(int property, Object value) {
    // Replaces any earlier value for the same key. A null value makes every getter return its
    // default.
    properties.put(property, value);
    return this;

  }


}
