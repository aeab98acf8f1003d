package com.cyvitix.gateway_library.models;

/**
 * A probe temperature reading, sent as MXProbeData.
 */
public class ProbeData extends ProbeReading {
}
