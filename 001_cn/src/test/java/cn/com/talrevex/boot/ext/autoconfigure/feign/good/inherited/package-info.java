/**
 * Gives clients in subpackages, such as api, the name echo.
 */
@AdvancedFeignClient(name = "echo")
package cn.com.talrevex.boot.ext.autoconfigure.feign.good.inherited;

import cn.com.talrevex.wolf.netflix.feign.AdvancedFeignClient;
