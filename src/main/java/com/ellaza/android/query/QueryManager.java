/*
 * A public class that declares no fields or methods.
 */
package com.ellaza.android.query;

public class QueryManager {
}
