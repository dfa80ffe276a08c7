package org.springframework.cloud;

import org.springframework.cloud.service.ServiceInfo;

/**
 * A cloud whose user-provided services can be added and removed by id.
 */
public interface SmartCloud {
    /**
     * Adds the service, replacing one with the same id.
     */
    void addUps(ServiceInfo info);

    /**
     * @return true when a service with this id was there
     */
    boolean removeUps(String id);

    /**
     * Removes by id, so any service with that id goes, not only this instance.
     */
    default boolean removeUps(ServiceInfo info) {
        return removeUps(info.getId());
    }
}
