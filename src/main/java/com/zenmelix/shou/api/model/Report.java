/*
 * Carries one report type string, given directly or through the constructor.
 */
package com.zenmelix.shou.api.model;

public class Report {
    public String type;

    public Report() {
    }

    public Report(String reportType) {
        type = reportType;
    }
}
