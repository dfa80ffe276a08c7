/*
 * Keeps services in a concurrent map by id. The connector's stream fills it, and addUps and
 * removeUps change it directly. Every lookup reads the map, so changes from both sources show at
 * once. A later map from the connector adds and replaces entries but does not drop entries it
 * lacks.
 */
package org.springframework.cloud;

import com.meltatia.ups.UPSs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cloud.service.ServiceConnectorCreator;
import org.springframework.cloud.service.ServiceInfo;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Cloud whose services follow the connector's stream and the services added or removed here, by id.
 */
public class DynamicCloud extends Cloud implements UPSs, Disposable {
    private final Map<String, ServiceInfo> services = new ConcurrentHashMap<>();
    private final SmartCloudConnector connector;
    private final Disposable subscription;

    DynamicCloud(SmartCloudConnector connector, List<ServiceConnectorCreator<?, ? extends ServiceInfo>> creators) {
        super(connector, creators);
        this.connector = connector;
        // Subscribes at construction and merges each emitted map into the services.
        this.subscription = connector.asFlux().subscribe(services::putAll);
    }
    @Override
    public List<ServiceInfo> getServiceInfos() {
        // Cloud's other lookups, getServiceInfo(id) among them, go through this.
        return new ArrayList<>(services.values());
    }
    @Override
    public void addUps(ServiceInfo info) {
        services.put(info.getId(), info);
    }
    @Override
    public boolean removeUps(String id) {
        return services.remove(id) != null;
    }
    @Override
    public <T extends ServiceInfo> Flux<ServiceInfo> serviceInfoByName(String name) {
        // The lookup runs at subscription, and a missing id gives an empty Flux, because a null
        // supplier result completes empty.
        return Mono.fromSupplier(() -> services.get(name)).flux();
    }
    @Override
    public void dispose() {
        // Stops listening before the connector completes its stream.
        subscription.dispose();
        connector.dispose();
    }
    @Override
    public boolean isDisposed() {
        return subscription.isDisposed();
    }
}
