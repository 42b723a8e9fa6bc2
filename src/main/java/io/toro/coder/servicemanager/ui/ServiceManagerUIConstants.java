/*
 * Shared keys: the preference name for the view's auto-refresh setting, and the view id that also
 * names its tree's popup menu.
 */
package io.toro.coder.servicemanager.ui;

public interface ServiceManagerUIConstants {

    public static final String PREF_SERVICE_AUTO_REFRESH = "serviceManagerAutoRefresh";
    
    /**
     * Id of the Service Manager view
     */
    public static final String ID_SERVICE_MANAGER_VIEW = "io.toro.coder.servicemanager.ui.view.IntegrateServiceManagerView";

}
