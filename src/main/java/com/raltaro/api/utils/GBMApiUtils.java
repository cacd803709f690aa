package com.raltaro.api.utils;

/**
 * Raltaro API helper that the sync manager holds for its callers.
 */
public class GBMApiUtils {
}
