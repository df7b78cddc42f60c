/*
 * Resolves controller method arguments for classes that implement an interface annotated with
 * AdvancedFeignClient. Each argument is read from a request parameter named by its position (_p0,
 * _p1, ...) and decoded from JSON with fastjson. A collection-typed parameter is parsed either
 * from one JSON array or element by element from several values, depending on the
 * Param-Collection-Splitted header and the number of values. Conversion failures surface as
 * IllegalArgumentException carrying the method name, the raw values and the target type.
 */
package cn.com.talrevex.boot.ext.autoconfigure.web.mvc;

import cn.com.talrevex.wolf.netflix.feign.AdvancedFeignClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.core.CollectionFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class AdvancedFeignClientArgumentResolver implements HandlerMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// Only the interfaces the controller class itself declares are checked, not those
		// inherited through superclasses or superinterfaces.
		Class<?>[] interfaces = parameter.getContainingClass().getInterfaces();
		for (Class<?> clazz : interfaces) {
			if (clazz.isAnnotationPresent(AdvancedFeignClient.class)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory)
			throws Exception {
		int parameterIndex = parameter.getParameterIndex();
		// E.g. the third parameter (index 2) is read from the request parameter _p2.
		String parameteyKeyInRequest = "_p" + parameterIndex;

		String[] vals = webRequest.getParameterValues(parameteyKeyInRequest);
		if (vals == null || vals.length == 0) {
			// A missing parameter resolves to null rather than raising an error.
			return null;
		}

		boolean isCollectionSplitted = false;
		if ("1".equals(webRequest.getHeader("Param-Collection-Splitted"))) {
			isCollectionSplitted = true;
		}

		try {
			Type parameterType = parameter.getGenericParameterType();

			boolean isIterableType = isParamIterableType(parameter.getParameterType());
			if (!isIterableType) { //normal: obj or generic
				if (vals.length == 1) {
					return JSON.parseObject(vals[0], parameterType, new Feature[0]);
				}
				// A non-collection parameter must receive exactly one value; several values are
				// rejected.
				throw genIllegalArgumentException(isCollectionSplitted, parameter, vals);
			}

			// Values are parsed one by one when the header says the collection was split or when
			// several values arrive anyway; e.g. _p0=1&_p0=2 for List<Integer> yields [1, 2],
			// while a single _p0=[1,2] without the header is parsed below as a whole JSON array.
			if (isCollectionSplitted || (!isCollectionSplitted && vals.length > 1)) { //hard to say already splitted before sending
				Class<?> clazz = parameter.getParameterType();
				// A raw collection type such as plain List has no element type to parse into, so
				// it is rejected.
				if (!ParameterizedType.class.isAssignableFrom(parameterType.getClass())) {
					throw genIllegalArgumentException(isCollectionSplitted, parameter, vals);
				}

				Type actualType = ((ParameterizedType) parameterType).getActualTypeArguments()[0];
				// CollectionFactory picks a concrete collection for the declared type, e.g. an
				// ArrayList for List; the element class is passed only when it is a plain Class.
				Collection<Object> target = CollectionFactory.createCollection(clazz, (actualType instanceof Class ? (Class<?>) actualType : null), vals.length);
				for (String val : vals) {
					target.add(JSON.parseObject(val, actualType, new Feature[0]));
				}
				return target;

			} else {
				return JSON.parseObject(vals[0], parameterType, new Feature[0]);
			}
		} catch (IllegalArgumentException e1) {
			// Rethrown as-is so the exceptions built above are not wrapped a second time.
			throw e1;
		} catch (Exception e) {
			throw genIllegalArgumentException(isCollectionSplitted, parameter, vals, e);
		}
	}

	private boolean isParamIterableType(Class<?> clazz) {
		if (Iterable.class.isAssignableFrom(clazz)) {
			return true;
		}
		return false;
	}

	private IllegalArgumentException genIllegalArgumentException(boolean isCollectionSplitted, MethodParameter p, String[] vals, Exception cause) {
		final String msg = String.format("error invoking mvc method: " + "%s" + ", because cannot convert from StringArray:#" + "%s"
				+ "# to parameter of type:%s" + " (isCollectionSplitted:%s)",
				p.getMethod().getName(), Arrays.toString(vals), p.getGenericParameterType().getTypeName(), (isCollectionSplitted ? "true" : "false"));

		if (cause == null) {
			return new IllegalArgumentException(msg);
		}
		return new IllegalArgumentException(msg, cause);
	}

	private IllegalArgumentException genIllegalArgumentException(boolean isCollectionSplitted, MethodParameter parameter, String[] vals) {
		// Throws the exception built by the four-argument overload directly, with no cause
		// attached.
		throw genIllegalArgumentException(isCollectionSplitted, parameter, vals, null);
	}

}
