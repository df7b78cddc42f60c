/*
 * Boots the service with Spring Boot, scans the dao package for MyBatis mappers and exports the
 * RemoteOdpsDataService bean through a Dubbo ServiceBean.
 */
package cn.com.talrevex.intersection.service.biz;

import cn.com.talrevex.intersection.serivce.api.remoteservice.RemoteOdpsDataService;

import com.alibaba.dubbo.config.spring.ServiceBean;
import com.alibaba.dubbo.config.spring.context.annotation.EnableDubboConfig;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The intersection service: serves RemoteOdpsDataService over Dubbo, without a registry.
 */
@SpringBootApplication
@EnableDubboConfig
@MapperScan("cn.com.talrevex.intersection.service.biz.dao")
public class IntersectionApplication {

    @Bean
    public ServiceBean<RemoteOdpsDataService> remoteOdpsDataServiceExporter(RemoteOdpsDataService remoteOdpsDataService) {
        // The ServiceBean exposes whichever RemoteOdpsDataService bean Spring injects here, under
        // that interface; no protocol or port is set in this method.
        ServiceBean<RemoteOdpsDataService> serviceBean = new ServiceBean<>();
        serviceBean.setInterface(RemoteOdpsDataService.class);
        serviceBean.setRef(remoteOdpsDataService);
        return serviceBean;
    }

    public static void main(String[] args) throws InterruptedException {
        SpringApplication.run(IntersectionApplication.class, args);
        // Dubbo's server threads are daemons: main waits until the JVM is stopped
        Thread.currentThread().join();
    }
}
