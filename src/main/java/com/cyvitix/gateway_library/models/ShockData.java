package com.cyvitix.gateway_library.models;

/**
 * A shock (jerk) summary of a tag, sent as JerkData.
 */
public class ShockData extends ShockSummary {
}
