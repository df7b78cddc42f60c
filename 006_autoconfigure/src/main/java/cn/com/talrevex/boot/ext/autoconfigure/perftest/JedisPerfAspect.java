/*
 * Routes Redis traffic to a shadow Redis while the current thread is flagged as pressure test. The
 * around advice wraps each connection returned by JedisConnectionFactory.getConnection in a Spring
 * AOP proxy. Under pressure test it also opens a connection from the shadow factory in the public
 * static map, keyed by host plus port, and stores it in a TransmittableThreadLocal. The proxy's
 * interceptors then replay each data command on that shadow connection, or on its native
 * connection, while pipeline and close calls stay on the original. Closing the proxy closes and
 * clears the thread's shadow connection, so each getConnection should be paired with a close.
 */
package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

/***************************************
 *
 *@Description: 压测时将Redis操作转发到影子库的切面，拦截getConnection()方法
 ***************************************/
@Aspect
public class JedisPerfAspect {

    /**
     * 写方法列表
     */
    private static final List<String> interceptorMethodList = Lists.newArrayList(
            "set,SetEx,SetNX,decr,decrBy,incrBy,incr," +
                    "hincrBy,zincrBy,del,expire,expireAt"
    );

    private static final Logger logger = LoggerFactory.getLogger(JedisPerfAspect.class);

    //影子数据库集合，key是host+port
    public static ConcurrentHashMap<String, JedisConnectionFactory> shadeDataSource = new ConcurrentHashMap<>();

    //当前线程使用的影子库连接
    private final TransmittableThreadLocal<RedisConnection> shadeConnection = new TransmittableThreadLocal<>();

    //记录最后一次的JedisConnectionProxyClass
    private volatile Class<?> lastJedisConnectionProxyClass;

    //拦截getConnection，返回代理后的连接；压测时同时准备影子库的连接
    @Around("execution(* org.springframework.data.redis.connection.jedis.JedisConnectionFactory.getConnection(..))")
    public Object springDataConnectionJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        // The pointcut only selects getConnection, so this name test decides the path for every
        // call the pointcut matches.
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        if ("getConnection".equals(methodName)) {
            JedisConnectionFactory jedisConnectionFactory =
                    (JedisConnectionFactory)joinPoint.getTarget();
            // The real connection is still obtained under pressure test and stays the proxy's
            // target, so pipeline and close calls have a live connection to act on.
            JedisConnection connection =
                    (JedisConnection)joinPoint.proceed();
            //一层层的包自己的类做代理
            ProxyFactory factory = new ProxyFactory();
            // The interceptor is an inner class, so it reads the same shadeConnection thread-local
            // as this aspect instance.
            factory.addAdvice(new JedisConnectionMethodInterceptor());
            factory.setTarget(connection);
            // Each call builds a new ProxyFactory, and Spring may generate the proxy class anew;
            // the class is compared with the previous call's class below.
            JedisConnection newConnection = (JedisConnection) factory.getProxy();
            //代理类与上次不同时，输出classLoader和代理类信息
            if (lastJedisConnectionProxyClass != null && lastJedisConnectionProxyClass != newConnection.getClass()) {
                logger.error("JedisConnectionProxyClass is not same，this is spring's bug,please upgrade spring-boot's version to 1.3.8.RELEASE or higher! {},{},{},{}",getClass().getClassLoader(),newConnection.getClass().getClassLoader(),lastJedisConnectionProxyClass,newConnection.getClass());
            }
            // Volatile so the class seen by one thread is visible to the next caller on another
            // thread.
            lastJedisConnectionProxyClass = newConnection.getClass();
            // The flag is a Boolean that may be unset; only an explicit true selects the shadow
            // path, and a null counts as normal traffic.
            if(PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.get() != null
                    && PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.get()){
                //压测时取影子库的连接放到当前线程
                shadeConnection.set(shadeDataSource.get(jedisConnectionFactory.getHostName() + jedisConnectionFactory.getPort()).getConnection());
            }
            // The caller always gets the proxy; the shadow connection is reachable only through
            // the thread-local. A host named cache with port 6379 looks up the shadow factory
            // under the key cache6379.
            return newConnection;
        } else {
            return joinPoint.proceed();
        }
    }

    /**
     * JedisConnection对应的拦截器
     */
    private class JedisConnectionMethodInterceptor implements MethodInterceptor {
        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            // Methods are matched by name only, so every overload of a listed name takes the same
            // branch.
            String methodName = invocation.getMethod().getName();
            // Pipeline state and closing stay on the original connection, even under pressure
            // test; closing it also closes the shadow connection taken for it.
            if(methodName.equals("close") && shadeConnection.get() != null) {
                shadeConnection.get().close();
                shadeConnection.remove();
            }
            // These methods manage pipeline and lifecycle state, which must stay on the original
            // connection that the caller holds.
            if(methodName.equals("isPipelined")
                    || methodName.equals("openPipeline")
                    || methodName.equals("isQueueing")
                    || methodName.equals("isClosed")
                    || methodName.equals("close")
                    || methodName.equals("closePipeline")) {
                return invocation.proceed();
            } else if(methodName.equals("getNativeConnection")) {
                // The native client comes from the original connection and is wrapped, so commands
                // sent straight to the client are routed the same way as commands on the
                // connection.
                Object nativeConnection = invocation.proceed();
                //一层层的包自己的类做代理
                ProxyFactory factory = new ProxyFactory();
                factory.addAdvice(new JedisMethodInterceptor());
                factory.setTarget(nativeConnection);
                return factory.getProxy();
            } else {
                // Every other method, reads as well as writes, goes through the routing below.
                return interceptorRedisMethods(invocation);
            }
        }
    }

    /**
     * Jedis对应的拦截器
     */
    private class JedisMethodInterceptor implements MethodInterceptor {
        /**
         * All calls on the native client, including toString, hashCode and equals, go to the
         * shared routing method.
         */
        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            return interceptorRedisMethods(invocation);
        }
    }


    /**
     * 过滤不同的Redis方法
     */
    private Object interceptorRedisMethods(MethodInvocation invocation)throws Throwable{
        String methodName = invocation.getMethod().getName();
        // Object identity methods always run on the real target, so the proxy hashes, compares and
        // prints like the original.
        if (methodName.equals("toString")
                || methodName.equals("hashCode")
                || methodName.equals("equals")) {
            return invocation.proceed();
        }else {
            Object value = null;
            // Under pressure test the same method is invoked reflectively on this thread's shadow
            // connection, which getConnection set. What it throws reaches the caller unwrapped.
            if(PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.get() != null
                    && PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.get()){
                //压测时在影子库的连接上执行，原生连接上的命令在影子库连接的原生连接上执行
                Object shade = invocation.getThis() instanceof RedisConnection ? shadeConnection.get() : shadeConnection.get().getNativeConnection();
                value = AopUtils.invokeJoinpointUsingReflection(shade,invocation.getMethod(),invocation.getArguments());
            }
            //其他不变
            else {
                // Normal traffic runs on the original target unchanged.
                value = invocation.proceed();
            }
            return value;
        }
    }
}
