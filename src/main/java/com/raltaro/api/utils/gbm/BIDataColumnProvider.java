package com.raltaro.api.utils.gbm;

/**
 * Provider of BI data column metadata. No BI server supplies it yet.
 */
public interface BIDataColumnProvider {
}
