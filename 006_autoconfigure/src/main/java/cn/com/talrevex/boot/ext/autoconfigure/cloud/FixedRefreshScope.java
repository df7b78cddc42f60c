package cn.com.talrevex.boot.ext.autoconfigure.cloud;

import org.springframework.cloud.context.scope.refresh.RefreshScope;

/**
 * The refreshScope that RefreshFixAutoConfiguration registers. Nothing in the code says what it was
 * meant to change, so it is Spring Cloud's RefreshScope as it is and adds nothing.
 */
public class FixedRefreshScope extends RefreshScope {
}
