package com.fenrino.adas;

/**
 * Common base of the SDK's entry classes (ADASInterface, LicenseInterface). It holds no state of its own.
 */
public class SmartADAS {
}
