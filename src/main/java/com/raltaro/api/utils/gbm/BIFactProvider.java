package com.raltaro.api.utils.gbm;

/**
 * Provider of BI fact metadata. No BI server supplies it yet.
 */
public interface BIFactProvider {
}
