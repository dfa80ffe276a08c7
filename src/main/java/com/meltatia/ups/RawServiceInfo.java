package com.meltatia.ups;

import org.springframework.cloud.service.BaseServiceInfo;

/**
 * Service whose description is an opaque payload rather than a URI.
 */
public class RawServiceInfo extends BaseServiceInfo {
    private final byte[] payload;

    public RawServiceInfo(String id, byte[] payload) {
        super(id);
        // The array is kept and returned as given; it is not copied.
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
