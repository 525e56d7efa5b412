/*
 * The three app modes; each constant's name() is matched as text against a stored mode column.
 */
package com.solmero.consia.battery.app.benefit.impl;

public enum AppMode {

    MANAGE,
    BLOCK,
    ALLOW;

}
