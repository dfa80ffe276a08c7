/*
 * Wraps a service described by a URI and names the file scheme; the parent class parses the URI.
 */
package com.meltatia.ups;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class FileServiceInfo extends UriBasedServiceInfo {
    public static final String FILE_SCHEME = "file";

    public FileServiceInfo(String id, String uri) {
        super(id, uri);
    }
}
