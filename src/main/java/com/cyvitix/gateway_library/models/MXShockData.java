package com.cyvitix.gateway_library.models;

/**
 * A shock summary of an MX tag, sent as MXShockData.
 */
public class MXShockData extends ShockSummary {
}
