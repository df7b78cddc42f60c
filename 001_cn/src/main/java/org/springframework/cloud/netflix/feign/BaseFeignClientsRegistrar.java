/*
 * Runs when a configuration class imports it. registerBeanDefinitions builds a scanner for
 * interfaces carrying FeignClient and collects the packages to scan. For each candidate it lets
 * the subclass hook set the name, validates it, and registers a FeignClientSpecification and a
 * factory bean definition. The aware setters must have run first, since scanning, class loading
 * and placeholder resolution use their values.
 */
package org.springframework.cloud.netflix.feign;

import cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix.HystrixDisabled;

import feign.Feign;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Registers the {@link FeignClient} interfaces in the importing class's package, or in the packages
 * and clients of an {@link EnableFeignClients} on it: for each client its configuration and a
 * {@link FeignClientFactoryBean}. A client carrying {@link HystrixDisabled} is built without Hystrix.
 * Subclasses adjust the scanner, the client's name and its registration.
 */
public class BaseFeignClientsRegistrar implements ImportBeanDefinitionRegistrar, ResourceLoaderAware,
        BeanClassLoaderAware, EnvironmentAware {

    /**
     * Filled by the container's aware callbacks before registerBeanDefinitions is called.
     */
    private ResourceLoader resourceLoader;
    private ClassLoader classLoader;
    private Environment environment;

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // Null when the importing class has no EnableFeignClients, and then only the importing
        // class's own package is scanned.
        Map<String, Object> enableAttributes = importingClassMetadata.getAnnotationAttributes(EnableFeignClients.class.getName());
        ClassPathScanningCandidateComponentProvider scanner = getScanner();
        scanner.setResourceLoader(resourceLoader);
        // The scanner is built without default filters, so this is its only include rule and only
        // FeignClient-annotated interfaces are found.
        scanner.addIncludeFilter(new AnnotationTypeFilter(FeignClient.class));

        Set<String> clientClassNames = new LinkedHashSet<>();
        Set<String> basePackages = new LinkedHashSet<>();
        // Listed clients decide both what is scanned and what is kept. For example, clients =
        // {a.b.Foo} scans a.b and registers only a.b.Foo, while value, basePackages and
        // basePackageClasses are then ignored.
        if (enableAttributes != null) {
            for (Class<?> client : (Class<?>[]) enableAttributes.get("clients")) {
                clientClassNames.add(client.getName());
                basePackages.add(ClassUtils.getPackageName(client));
            }
        }
        if (basePackages.isEmpty()) {
            basePackages.addAll(getBasePackages(importingClassMetadata, enableAttributes));
        }

        for (String basePackage : basePackages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                AnnotationMetadata metadata = ((AnnotatedBeanDefinition) candidate).getMetadata();
                // An empty name set means no filtering, so every candidate in the scanned packages
                // is registered.
                if (!clientClassNames.isEmpty() && !clientClassNames.contains(metadata.getClassName())) {
                    continue;
                }
                // loading the interface also defines its package, whose annotations may name the client
                ClassUtils.resolveClassName(metadata.getClassName(), classLoader);
                Map<String, Object> attributes = metadata.getAnnotationAttributes(FeignClient.class.getName());
                // The hook runs before validate and getClientName, so a name it puts into the
                // attributes is seen by both.
                customClientName(attributes, metadata.getClassName());
                validate(attributes);
                registerClientConfiguration(registry, getClientName(attributes), attributes.get("configuration"));
                registerFeignClient(registry, metadata, attributes);
            }
        }
    }

    private Set<String> getBasePackages(AnnotationMetadata importingClassMetadata, Map<String, Object> enableAttributes) {
        Set<String> basePackages = new LinkedHashSet<>();
        if (enableAttributes != null) {
            // Blank entries are skipped. For example, value = {"x"}, basePackages = {""} and
            // basePackageClasses = {y.Z} give x then y, and a package named twice is kept once.
            for (String key : new String[]{"value", "basePackages"}) {
                for (String basePackage : (String[]) enableAttributes.get(key)) {
                    if (StringUtils.hasText(basePackage)) {
                        basePackages.add(basePackage);
                    }
                }
            }
            for (Class<?> basePackageClass : (Class<?>[]) enableAttributes.get("basePackageClasses")) {
                basePackages.add(ClassUtils.getPackageName(basePackageClass));
            }
        }
        // No usable package from the annotation, or no annotation at all, falls back to the
        // importing class's package.
        if (basePackages.isEmpty()) {
            basePackages.add(ClassUtils.getPackageName(importingClassMetadata.getClassName()));
        }
        return basePackages;
    }

    /**
     * A scanner that takes interfaces, which Spring's own component scan leaves out.
     */
    protected ClassPathScanningCandidateComponentProvider getScanner() {
        return new ClassPathScanningCandidateComponentProvider(false, environment) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                // isIndependent admits top-level and static nested interfaces but not inner ones.
                return beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata().isIndependent();
            }
        };
    }

    /**
     * Called before the client's name is read from the attributes; it may put the name into them.
     */
    protected void customClientName(Map<String, Object> attributes, String feignClientClassName) {
    }

    /**
     * @throws IllegalStateException when the client has no name
     */
    protected void validate(Map<String, Object> attributes) {
        // Fails when value, name and serviceId are all blank.
        if (!StringUtils.hasText(getClientName(attributes))) {
            throw new IllegalStateException("Either 'name' or 'value' must be provided in @FeignClient");
        }
    }

    protected void registerFeignClient(BeanDefinitionRegistry registry, AnnotationMetadata annotationMetadata, Map<String, Object> attributes) {
        String className = annotationMetadata.getClassName();
        String name = getClientName(attributes);
        // HystrixDisabled must be present directly on the interface for the client to be built
        // without Hystrix.
        BeanDefinitionBuilder definition = BeanDefinitionBuilder.genericBeanDefinition(
                annotationMetadata.hasAnnotation(HystrixDisabled.class.getName())
                        ? HystrixDisabledFeignClientFactoryBean.class : FeignClientFactoryBean.class);
        definition.addPropertyValue("url", getUrl(attributes));
        definition.addPropertyValue("path", resolve((String) attributes.get("path")));
        definition.addPropertyValue("name", name);
        definition.addPropertyValue("type", className);
        definition.addPropertyValue("decode404", attributes.get("decode404"));
        definition.addPropertyValue("fallback", attributes.get("fallback"));
        definition.addPropertyValue("fallbackFactory", attributes.get("fallbackFactory"));
        // Factory bean properties not set above are filled by type from the container.
        definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_TYPE);

        AbstractBeanDefinition beanDefinition = definition.getBeanDefinition();
        // Primary makes this definition win when more than one bean has the interface's type.
        beanDefinition.setPrimary(true);
        String qualifier = (String) attributes.get("qualifier");
        // The bean's own name is the interface's full class name. For example, name "user" with no
        // qualifier gives the alias userFeignClient.
        String alias = StringUtils.hasText(qualifier) ? qualifier : name + "FeignClient";
        BeanDefinitionReaderUtils.registerBeanDefinition(new BeanDefinitionHolder(beanDefinition, className, new String[]{alias}), registry);
    }

    private String getClientName(Map<String, Object> attributes) {
        // Keys are tried in this order and the first non-blank one wins. For example, value "" and
        // name "${svc.name}" give the resolved svc.name property.
        for (String key : new String[]{"value", "name", "serviceId"}) {
            String name = (String) attributes.get(key);
            if (StringUtils.hasText(name)) {
                return resolve(name);
            }
        }
        return null;
    }

    private String getUrl(Map<String, Object> attributes) {
        String url = resolve((String) attributes.get("url"));
        if (StringUtils.hasText(url) && !url.contains("://")) {
            url = "http://" + url;
        }
        return url;
    }

    private String resolve(String value) {
        // Null or blank values, or a missing environment, pass through unchanged.
        return StringUtils.hasText(value) && environment != null ? environment.resolvePlaceholders(value) : value;
    }

    private void registerClientConfiguration(BeanDefinitionRegistry registry, String name, Object configuration) {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(FeignClientSpecification.class);
        builder.addConstructorArgValue(name);
        builder.addConstructorArgValue(configuration);
        // The bean name joins the client name and the class name, e.g.
        // user.FeignClientSpecification.
        registry.registerBeanDefinition(name + "." + FeignClientSpecification.class.getSimpleName(), builder.getBeanDefinition());
    }

    /**
     * Builds its client with Feign's own builder, so its calls do not go through Hystrix. The rest
     * of the client's configuration is as for any other client.
     */
    static class HystrixDisabledFeignClientFactoryBean extends FeignClientFactoryBean {
        @Override
        protected <T> T get(FeignContext context, Class<T> type) {
            // Each request for the builder type gets a new Feign.builder(); every other type still
            // comes from the client's FeignContext.
            return type == Feign.Builder.class ? type.cast(Feign.builder()) : super.get(context, type);
        }
    }
}
