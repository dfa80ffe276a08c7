package com.meltatia.ups;

import java.util.Optional;

import org.springframework.cloud.SmartCloud;
import org.springframework.cloud.service.ServiceInfo;

import reactor.core.publisher.Flux;

/**
 * Looks up user-provided services by id.
 */
public interface UPSs extends SmartCloud {
    /**
     * @return the current services whose id is <code>name</code>
     */
    <T extends ServiceInfo> Flux<ServiceInfo> serviceInfoByName(String name);

    /**
     * @return the services whose id is <code>scope.name</code>, or those of <code>name</code> when
     *         there is none
     */
    default <T extends ServiceInfo> Flux<ServiceInfo> scopedServiceInfoByName(String scope, String name) {
        // For scope "eu" and name "db", "eu.db" is looked up, then "db" only when that is empty.
        return serviceInfoByName(scope + "." + name).switchIfEmpty(serviceInfoByName(name));
    }

    static Optional<PlainServiceInfo> findServiceInfoByName(UPSs ups, String name) {
        // Blocks for the first PlainServiceInfo with this id. Services of other types are skipped,
        // and the result is empty when none is found.
        return ups.serviceInfoByName(name).ofType(PlainServiceInfo.class).next().blockOptional();
    }
}
