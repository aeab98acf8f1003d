package com.cyvitix.gateway_library.models;

/**
 * A temperature reading of an MX tag, sent as MXTempData.
 */
public class MXTempData extends ProbeReading {
}
