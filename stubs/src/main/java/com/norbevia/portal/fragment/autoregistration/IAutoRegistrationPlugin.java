// Stand-in for the BI portal framework's auto-registration plug-in: run once so a component can register its portal objects.
package com.norbevia.portal.fragment.autoregistration;

import com.norbevia.portal.common.logging.ServiceLogger;

public interface IAutoRegistrationPlugin {
    /** True when the registration completed. */
    boolean execute(ServiceLogger serviceLogger);
}
