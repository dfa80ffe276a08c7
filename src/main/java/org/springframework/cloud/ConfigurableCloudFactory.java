/*
 * Builds the dynamic cloud from the connector. When the cloud names a cfg service, the factory
 * clones that git repository into a temporary directory and layers its properties files into the
 * composite config core.GIT_CFG, the application's own files ahead of the space's. refresh() pulls
 * and reloads these files, updating each existing config object in place.
 */
package org.springframework.cloud;

import com.google.common.collect.ImmutableList;
import com.meltatia.boot.Bootstrap;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.UPSs;
import com.netflix.archaius.api.Config;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.eclipse.jgit.api.Git;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the one {@link DynamicCloud}. When the cloud has a <tt>cfg</tt> service (a git repository),
 * its space and app properties files are loaded into <tt>core.GIT_CFG</tt>, and its logging.xml is
 * handed on as the log file.
 */
public class ConfigurableCloudFactory extends CloudFactory {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final DynamicCloud cloud;
    private final Bootstrap bootstrap;
    /**
     * Null when there is no cfg service, in which case refresh() does nothing.
     */
    private Git git;

    public ConfigurableCloudFactory(SmartCloudConnector connector, Bootstrap bootstrap, MutableObject<URL> logFile) throws Exception {
        this.bootstrap = bootstrap;
        this.cloud = new DynamicCloud(connector, getServiceCreators());

        // Only a service of the plain type counts as cfg.
        Optional<PlainServiceInfo> cfg = UPSs.findServiceInfoByName(cloud, "cfg");
        if (cfg.isPresent()) {
            File dir = Files.createTempDirectory("cfg").toFile();
            // The clone is deleted when the JVM exits.
            FileUtils.forceDeleteOnExit(dir);
            logger.info("cloning cfg repository: {} into: {}", cfg.get().getUri(), dir);
            git = Git.cloneRepository().setURI(cfg.get().getUri()).setDirectory(dir).call();
            load();

            File space = new File(dir, bootstrap.spaceName());
            // The app's own logging.xml wins over the space's; when neither exists logFile keeps
            // its value.
            for (File xml : new File[] { new File(new File(space, bootstrap.appId()), "logging.xml"), new File(space, "logging.xml") }) {
                if (xml.exists()) {
                    logFile.setValue(xml.toURI().toURL());
                    break;
                }
            }
        }
    }
    @Override
    public DynamicCloud getCloud() {
        return cloud;
    }

    /**
     * Pulls the cfg repository again and updates the loaded configs in place.
     */
    public void refresh() throws Exception {
        if (git != null) {
            git.pull().call();
            load();
        }
    }

    private void load() throws Exception {
        // Assumes the bootstrap config already holds a composite under this name.
        DefaultCompositeConfig gitCfg = (DefaultCompositeConfig) bootstrap.cfg().getConfig("core.GIT_CFG");
        File space = new File(git.getRepository().getWorkTree(), bootstrap.spaceName());
        LinkedHashMap<String, Config> loaded = new LinkedHashMap<>();
        // App files go first, so they shadow the space files.
        load(gitCfg, new File(space, bootstrap.appId()), bootstrap.appId() + "/", loaded);
        load(gitCfg, space, "", loaded);
        // A new or deleted file changes the list: it is set again in that order.
        ImmutableList<String> names = ImmutableList.copyOf(gitCfg.getConfigNames());
        // When the names match in order, the configs were already updated in place and nothing is
        // added again. For example, app id orders with a.properties in its folder and a.properties
        // and b.properties in the space gives orders/a.properties, a.properties, b.properties.
        if (!names.equals(ImmutableList.copyOf(loaded.keySet()))) {
            // Removing every config before adding them back keeps the composite's order equal to
            // the loaded order.
            names.forEach(gitCfg::removeConfig);
            gitCfg.addConfigs(loaded);
        }
    }
    private void load(DefaultCompositeConfig gitCfg, File dir, String prefix, Map<String, Config> loaded) throws Exception {
        File[] files = dir.listFiles((parent, name) -> name.endsWith(".properties"));
        // A missing or unreadable folder yields null and adds no configs.
        if (files == null) {
            return;
        }
        // Sorting makes the order, and so which file shadows which, the same on every load.
        Arrays.sort(files);
        for (File file : files) {
            Properties props = new Properties();
            try (InputStream io = new FileInputStream(file)) {
                props.load(io);
            }
            String name = prefix + file.getName();
            // Reuses the config already loaded under this name, so a refresh updates it rather
            // than replacing it.
            DefaultSettableConfig config = (DefaultSettableConfig) gitCfg.getConfig(name);
            if (config == null) {
                config = new DefaultSettableConfig();
            }
            // setProperties only adds and overwrites, so keys gone from the file are cleared
            // first; the copy keeps the key set from changing while it is walked.
            for (String key : ImmutableList.copyOf(config.getKeys())) {
                if (!props.containsKey(key)) {
                    config.clearProperty(key);
                }
            }
            config.setProperties(props);
            loaded.put(name, config);
            logger.debug("loaded cfg: {} from: {}", name, file);
        }
    }
}
