/**
 * Gives PackageNamedClient, declared without a name, the client name echo.
 */
@AdvancedFeignClient(name = "echo")
package cn.com.talrevex.boot.ext.autoconfigure.feign.good.named;

import cn.com.talrevex.wolf.netflix.feign.AdvancedFeignClient;
