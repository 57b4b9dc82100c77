// Stand-in for the navigation engine's routing failure (com.ellaza.navi.RouterErrorInfo).
package com.ellaza.navi;

public class RouterErrorInfo {
    public int errCode;

    RouterErrorInfo(int errCode) {
        this.errCode = errCode;
    }
}
