/*
 * Registers Feign client bean definitions through the base registrar and adds checks and extras
 * around them. The scanner gets an exclude filter that drops clients whose @FeignClient name
 * equals spring.application.name, unless a test run asks to keep them. For each client, Jackson
 * first checks that every parameter and return type of its abstract public methods can be
 * deserialized; then the base registration runs, then any fallback or fallback factory class is
 * registered as a bean. customClientName fills in a missing client name from @AdvancedFeignClient
 * on the nearest annotated enclosing package and records each name in a static set. The
 * ObjectMapper used by the checks is created in setResourceLoader, so that callback must run
 * before registerFeignClient.
 */
package org.springframework.cloud.netflix.feign;

import cn.com.talrevex.wolf.netflix.feign.AdvancedFeignClient;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Util;
import feign.hystrix.FallbackFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.set.SynchronizedSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.StringUtils;

public class CustomFeignClientsRegistrar extends BaseFeignClientsRegistrar implements ImportBeanDefinitionRegistrar, ResourceLoaderAware, BeanClassLoaderAware {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private static final int ADVANCED_FEIGN_CLIENT_ANNO_MIN_PACKAGE_LEVEL = 3;

    /**
     * Static, so it is shared by every registrar instance in the JVM; the wrapper synchronizes
     * each add done by customClientName.
     */
    private static final Set<String> enabledFeignClientNames = SynchronizedSet.decorate(new HashSet<String>());

    public static Set<String> getEnabledFeignClientNames() {
        // A read-only view, not a copy, so names added later still show up through it.
        return Collections.unmodifiableSet(enabledFeignClientNames);
    }

    private ResourceLoader resourceLoader;

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        super.setResourceLoader(resourceLoader);
        this.resourceLoader = resourceLoader;
        // Creates the mapper that validateMethodArgsAndReturnType uses; without this callback that
        // method has no mapper.
        this.objectMapperForValidate = new ObjectMapper();
    }

    /**
     * jackson ObjectMapper
     */
    private ObjectMapper objectMapperForValidate;

    @Override
    protected ClassPathScanningCandidateComponentProvider getScanner() {
        // Takes the base scanner as built and adds the exclude filter for this application's own
        // clients.
        ClassPathScanningCandidateComponentProvider scanner = super.getScanner();
        postHandle(scanner);
        return scanner;
    }

    /**
     * 剔除自己的FeignClient并校验
     */
    protected void postHandle(ClassPathScanningCandidateComponentProvider scanner) {
        // Without an ApplicationContext there is no Environment to read the application name from,
        // so no filter is added and every scanned client is kept.
        if (!(resourceLoader instanceof ApplicationContext)) {
            logger.warn("resourceLoader is not instance of ConfigurableWebApplicationContext, will load all FeignClient");
            return;
        }
        ApplicationContext context = (ApplicationContext) resourceLoader;
        String isInUnitTest = context.getEnvironment().getProperty("org.springframework.boot.test.context.SpringBootTestContextBootstrapper");
        String isLoadThisProjectFeignClients = context.getEnvironment().getProperty("talrevex.feign.load-this-project-feign-clients");
        // Filtering is skipped only when both properties are the exact string "true", which lets a
        // test call its own project's clients.
        if ("true".equals(isInUnitTest) && "true".equals(isLoadThisProjectFeignClients)) {
            return;
        }

        String applicationName = context.getEnvironment().getProperty("spring.application.name");
        // The application name is the key the filter compares against, so if it is missing or
        // empty, startup fails.
        if (applicationName == null || applicationName.isEmpty()) {
            throw new IllegalStateException("property[spring.application.name] is not exist");
        }
        scanner.addExcludeFilter(new TypeFilter() {
            @Override
            public boolean match(MetadataReader metadataReader, MetadataReaderFactory metadataReaderFactory) throws IOException {
                // Classes without a @FeignClient annotation are never excluded; only its "name"
                // attribute is compared. For example, with application name "order-service",
                // @FeignClient(name="order-service") is dropped and others stay.
                Map<String, Object> map = metadataReader.getAnnotationMetadata().getAnnotationAttributes(FeignClient.class.getName());
                if (map == null || map.isEmpty()) {
                    return false;
                }
                String name = (String) map.get("name");
                return name.equals(applicationName);
            }
        });
    }

    @Override
    protected void registerFeignClient(BeanDefinitionRegistry registry, AnnotationMetadata annotationMetadata, Map<String, Object> attributes) {

        // Runs before the base registration, so a client with a type Jackson can't deserialize
        // fails startup before any of its beans are defined.
        validateMethodArgsAndReturnType(annotationMetadata.getClassName());

        super.registerFeignClient(registry, annotationMetadata, attributes);
        registerFeignClientFallBack(registry, annotationMetadata, attributes);
    }

    /**
     * 注册FeignClient的FallBack/FallBackFactory
     */
    private void registerFeignClientFallBack(BeanDefinitionRegistry registry, AnnotationMetadata annotationMetadata, Map<String, Object> attributes) {
        // void.class is the annotation default meaning "not set". If both attributes are set, only
        // fallback is checked and registered.
        Class fallbackClazz = (Class) attributes.get("fallback");
        Class fallbackFactoryClazz = (Class) attributes.get("fallbackFactory");
        Class clazzToRegister = null;
        Class feignClientClass;
        try {
            // Class.forName(String) uses this class's defining loader to load the client
            // interface.
            feignClientClass = Class.forName(annotationMetadata.getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (fallbackClazz != null && !fallbackClazz.equals(void.class)) {
            clazzToRegister = fallbackClazz;
            // The fallback is used in place of the client, so it must implement the client
            // interface.
            if (!feignClientClass.isAssignableFrom(clazzToRegister)) {
                throw new IllegalStateException(String.format("Incompatible fallback instance for feign client %s. " +
                                "instances of '%s', but should instances of '%s'",
                        feignClientClass.getName(),
                        clazzToRegister.getName(),
                        feignClientClass.getName()));
            }
        } else if (fallbackFactoryClazz != null && !fallbackFactoryClazz.equals(void.class)) {
            clazzToRegister = fallbackFactoryClazz;
            if (!FallbackFactory.class.isAssignableFrom(fallbackFactoryClazz)) {
                throw new IllegalStateException(String.format("%s 's fallbackFactory is invalid,must implements feign.hystrix.FallbackFactory", annotationMetadata.getClassName()));
            }
            //fallbackFactory检查
            Type[] interfaces = fallbackFactoryClazz.getGenericInterfaces();
            for (Type type : interfaces) {
                if (type instanceof ParameterizedType) {
                    ParameterizedType ptype = (ParameterizedType) type;
                    if (ptype.getRawType() instanceof Class && FallbackFactory.class.isAssignableFrom((Class) ptype.getRawType())) {
                        Class fallbackClazzProduces = (Class) ptype.getActualTypeArguments()[0];
                        if (!feignClientClass.isAssignableFrom(fallbackClazzProduces)) {
                            throw new IllegalStateException(String.format("Incompatible fallbackFactory instance for feign client %s. " +
                                            "Factory produces instances of '%s', but should produce instances of '%s'",
                                    feignClientClass.getName(), fallbackClazzProduces.getName(), feignClientClass.getName()));
                        }
                    }
                }
            }
        }

        if (clazzToRegister != null) {
            BeanDefinitionBuilder definition = BeanDefinitionBuilder
                    .genericBeanDefinition(clazzToRegister);
            validate(attributes);
            // The fallback also implements the client interface; making it neither primary nor an
            // autowire candidate keeps it from competing with the Feign proxy when the interface
            // is injected by type.
            definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_NO);
            AbstractBeanDefinition beanDefinition = definition.getBeanDefinition();
            beanDefinition.setPrimary(false);
            beanDefinition.setAutowireCandidate(false);
            String classSimpleName = clazzToRegister.getSimpleName();
            // The bean name is the simple class name with its first letter lowercased:
            // "UserClientFallback" becomes "userClientFallback" and "X" becomes "x".
            String beanName = classSimpleName.substring(0, 1).toLowerCase() + (classSimpleName.length() > 1 ? classSimpleName.substring(1) : "");
            BeanDefinitionHolder holder = new BeanDefinitionHolder(beanDefinition, beanName);
            BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);

        }
    }

    /**
     * 校验方法的参数和返回值,是否能够被ObjectMapper正确反系列化
     */
    private void validateMethodArgsAndReturnType(String feignClientClassName) {
        Class feignClientClass;
        try {
            feignClientClass = Class.forName(feignClientClassName);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // getMethods returns public methods, including those inherited from superinterfaces, so
        // inherited client methods are checked too.
        Method[] methods = feignClientClass.getMethods();
        for (Method method : methods) {
            // Object, static and default methods are not sent as remote calls, so their types are
            // not checked.
            if (method.getDeclaringClass() == Object.class || (method.getModifiers() & Modifier.STATIC) != 0 || Util.isDefault(method)) {
                //Object方法、静态方法和默认方法不校验
                continue;
            }
            int paramIndex = 0;
            for (Type parameterType : method.getGenericParameterTypes()) {
                //入参校验
                JavaType javaType = objectMapperForValidate.getTypeFactory().constructType(parameterType);
                AtomicReference<Throwable> throwable = new AtomicReference<>();
                // On failure, canDeserialize stores the cause in the reference, which becomes the
                // cause of the thrown exception; paramIndex in the message is zero-based.
                boolean support = objectMapperForValidate.canDeserialize(javaType, throwable);
                if (!support) {
                    throw new IllegalStateException(String.format("parameter [%s](paramterIndex:%d) of method:[%s] can not be deserialized by json", parameterType.getTypeName(), paramIndex, method.toString()), throwable.get());
                }
                paramIndex++;
            }
            Type returnType = method.getGenericReturnType();
            //返回值校验
            if (returnType == void.class) {
                //void 不校验
                continue;
            }
            JavaType javaType = objectMapperForValidate.getTypeFactory().constructType(returnType);
            AtomicReference<Throwable> throwable = new AtomicReference<>();
            boolean support = objectMapperForValidate.canDeserialize(javaType, throwable);
            if (!support) {
                throw new IllegalStateException(String.format("returnType [%s] of method:[%s] can not be deserialized by json", returnType.getTypeName(), method.toString()), throwable.get());
            }
        }

    }

    /**
     * 自定义client相关处理
     * 1. name
     */
    @Override
    protected void customClientName(Map<String, Object> attributes, String feignClientClassName) {
        // Null attributes are left alone, and nothing is recorded.
        if (attributes == null) {
            return;
        }

        // Lookup order is value, then name, then serviceId, and the package annotation only if all
        // three lack text.
        String value = (String) attributes.get("value");
        if (!StringUtils.hasText(value)) {
            value = (String) attributes.get("name");
        }
        if (!StringUtils.hasText(value)) {
            value = (String) attributes.get("serviceId");
        }
        if (!StringUtils.hasText(value)) {
            // A class in the default package has no dot, so no package search is done.
            int idx = feignClientClassName.lastIndexOf(".");
            if (idx != -1) {
                String currentPackage = feignClientClassName.substring(0, idx);
                value = searchAndSetClientNameFromPackageInfo(currentPackage);
                // Found names are written into both name and value for the base registrar;
                // explicitly given names are not written back.
                if (value != null) {
                    attributes.put("name", value);
                    attributes.put("value", value);
                }
            }
        }

        // Records the resolved name, whether it was explicit or taken from a package.
        enabledFeignClientNames.add(value);
    }

    /**
     * 从包信息上查找clientName
     */
    private String searchAndSetClientNameFromPackageInfo(String packageName) {
        // Returns null if no class from this package has been loaded yet; its package-info class,
        // if there is one, is loaded then, and a package with neither counts as "not annotated".
        Package pkg = Package.getPackage(packageName);
        if (pkg == null) {
            try {
                pkg = Class.forName(packageName + ".package-info").getPackage();
            } catch (ClassNotFoundException e) {
                // no package-info: the search moves to the parent
            }
        }
        // An annotation whose name and value both lack text counts as absent, and the search
        // continues to the parent package.
        AdvancedFeignClient feignClientAnno = pkg == null ? null : pkg.getAnnotation(AdvancedFeignClient.class);
        if (feignClientAnno != null && (StringUtils.hasText(feignClientAnno.name()) || StringUtils.hasText(feignClientAnno.value()))) {
            // Counts segments, so "com.acme.order.api" is 4. The level check applies only where
            // the annotation is found, so a hit on "com.acme" throws instead of searching further
            // up.
            int packageLevel = org.apache.commons.lang3.StringUtils.split(packageName, ".").length;
            if (packageLevel < ADVANCED_FEIGN_CLIENT_ANNO_MIN_PACKAGE_LEVEL) {
                throw new IllegalStateException(String.format("@AdvancedFeignClient must be annotated on a package have at least %d levels, current package is : %s, level is: %d", ADVANCED_FEIGN_CLIENT_ANNO_MIN_PACKAGE_LEVEL, packageName, packageLevel));
            }
            // name wins over value when both have text.
            return StringUtils.hasText(feignClientAnno.name()) ? feignClientAnno.name() : feignClientAnno.value();
        }

        // Walks up one segment at a time: "com.acme.order.api" to "com.acme.order", then
        // "com.acme", then "com", then null.
        int idx = packageName.lastIndexOf(".");
        if (idx == -1) {
            //已到顶层包,未找到
            return null;
        }
        String superPackage = packageName.substring(0, idx);
        return searchAndSetClientNameFromPackageInfo(superPackage);
    }


}
