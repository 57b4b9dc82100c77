/*
 * An empty subclass of ServerException, distinct only by its type.
 */
package com.dalvavan.microserver.adapter;

import com.dalvavan.microserver.ServerException;

public class Adapter  extends ServerException {
}
