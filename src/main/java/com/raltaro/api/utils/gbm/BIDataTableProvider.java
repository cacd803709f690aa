package com.raltaro.api.utils.gbm;

/**
 * Provider of BI data table metadata. No BI server supplies it yet.
 */
public interface BIDataTableProvider {
}
