package com.pelrivo.breakingpush.libraryconfiguration;

import java.util.Map;

/**
 * Receives the configuration values that have changed.
 */
public interface PushConfigurationUpdateListener {

    void onConfigurationUpdated(Map<String, String> configs);
}
