/*
 * The four states the license manager's getStatus can report.
 */
package com.zalviren.cover.license.api;

public enum LicenseStatus {
    ABSENT,
    VALID,
    INVALID,
    EXPIRED
}
