/*
 * Supplies a Jedis connection factory that wraps each new connection in a class-based AOP proxy.
 * The proxy's interceptor prints a marker line on every call except toString and get, then lets
 * the call run unchanged. The main method is a standalone experiment: it proxies a plain class,
 * watches WeakHashMap entries under memory pressure, and keeps building proxies to check whether
 * the generated proxy class is reused.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cat.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.data.redis.connection.jedis.JedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

/**
 * Jedis connection factory that wraps each connection in an AOP proxy.
 **/
public class CatSpringDataJedisConnectionFactoryWrapper extends JedisConnectionFactory {
    @Override
    protected org.springframework.data.redis.connection.jedis.JedisConnection postProcessConnection(org.springframework.data.redis.connection.jedis.JedisConnection connection) {
        ProxyFactory factory = new ProxyFactory();
        // The cast below holds only because the proxy is a subclass of JedisConnection; no
        // interfaces are added, so no interface proxy is made.
        factory.setTargetClass(org.springframework.data.redis.connection.jedis.JedisConnection.class);
        // Set after the target class, which would otherwise replace the target with an empty one.
        factory.setTarget(connection);
        factory.addAdvice(new GetResourceMethodInterceptor());
        // The class loader that loaded this factory defines the generated subclass, so it must
        // also be able to see JedisConnection.
        return (JedisConnection) factory.getProxy(this.getClass().getClassLoader());
    }

    private static class GetResourceMethodInterceptor implements MethodInterceptor {
        GetResourceMethodInterceptor() {
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            // Every branch proceeds with the same invocation, so the target's results and
            // exceptions pass through untouched. The branches only decide whether the marker
            // prints: a call to set prints it, while get and toString do not.
            if(invocation.getMethod().getName().equals("toString")){
                return invocation.proceed();
            }if (invocation.getMethod().getName().equals("get")) {
                // get returns the value's bytes
                return invocation.proceed();
            } else {
                System.out.println("-----------invoke1-----------");
                return invocation.proceed();
            }
        }
    }
    public  static  class  A{
        public String getResult(){
            return  "hello";
        }
    }

     public static void main(String[] args) throws InterruptedException {
         A a= new A();
         ProxyFactory factory = new ProxyFactory();
         factory.setTarget(a);
         factory.addAdvice(new GetResourceMethodInterceptor());
         // No interfaces are added and A implements none, so this is a subclass proxy and the cast
         // to A works. The getResult call below goes through the interceptor and prints the
         // marker.
         A newConnection =  (A)factory.getProxy(a.getClass().getClassLoader());
         newConnection.getResult();
         System.out.println("^^^^^"+newConnection);
         System.out.println("###"+newConnection.getClass());

         WeakHashMap<String,String> weakHashMap = new WeakHashMap<>();
         WeakHashMap<A,String> weakHashMap1 = new WeakHashMap<>();
         weakHashMap1.put(new A(),"fasdfd");
         // These keys are fresh String objects that only the map refers to, so their entries can
         // vanish after collection. Until then get("1") still finds them, because lookup uses
         // equals.
         weakHashMap.put(new String("1"),"ding");
         weakHashMap.put(new String("2"),"job");

         System.out.println("$$$$$$$$$$$$$$$$$" +weakHashMap.get("1"));
         System.out.println("$$$$$$$$$$$$$$$$$" +weakHashMap1.size());
         List<WeakHashMap<byte[][],byte[][]>> maps = new ArrayList<>();

         for(int i=0;i<2000;i++){
             WeakHashMap<byte[][],byte[][]> d = new WeakHashMap<>();
             // Each key and each value is 1000 arrays of 1000 bytes, about 1 MB, so 2000 rounds
             // would need roughly 4 GB if nothing were reclaimed.
             d.put(new byte[1000][1000],new byte[1000][1000]);
             maps.add(d);

             // The entry holds its value strongly even after the key is cleared, and size() purges
             // stale entries so those values can be freed. Across all rounds this inner loop makes
             // 2000*2001/2, or 2,001,000, such calls.
             for(int j=0;j<i+1;j++){
                 maps.get(j).size();
             }
         }
         System.out.println("$$$$$$$$$$$$$$$$$" +weakHashMap.get("1"));
         System.out.println("$$$$$$$$$$$$$$$$$" +weakHashMap.get("2"));
         System.out.println("$$$$$$$$$$$$$$$$$" +weakHashMap.size());

         for(int i=0;i<1000000000;i++){
             System.gc();
             a= new A();
             factory = new ProxyFactory();
             factory.setTarget(a);
             factory.addAdvice(new GetResourceMethodInterceptor());
             A newConnection1 =  (A)factory.getProxy();
             // A mismatch with the first proxy's class prints false, which would mean a new proxy
             // class was generated instead of a cached one being reused.
             if(newConnection.getClass()!=newConnection1.getClass()){
                 System.out.println("false");
             }
         }

    }
}
