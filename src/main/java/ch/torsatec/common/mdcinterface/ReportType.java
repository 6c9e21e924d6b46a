/*
 * Holds one report kind, SCHEDULED, whose ordinal is 0.
 */
package ch.torsatec.common.mdcinterface;

/**
 * Kind of report a contract type stands for; the ordinal is stored in reportType.
 */
public enum ReportType {
    SCHEDULED
}
