/*
 * Round-trips a small object through KryoSerializer and expects wrappers such as Arrays.asList and
 * Collections.unmodifiableMap to come back as ArrayList and HashMap with equal contents. A null
 * field is expected to stay null. It also checks that CatTools finds the CAT classes on the test
 * classpath and can log an exception. The last test checks that a ContextClosingEvent published on
 * a plain Spring context reaches a typed listener.
 */
package cn.com.talrevex.boot.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.talrevex.boot.cat.CatTools;
import cn.com.talrevex.boot.event.ContextClosingEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.GenericApplicationContext;

public class KryoSerializerTest {

    /**
     * The fields are package-private and typed by interface, so the serializer has to handle
     * whatever concrete class the test stores in them.
     */
    static class Holder {
        List<String> list;
        Map<String, Integer> map;
        Object missing;
    }

    @Test
    public void wrappedCollectionsComeBackAsPlainOnes() {
        Holder holder = new Holder();
        holder.list = Arrays.asList("a", "b");
        holder.map = Collections.unmodifiableMap(Collections.singletonMap("k", 1));

        Holder copy = (Holder) KryoSerializer.deserialize(KryoSerializer.serialize(holder));

        assertEquals(ArrayList.class, copy.list.getClass());
        assertEquals(holder.list, copy.list);
        assertEquals(HashMap.class, copy.map.getClass());
        assertEquals(holder.map, copy.map);
        assertNull(copy.missing);
    }

    @Test
    public void catToolsLogsWithCatPresent() {
        assertTrue(CatTools.isCatClassExists());
        // No assertion follows: the test passes as long as logging the exception does not throw.
        CatTools.log(new IllegalStateException("reported"));
    }

    @Test
    public void contextClosingEventReachesListener() {
        List<ContextClosingEvent> events = new ArrayList<>();
        GenericApplicationContext context = new GenericApplicationContext();
        context.addApplicationListener(new ApplicationListener<ContextClosingEvent>() {
            @Override
            public void onApplicationEvent(ContextClosingEvent event) {
                events.add(event);
            }
        });
        context.refresh();
        context.publishEvent(new ContextClosingEvent(context));
        // assertSame checks identity, so the event must carry the very context it was published
        // on.
        assertSame(context, events.get(0).getApplicationContext());
        context.close();
    }
}
