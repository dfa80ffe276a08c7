/*
 * Turns config keys into the application instance and its service list, and publishes that list as
 * a map by id through a sink that replays only the latest map. load() must run first, since it
 * stores the properties every other lookup reads and emits the one map. dispose() completes the
 * sink, so subscribers see the stream end.
 */
package org.springframework.cloud;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.cfg.CloudOptions;
import com.meltatia.ups.FileServiceInfo;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.PlainServiceInfo;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.app.ApplicationInstanceInfo;
import org.springframework.cloud.app.BasicApplicationInstanceInfo;
import org.springframework.cloud.service.ServiceInfo;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * Reads the application instance and its services from the config: <tt>cloud.application.*</tt> and
 * one service per <tt>service.&lt;id&gt;.uri</tt> key.
 */
public class ConfigurableCloudConnector implements SmartCloudConnector {
    /**
     * The group is greedy, so service.db.main.uri gives the id db.main.
     */
    private static final Pattern SERVICE_URI = Pattern.compile("service\\.(.+)\\.uri");

    /**
     * Replays the latest map to each new subscriber, so one that subscribes after load still gets
     * it.
     */
    private final Sinks.Many<Map<String, ServiceInfo>> services = Sinks.many().replay().latest();
    private ApplicationProperties props;

    @Override
    public void load(ApplicationProperties props, KeyStore keyStore) throws Exception {
        this.props = props;
        // A null stream and password initialise the key store as empty, so it can be used.
        keyStore.load(null, null);

        Map<String, ServiceInfo> byId = new LinkedHashMap<>();
        for (ServiceInfo info : getServiceInfos()) {
            // Entries keep the order in which the config lists the keys.
            byId.put(info.getId(), info);
        }
        services.tryEmitNext(byId);
    }
    @Override
    public boolean isInMatchingCloud() {
        // Always claims the cloud, so this connector applies wherever it is used.
        return true;
    }
    @Override
    public ApplicationInstanceInfo getApplicationInstanceInfo() {
        ApplicationConfig cfg = props.cfg();
        Map<String, Object> properties = new HashMap<>();
        // Copies every raw value under the cloud application namespace.
        cfg.getKeys(CloudOptions.CLOUD_APP_NAMESPACE).forEachRemaining(key -> properties.put(key, cfg.getRawProperty(key)));
        // These two have defaults when the config leaves them out.
        properties.put(CloudOptions.CLOUD_APP_HOST, props.CLOUD_APP_HOST.get());
        // Host and index are put after the copy, so their resolved values win over the raw ones.
        properties.put(CloudOptions.CLOUD_APP_INSTANCE_INDEX, props.CLOUD_APP_INSTANCE_INDEX.get());

        String appId = props.CLOUD_APP_ID.get();
        // The instance id joins app id and index with a slash: app id orders and index 0 give
        // orders/0.
        return new BasicApplicationInstanceInfo(appId + '/' + props.CLOUD_APP_INSTANCE_INDEX.get(), appId, properties);
    }
    @Override
    public List<ServiceInfo> getServiceInfos() {
        ApplicationConfig cfg = props.cfg();
        List<ServiceInfo> infos = new ArrayList<>();
        cfg.getKeys("service.").forEachRemaining(key -> {
            Matcher matcher = SERVICE_URI.matcher(key);
            if (matcher.matches()) {
                String id = matcher.group(1);
                String uri = cfg.getString(key);
                // The text before the first colon picks the type; a scheme matching neither
                // constant gives a plain service.
                switch (StringUtils.substringBefore(uri, ":")) {
                    case KafkaServiceInfo.KAFKA_SCHEME:
                        infos.add(new KafkaServiceInfo(id, uri));
                        break;
                    case FileServiceInfo.FILE_SCHEME:
                        infos.add(new FileServiceInfo(id, uri));
                        break;
                    default:
                        infos.add(new PlainServiceInfo(id, uri));
                }
            }
        });
        return infos;
    }
    @Override
    public Flux<Map<String, ServiceInfo>> asFlux() {
        return services.asFlux();
    }
    @Override
    public void dispose() {
        services.tryEmitComplete();
    }
}
