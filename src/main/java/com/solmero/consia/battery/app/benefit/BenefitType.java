/*
 * Selects which calculation BenefitFactory runs: app refresh or Wifi.
 */
package com.solmero.consia.battery.app.benefit;

public enum BenefitType {
    APP_REFRESH,
    WIFI;
}
