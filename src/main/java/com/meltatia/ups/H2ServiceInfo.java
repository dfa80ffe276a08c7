/*
 * Stores an H2 location string as raw bytes and rebuilds a JDBC URL by putting jdbc:h2: in front
 * of it.
 */
package com.meltatia.ups;

public class H2ServiceInfo extends RawServiceInfo { // jdbc:h2:file:/data/sample

    public H2ServiceInfo(String id, String payload) {
        super(id, payload.getBytes());
    }

    public String getJdbcUrl(){
        return "jdbc:h2:" + new String(getPayload());
    }
}
