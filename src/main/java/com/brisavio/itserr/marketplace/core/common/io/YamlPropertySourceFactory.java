/*
 * Adapts YAML for use with @PropertySource. Spring's YamlPropertiesFactoryBean parses the resource
 * into flat Properties, and those are wrapped as a property source under the name the caller
 * passes.
 */
package com.brisavio.itserr.marketplace.core.common.io;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * Lets {@code @PropertySource} read a YAML resource into a property source under the given name.
 */
public class YamlPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) {
        YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();
        // Only this one resource is read, and YamlPropertiesFactoryBean flattens nested keys into
        // dotted names.
        factory.setResources(resource.getResource());
        return new PropertiesPropertySource(name, factory.getObject());
    }
}
