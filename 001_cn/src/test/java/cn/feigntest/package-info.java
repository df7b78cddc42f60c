/**
 * Names the Feign clients of this two-level package "short" through a package-level
 * AdvancedFeignClient.
 */
@AdvancedFeignClient(name = "short")
package cn.feigntest;

import cn.com.talrevex.wolf.netflix.feign.AdvancedFeignClient;
