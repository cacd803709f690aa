package com.raltaro.api.utils.gbm;

/**
 * Provider of BI attribute metadata. No BI server supplies it yet.
 */
public interface BIAttributeProvider {
}
