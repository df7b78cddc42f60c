/*
 * Checks AdvancedFeignClientArgumentResolver on a controller whose interface carries
 * @AdvancedFeignClient. Each argument is read as JSON from a request parameter named _p followed
 * by its index, so a Map, a List and an Integer can be passed without parameter names.
 */
package cn.com.talrevex.boot.ext.autoconfigure.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrevex.wolf.netflix.feign.AdvancedFeignClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;

public class AdvancedFeignClientArgumentResolverTest {

    @AdvancedFeignClient
    interface OrderApi {
        String find(Map<String, Integer> filter, List<Long> ids, Integer page);
    }

    static class OrderController implements OrderApi {
        @Override
        public String find(Map<String, Integer> filter, List<Long> ids, Integer page) {
            return null;
        }
    }

    private final AdvancedFeignClientArgumentResolver resolver = new AdvancedFeignClientArgumentResolver();

    /**
     * The MethodParameter is taken from the implementing class's method, so supportsParameter must
     * accept it through the annotated interface.
     */
    private Object resolve(int index, MockHttpServletRequest request) throws Exception {
        MethodParameter parameter = new MethodParameter(
                OrderController.class.getMethod("find", Map.class, List.class, Integer.class), index);
        assertTrue(resolver.supportsParameter(parameter));
        // The model container and binder factory are null; the resolver only needs the web request
        // here.
        return resolver.resolveArgument(parameter, null, new ServletWebRequest(request), null);
    }

    private static MockHttpServletRequest request(String name, String... values) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter(name, values);
        return request;
    }

    @Test
    public void argumentsAreReadFromPositionalJsonParameters() throws Exception {
        assertEquals(Collections.singletonMap("size", 10), resolve(0, request("_p0", "{\"size\":10}")));
        // A list can arrive as repeated values or as one JSON array. "1","2" and "[1,2]" both give
        // [1L, 2L], converted to the declared Long elements.
        assertEquals(Arrays.asList(1L, 2L), resolve(1, request("_p1", "1", "2")));
        assertEquals(Arrays.asList(1L, 2L), resolve(1, request("_p1", "[1,2]")));
    }

    /**
     * A single Integer given two values is expected to be rejected.
     */
    @Test(expected = IllegalArgumentException.class)
    public void twoValuesForOneObjectFail() throws Exception {
        resolve(2, request("_p2", "1", "2"));
    }
}
