/*
 * Checks three pieces of the boot module without starting a full application. The first test
 * expects a group key written into trace baggage to survive a later write in the same trace. The
 * second expects a Eureka Hazelcast group key to join its prefix and factor. The third expects a
 * FinalContextRefreshedEvent published on a plain Spring context to reach a listener typed for it.
 * Each test builds and closes its own tracing or context, so none depends on another's state.
 */
package cn.com.talrevex.boot.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import brave.Tracer;
import brave.Tracing;
import brave.baggage.BaggageField;
import brave.baggage.BaggagePropagation;
import brave.baggage.BaggagePropagationConfig.SingleBaggageField;
import brave.propagation.B3Propagation;

import cn.com.talrevex.boot.event.FinalContextRefreshedEvent;
import cn.com.talrevex.boot.hazelcast.EurekaHazelcastGroupKey;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.GenericApplicationContext;

public class ServiceGroupUtilsTest {

    @Test
    public void firstGroupKeySetInTraceStays() {
        // The baggage field is named by ServiceGroupUtils' own key constant and added as a local
        // field, so its value lives in the current trace context and is not written to B3 headers.
        BaggageField field = BaggageField.create(ServiceGroupUtils.TALREVEX_SERVICE_GROUP_KEY);
        try (Tracing tracing = Tracing.newBuilder()
                .propagationFactory(BaggagePropagation.newFactoryBuilder(B3Propagation.FACTORY)
                        .add(SingleBaggageField.local(field)).build())
                .build()) {
            // Outside any span there is no trace context to carry baggage, so no key is expected.
            assertNull(ServiceGroupUtils.getCurrentGroupKey());
            try (Tracer.SpanInScope ignored = tracing.tracer().withSpanInScope(tracing.tracer().newTrace())) {
                ServiceGroupUtils.setGroupKey("dev_ip_10.0.0.1");
                // The second write is expected to be ignored: getCurrentGroupKey must still return
                // the key first set in this trace.
                ServiceGroupUtils.setGroupKey("other");
                assertEquals("dev_ip_10.0.0.1", ServiceGroupUtils.getCurrentGroupKey());
            }
        }
    }

    @Test
    public void eurekaGroupKeyJoinsPrefixAndFactor() {
        assertEquals("region-east", groupKey("east").getKey());
        // A blank factor is expected to give no key at all, rather than the prefix with a dash and
        // a blank after it.
        assertNull(groupKey(" ").getKey());
    }

    private EurekaHazelcastGroupKey groupKey(String factor) {
        // The anonymous subclass gives prefix and order fixed values, so only the factor varies
        // between calls.
        return new EurekaHazelcastGroupKey(factor) {
            @Override
            public String prefix() {
                return "region";
            }

            @Override
            public int getOrder() {
                return 0;
            }
        };
    }

    @Test
    public void finalContextRefreshedEventReachesListener() {
        List<FinalContextRefreshedEvent> events = new ArrayList<>();
        GenericApplicationContext context = new GenericApplicationContext();
        context.addApplicationListener(new ApplicationListener<FinalContextRefreshedEvent>() {
            @Override
            public void onApplicationEvent(FinalContextRefreshedEvent event) {
                events.add(event);
            }
        });
        // The context is refreshed before publishEvent because publishing needs the event
        // multicaster that refresh sets up.
        context.refresh();
        context.publishEvent(new FinalContextRefreshedEvent(context));
        assertEquals(context, events.get(0).getApplicationContext());
        context.close();
    }
}
