package com.raltaro.api.utils.gbm;

/**
 * Provider of BI logical table metadata. No BI server supplies it yet.
 */
public interface BILogicalTableProvider {
}
