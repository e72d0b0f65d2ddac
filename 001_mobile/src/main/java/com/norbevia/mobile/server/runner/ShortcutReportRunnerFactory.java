/*
 * Marks report runner factories that build runners for shortcut portal items.
 */
package com.norbevia.mobile.server.runner;

interface ShortcutReportRunnerFactory extends ReportRunnerFactory {
    
}
