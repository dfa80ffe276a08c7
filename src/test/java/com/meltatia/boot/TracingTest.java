/*
 * Checks that the tracer bean reports a finished span over UDP to a loopback socket standing in
 * for the Jaeger agent, whose address is set through JAEGER_* system properties. The received
 * batch must name the span and the application's identity tags. The system properties are cleared
 * in finally.
 */
package com.meltatia.boot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.TestApps;

import io.opentracing.Tracer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TracingTest {
    @Test
    void tracerReportsFinishedSpansToTheAgent() throws Exception {
        try (DatagramSocket agent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // receive gives up after ten seconds with a SocketTimeoutException instead of blocking
            // forever.
            agent.setSoTimeout(10_000);
            System.setProperty("JAEGER_AGENT_HOST", "127.0.0.1");
            System.setProperty("JAEGER_AGENT_PORT", String.valueOf(agent.getLocalPort()));
            // A const sampler with param 1 samples every span, so the single span is always
            // reported.
            System.setProperty("JAEGER_SAMPLER_TYPE", "const");
            System.setProperty("JAEGER_SAMPLER_PARAM", "1");
            try {
                SimpleBootstrap boot = TestApps.bootstrap(MockCloud.newMock(), new Object[0]);
                boot.run();
                boot.getBean("tracer", Tracer.class).buildSpan("checkout").start().finish();
                // Shutdown comes before receive; the span is expected to have been sent by then.
                boot.shutdown();

                DatagramPacket packet = new DatagramPacket(new byte[65_000], 65_000);
                agent.receive(packet);
                // ISO-8859-1 maps each byte to one char, so ASCII text inside the binary batch can
                // be found with contains.
                String batch = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                for (String expected : new String[] { "checkout", boot.appId(), "hostname", boot.props().CLOUD_APP_HOST.get(), "cloud.application.instance_index" }) {
                    assertTrue(batch.contains(expected), expected);
                }
            } finally {
                for (String key : new String[] { "JAEGER_AGENT_HOST", "JAEGER_AGENT_PORT", "JAEGER_SAMPLER_TYPE", "JAEGER_SAMPLER_PARAM" }) {
                    System.clearProperty(key);
                }
            }
        }
    }
}
