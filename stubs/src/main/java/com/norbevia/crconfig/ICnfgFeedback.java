// Stand-in for the BI server's configuration-tool feedback interface (crconfig): where a configuration test reports to the user.
package com.norbevia.crconfig;

public interface ICnfgFeedback {
    void showInformational(String message);

    void showWarning(String message);

    void showError(String message);
}
