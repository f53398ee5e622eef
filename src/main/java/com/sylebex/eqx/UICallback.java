/*
 * One-method callback; the splash code passes it to FirstRun and Loading.
 */
package com.sylebex.eqx;

public interface UICallback {
    public Object obj = null;

    public void callBack(Object obj);

}
