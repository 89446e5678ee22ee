/*
 * Stand-in for JNA's WinReg (jna-platform needs Windows): only the root key that the CA uses.
 */
package com.sun.jna.platform.win32;

public interface WinReg {

    /**
     * A String here; in JNA it is an HKEY handle.
     */
    String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
}
