package org.fenberex.dialmyapp.services;

/**
 * EventBus event posted by a profile screen once it has started.
 */
public class ActivityStarted {
    public ActivityStarted() {
    }
}
