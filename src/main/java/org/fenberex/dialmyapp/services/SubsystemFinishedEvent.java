package org.fenberex.dialmyapp.services;

/**
 * EventBus event: a subsystem finished the work a job woke it for.
 */
public class SubsystemFinishedEvent {
    private final String subsystemName;

    public SubsystemFinishedEvent(String subsystemName) {
        this.subsystemName = subsystemName;
    }

    public String getSubsystemName() {
        return subsystemName;
    }
}
