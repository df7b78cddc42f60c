/*
 * Redirects chosen MongoTemplate calls to a shadow database while the current thread is flagged as
 * pressure test. The around advice catches every MongoTemplate method; only a flagged thread
 * calling a listed write or collection method is diverted. The first such call for a database
 * builds a shadow MongoTemplate from the URI stored under that database's name in the public
 * static map, with _perf appended to the database name, and caches it per name. Later calls for
 * that name reuse the cached template.
 */
package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import com.google.common.collect.Lists;
import com.mongodb.MongoClientURI;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.support.AopUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;

/***************************************
 *
 *@Description: 压测时将MongoTemplate的写方法转发到影子库（原库名加_perf后缀）
 ***************************************/
@Aspect
public class SpringDataMongodbPerfAspect {

    //原始库的Uri，key为库名
    public static ConcurrentHashMap<String, String> OriginDataBaseUri = new ConcurrentHashMap<>();

    //影子数据源是否已初始化
    private volatile boolean testDataSourceInitted = false;

    //缓存每个数据库对应的影子库template，其key为库名
    private ConcurrentHashMap<String, MongoTemplate> mongoTemplateConcurrentHashMap = new ConcurrentHashMap<>();

    /**
     * Only names are compared, so all overloads of a listed method are diverted, and methods not
     * listed, such as find, still read from the original database.
     */
    private static final List<String> interceptorMethodList = Lists.newArrayList(
            //写方法
            "save","insert","insertAll","remove","findAllAndRemove",
            "findAndModify","findAndRemove","upsert","updateFirst","updateMulti",

            //库、表方法
            "createCollection","collectionExists","dropCollection"
    );

    //拦截MongoTemplate的所有方法
    @Around("execution(* org.springframework.data.mongodb.core.MongoTemplate.*(..))")
    public Object springDataMongodbJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        MongoTemplate origin = (MongoTemplate) joinPoint.getTarget();
        String methodName = signature.getMethod().getName();
        Object[] args = joinPoint.getArgs();
        // The database name is read on every call, even for normal traffic, because it is the key
        // for both the URI map and the template cache.
        String dbName = origin.getDb().getName();
        //压测流量且为需要拦截的方法时
        if(PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.get() != null
                && PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.get() && interceptorMethodList.contains(methodName)) {
            //影子库初始化动作
            if(!mongoTemplateConcurrentHashMap.containsKey(dbName)) {
                //获取原始数据库的名字
                MongoClientURI mongoClientURI = new MongoClientURI(OriginDataBaseUri.get(dbName));
                String originDataBaseName = mongoClientURI.getDatabase();
                // The database name is followed by "?" and options, or ends the URI.
                SimpleMongoDbFactory shadeFactory = new SimpleMongoDbFactory(new MongoClientURI(OriginDataBaseUri.get(dbName).replaceFirst("/"+Pattern.quote(originDataBaseName)+"(\\?|$)","/"+originDataBaseName+"_perf$1")));
                // A thread that lost the race to another closes the client it made.
                if (mongoTemplateConcurrentHashMap.putIfAbsent(dbName,new MongoTemplate(shadeFactory)) != null) {
                    // Destroying the losing factory closes the client it created, so only the
                    // cached template keeps a client open.
                    shadeFactory.destroy();
                }
            }
            // The call is invoked reflectively on the shadow template with the unchanged
            // arguments; what the call throws reaches the caller unwrapped.
            return AopUtils.invokeJoinpointUsingReflection(mongoTemplateConcurrentHashMap.get(dbName),signature.getMethod(),args);
        }
        else{
            // Calls that are not diverted proceed on the original template with the same
            // arguments.
            return joinPoint.proceed(args);
        }
    }
}
