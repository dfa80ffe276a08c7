/*
 * Extends a cloud connector with a loading step that takes application properties and a key store,
 * and exposes maps of services by name as a reactive stream that can be disposed.
 */
package org.springframework.cloud;

import com.meltatia.cfg.ApplicationProperties;

import java.security.KeyStore;
import java.util.Map;

import org.springframework.cloud.service.ServiceInfo;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;

public interface SmartCloudConnector extends CloudConnector, Disposable {

    void load(ApplicationProperties props, KeyStore keyStore) throws Exception;

    Flux<Map<String, ServiceInfo>> asFlux();
}
