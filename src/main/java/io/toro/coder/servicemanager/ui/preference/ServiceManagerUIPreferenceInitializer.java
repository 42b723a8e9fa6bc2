/*
 * Sets the default for the auto-refresh preference to true, so the Service Manager view starts
 * with auto refresh on until its checkbox stores a different value.
 */
package io.toro.coder.servicemanager.ui.preference;

import static io.toro.coder.servicemanager.ui.ServiceManagerUIConstants.PREF_SERVICE_AUTO_REFRESH;

import io.toro.coder.servicemanager.ui.ServiceManagerUIPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class ServiceManagerUIPreferenceInitializer extends AbstractPreferenceInitializer {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
     * initializeDefaultPreferences()
     */
    @Override
    public void initializeDefaultPreferences() {
        // setDefault only supplies the fallback value; a value saved later by the view's Auto
        // Refresh checkbox takes precedence over it.
        ServiceManagerUIPlugin.getInstance().getPreferenceStore().setDefault(PREF_SERVICE_AUTO_REFRESH, true);
    }

}
