package io.toro.coder.integrate.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * The Integrate instances of the preference <code>io.toro.coder.integrate/instances</code>
 * (<code>Name=url,Name2=url2</code>), loaded again when that preference changes.
 */
public class IntegrateInstanceStore {

    public static final String PREF_QUALIFIER = "io.toro.coder.integrate";
    public static final String PREF_INSTANCES = "instances";

    private final List<IntegrateInstanceListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<IntegrateInstance> instances;

    public IntegrateInstanceStore() {
        instances = loadInstances();
        InstanceScope.INSTANCE.getNode(PREF_QUALIFIER).addPreferenceChangeListener(event -> {
            if (PREF_INSTANCES.equals(event.getKey())) {
                instances = loadInstances();
                IntegrateInstanceChangedEvent changedEvent = new IntegrateInstanceChangedEvent(this);
                listeners.forEach(listener -> listener.integrateInstanceChanged(changedEvent));
            }
        });
    }

    public List<IntegrateInstance> getInstances() {
        return instances;
    }

    public void addIntegrateInstanceListener(IntegrateInstanceListener listener) {
        listeners.add(listener);
    }

    public void removeIntegrateInstanceListener(IntegrateInstanceListener listener) {
        listeners.remove(listener);
    }

    private static List<IntegrateInstance> loadInstances() {
        String value = Platform.getPreferencesService().getString(PREF_QUALIFIER, PREF_INSTANCES, "", null);
        List<IntegrateInstance> loaded = new ArrayList<>();

        for (String entry : value.split(",")) {
            int separator = entry.indexOf('=');
            if (separator > 0) {
                String url = entry.substring(separator + 1).trim();
                loaded.add(new IntegrateInstance(entry.substring(0, separator).trim(), url, isAnswering(url)));
            }
        }

        return loaded;
    }

    private static boolean isAnswering(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

}
