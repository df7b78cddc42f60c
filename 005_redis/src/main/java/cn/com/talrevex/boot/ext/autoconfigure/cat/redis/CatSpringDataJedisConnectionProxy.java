/*
 * Adapts a Spring Data JedisConnection by holding it in one field and passing every Redis command,
 * pipeline, transaction, pub/sub, scripting, scan and sentinel call straight to it, so the proxy
 * itself keeps no connection state. It also carries an around-advice method that wraps executions
 * of RedisClient methods in CAT transactions of type "Cache.redis" and records a miss event when a
 * get returns null. The delegating methods add no monitoring; only the advice talks to CAT. The
 * wrapped connection must be given through the constructor before any other call, because every
 * method dereferences it.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cat.redis;

import cn.com.talrevex.catmonitor.CatInstance;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.AbstractRedisConnection;
import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisListCommands;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisSentinelConnection;
import org.springframework.data.redis.connection.RedisServerCommands;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.connection.RedisZSetCommands;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.connection.Subscription;
import org.springframework.data.redis.connection.jedis.JedisConnection;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.types.RedisClientInfo;

import redis.clients.jedis.Jedis;

public class CatSpringDataJedisConnectionProxy extends AbstractRedisConnection {

    /**
     * The single wrapped connection that every delegating method forwards to, so pipelines, MULTI
     * blocks, subscriptions and the selected database all live on this object rather than on the
     * proxy.
     */
    private JedisConnection connection;

    /**
     * Stores the given connection as is; passing null is not checked here and would surface as a
     * NullPointerException on the first forwarded call.
     */
    public CatSpringDataJedisConnectionProxy(JedisConnection connection) {
        this.connection = connection;
    }

    /**
     * The three sentinel methods go to the wrapped connection rather than to any sentinel state
     * inherited from AbstractRedisConnection, so a configuration set through the proxy is the one
     * the wrapped connection uses.
     */
    public RedisSentinelConnection getSentinelConnection() {
        return this.connection.getSentinelConnection();
    }

    public void setSentinelConfiguration(RedisSentinelConfiguration sentinelConfiguration) {
        this.connection.setSentinelConfiguration(sentinelConfiguration);
    }

    public boolean hasRedisSentinelConfigured() {
        return this.connection.hasRedisSentinelConfigured();
    }

    // Wraps RedisClient calls in a CAT transaction and logs a miss event when "get" returns null.
    @Around("execution(* cn.com.talrevex.wolf.redis.RedisClient.*(..))")
    public Object redisJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        // The cast holds for method-execution join points, which is what the pointcut matches; the
        // method name from the reflected Method drives both the transaction name and the miss
        // check.
        final MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        // With CAT disabled the call proceeds with no transaction at all, so its result and any
        // exception reach the caller untouched and nothing is completed in the finally block
        // below.
        if (!CatInstance.isEnable()) {
            return joinPoint.proceed();
        }
        // Transaction names are built per call: a call to get is named "get:get", while a call to,
        // say, set is named just "set", both under the type "Cache.redis".
        Transaction transaction = null;
        if ("get".equals(methodName)) {
            transaction = Cat.newTransaction("Cache.redis", methodName + ":" + methodName);
        } else {
            transaction = Cat.newTransaction("Cache.redis", methodName);
        }
        try {
            // The real RedisClient method runs here; its return value is kept so it can be checked
            // for a miss and then returned unchanged.
            final Object cacheValue = joinPoint.proceed();
            // A miss is logged only when the method is get and its result is null; a get returning
            // a value, or any other method returning null, logs no event. For example, a get on an
            // absent key yields the event name "get:missed".
            if ("get".equals(methodName) && cacheValue == null) {
                Cat.logEvent("Cache.redis", methodName + ":" + "missed");
            }
            // Set only after proceed returns normally.
            transaction.setStatus(Message.SUCCESS);
            return cacheValue;
        } catch (Throwable e) {
            Cat.logError(e);
            transaction.setStatus(e);
            throw e;
        } finally {
            // Completing in finally closes the transaction on both the normal and the exception
            // path, so each transaction opened above is completed exactly once.
            transaction.complete();
        }
    }

    /**
     * Sends an arbitrary command name with raw byte arguments through the wrapped connection; the
     * reply comes back as an untyped Object.
     */
    public Object execute(String command, byte[]... args) {
        return this.connection.execute(command, args);
    }

    /**
     * Closing the proxy closes the wrapped connection; the proxy has nothing of its own to
     * release.
     */
    public void close() throws DataAccessException {
        this.connection.close();
    }

    /**
     * Narrows the return type to Jedis, handing out the client the wrapped connection holds, so
     * commands issued on it bypass this proxy.
     */
    @Override
    public Jedis getNativeConnection() {
        return this.connection.getNativeConnection();
    }

    public boolean isClosed() {
        return this.connection.isClosed();
    }

    /**
     * Reports whether the wrapped connection is inside a MULTI block, that is between multi and
     * exec or discard.
     */
    public boolean isQueueing() {
        return this.connection.isQueueing();
    }

    public boolean isPipelined() {
        return this.connection.isPipelined();
    }

    /**
     * Pipeline state lives in the wrapped connection: after openPipeline, commands sent through
     * the proxy are queued there, and closePipeline returns their replies in send order.
     */
    public void openPipeline() {
        this.connection.openPipeline();
    }

    public List<Object> closePipeline() {
        return this.connection.closePipeline();
    }

    public List<byte[]> sort(byte[] key, SortParameters params) {
        return this.connection.sort(key, params);
    }

    public Long sort(byte[] key, SortParameters params, byte[] storeKey) {
        return this.connection.sort(key, params, storeKey);
    }

    public Long dbSize() {
        return this.connection.dbSize();
    }

    public void flushDb() {
        this.connection.flushDb();
    }

    public void flushAll() {
        this.connection.flushAll();
    }

    public void bgSave() {
        this.connection.bgSave();
    }

    public void bgReWriteAof() {
        this.connection.bgReWriteAof();
    }

    /**
     * The deprecated AOF rewrite call is still forwarded as is, alongside bgReWriteAof above.
     */
    @Deprecated
    public void bgWriteAof() {
        this.connection.bgWriteAof();
    }

    public void save() {
        this.connection.save();
    }

    public List<String> getConfig(String param) {
        return this.connection.getConfig(param);
    }

    public Properties info() {
        return this.connection.info();
    }

    public Properties info(String section) {
        return this.connection.info(section);
    }

    public Long lastSave() {
        return this.connection.lastSave();
    }

    public void setConfig(String param, String value) {
        this.connection.setConfig(param, value);
    }

    public void resetConfigStats() {
        this.connection.resetConfigStats();
    }

    public void shutdown() {
        this.connection.shutdown();
    }

    /**
     * The option is passed through unchanged to choose how the server saves before stopping.
     */
    public void shutdown(RedisServerCommands.ShutdownOption option) {
        this.connection.shutdown(option);
    }

    public byte[] echo(byte[] message) {
        return this.connection.echo(message);
    }

    public String ping() {
        return this.connection.ping();
    }

    /**
     * All keys go in one DEL command; the returned count covers only keys that existed.
     */
    public Long del(byte[]... keys) {
        return this.connection.del(keys);
    }

    public void discard() {
        this.connection.discard();
    }

    /**
     * exec runs the commands queued since multi on the wrapped connection and returns their
     * replies; discard drops them instead.
     */
    public List<Object> exec() {
        return this.connection.exec();
    }

    public Boolean exists(byte[] key) {
        return this.connection.exists(key);
    }

    /**
     * expire takes a relative time in seconds, while pExpire further down takes milliseconds.
     */
    public Boolean expire(byte[] key, long seconds) {
        return this.connection.expire(key, seconds);
    }

    /**
     * expireAt takes an absolute Unix time in seconds; pExpireAt below takes the same instant in
     * milliseconds.
     */
    public Boolean expireAt(byte[] key, long unixTime) {
        return this.connection.expireAt(key, unixTime);
    }

    public Set<byte[]> keys(byte[] pattern) {
        return this.connection.keys(pattern);
    }

    public void multi() {
        this.connection.multi();
    }

    public Boolean persist(byte[] key) {
        return this.connection.persist(key);
    }

    /**
     * Moves the key to the numbered database of the same server.
     */
    public Boolean move(byte[] key, int dbIndex) {
        return this.connection.move(key, dbIndex);
    }

    public byte[] randomKey() {
        return this.connection.randomKey();
    }

    public void rename(byte[] oldName, byte[] newName) {
        this.connection.rename(oldName, newName);
    }

    public Boolean renameNX(byte[] oldName, byte[] newName) {
        return this.connection.renameNX(oldName, newName);
    }

    /**
     * Changes the database of the wrapped connection, so every later command through this proxy
     * targets the new index until select is called again.
     */
    public void select(int dbIndex) {
        this.connection.select(dbIndex);
    }

    public Long ttl(byte[] key) {
        return this.connection.ttl(key);
    }

    public Boolean pExpire(byte[] key, long millis) {
        return this.connection.pExpire(key, millis);
    }

    public Boolean pExpireAt(byte[] key, long unixTimeInMillis) {
        return this.connection.pExpireAt(key, unixTimeInMillis);
    }

    /**
     * pTtl reports the remaining time in milliseconds, ttl above in seconds.
     */
    public Long pTtl(byte[] key) {
        return this.connection.pTtl(key);
    }

    public byte[] dump(byte[] key) {
        return this.connection.dump(key);
    }

    /**
     * The serialized value is expected in the form dump produces; the ttl is in milliseconds.
     */
    public void restore(byte[] key, long ttlInMillis, byte[] serializedValue) {
        this.connection.restore(key, ttlInMillis, serializedValue);
    }

    public DataType type(byte[] key) {
        return this.connection.type(key);
    }

    public void unwatch() {
        this.connection.unwatch();
    }

    /**
     * watch and unwatch act on the wrapped connection, so a following multi and exec fail together
     * if a watched key changes in between.
     */
    public void watch(byte[]... keys) {
        this.connection.watch(keys);
    }

    /**
     * This byte-level get is forwarded without a CAT transaction; only RedisClient method
     * executions matched by the advice above are timed or counted as misses.
     */
    public byte[] get(byte[] key) {
        return this.connection.get(key);
    }

    public void set(byte[] key, byte[] value) {
        this.connection.set(key, value);
    }

    public byte[] getSet(byte[] key, byte[] value) {
        return this.connection.getSet(key, value);
    }

    public Long append(byte[] key, byte[] value) {
        return this.connection.append(key, value);
    }

    public List<byte[]> mGet(byte[]... keys) {
        return this.connection.mGet(keys);
    }

    public void mSet(Map<byte[], byte[]> tuples) {
        this.connection.mSet(tuples);
    }

    public Boolean mSetNX(Map<byte[], byte[]> tuples) {
        return this.connection.mSetNX(tuples);
    }

    /**
     * setEx takes its expiry in seconds and pSetEx in milliseconds; both set value and expiry in
     * one command.
     */
    public void setEx(byte[] key, long time, byte[] value) {
        this.connection.setEx(key, time, value);
    }

    public void pSetEx(byte[] key, long milliseconds, byte[] value) {
        this.connection.pSetEx(key, milliseconds, value);
    }

    public Boolean setNX(byte[] key, byte[] value) {
        return this.connection.setNX(key, value);
    }

    /**
     * Start and end are both inclusive byte offsets, and negative values count from the end, so 0
     * and -1 return the whole string.
     */
    public byte[] getRange(byte[] key, long start, long end) {
        return this.connection.getRange(key, start, end);
    }

    public Long decr(byte[] key) {
        return this.connection.decr(key);
    }

    public Long decrBy(byte[] key, long value) {
        return this.connection.decrBy(key, value);
    }

    public Long incr(byte[] key) {
        return this.connection.incr(key);
    }

    public Long incrBy(byte[] key, long value) {
        return this.connection.incrBy(key, value);
    }

    /**
     * The overload is chosen by the argument type: incrBy(key, 5L) resolves to the long version
     * returning Long, incrBy(key, 0.5) to this one returning Double.
     */
    public Double incrBy(byte[] key, double value) {
        return this.connection.incrBy(key, value);
    }

    public Boolean getBit(byte[] key, long offset) {
        return this.connection.getBit(key, offset);
    }

    public Boolean setBit(byte[] key, long offset, boolean value) {
        return this.connection.setBit(key, offset, value);
    }

    public void setRange(byte[] key, byte[] value, long start) {
        this.connection.setRange(key, value, start);
    }

    public Long strLen(byte[] key) {
        return this.connection.strLen(key);
    }

    public Long bitCount(byte[] key) {
        return this.connection.bitCount(key);
    }

    /**
     * begin and end are inclusive byte indexes, so 0 and 0 counts set bits in the first byte only.
     */
    public Long bitCount(byte[] key, long begin, long end) {
        return this.connection.bitCount(key, begin, end);
    }

    /**
     * The result of the bit operation over all keys is written to the destination key, and the
     * returned Long is that key's length.
     */
    public Long bitOp(RedisStringCommands.BitOperation op, byte[] destination, byte[]... keys) {
        return this.connection.bitOp(op, destination, keys);
    }

    public Long lPush(byte[] key, byte[]... values) {
        return this.connection.lPush(key, values);
    }

    public Long rPush(byte[] key, byte[]... values) {
        return this.connection.rPush(key, values);
    }

    /**
     * Both blocking pops wait up to the timeout in seconds on the wrapped connection, holding it
     * busy while they wait.
     */
    public List<byte[]> bLPop(int timeout, byte[]... keys) {
        return this.connection.bLPop(timeout, keys);
    }

    public List<byte[]> bRPop(int timeout, byte[]... keys) {
        return this.connection.bRPop(timeout, keys);
    }

    public byte[] lIndex(byte[] key, long index) {
        return this.connection.lIndex(key, index);
    }

    public Long lInsert(byte[] key, RedisListCommands.Position where, byte[] pivot, byte[] value) {
        return this.connection.lInsert(key, where, pivot, value);
    }

    public Long lLen(byte[] key) {
        return this.connection.lLen(key);
    }

    public byte[] lPop(byte[] key) {
        return this.connection.lPop(key);
    }

    /**
     * The range is inclusive with negative indexes counting from the tail, so 0 and -1 return the
     * whole list.
     */
    public List<byte[]> lRange(byte[] key, long start, long end) {
        return this.connection.lRange(key, start, end);
    }

    /**
     * The sign of count picks the direction: 2 removes up to two matches from the head, -2 up to
     * two from the tail, and 0 removes every match.
     */
    public Long lRem(byte[] key, long count, byte[] value) {
        return this.connection.lRem(key, count, value);
    }

    public void lSet(byte[] key, long index, byte[] value) {
        this.connection.lSet(key, index, value);
    }

    /**
     * lTrim keeps only the inclusive range given and deletes the rest of the list.
     */
    public void lTrim(byte[] key, long start, long end) {
        this.connection.lTrim(key, start, end);
    }

    public byte[] rPop(byte[] key) {
        return this.connection.rPop(key);
    }

    public byte[] rPopLPush(byte[] srcKey, byte[] dstKey) {
        return this.connection.rPopLPush(srcKey, dstKey);
    }

    public byte[] bRPopLPush(int timeout, byte[] srcKey, byte[] dstKey) {
        return this.connection.bRPopLPush(timeout, srcKey, dstKey);
    }

    /**
     * lPushX and rPushX push only when the list already exists, unlike lPush and rPush.
     */
    public Long lPushX(byte[] key, byte[] value) {
        return this.connection.lPushX(key, value);
    }

    public Long rPushX(byte[] key, byte[] value) {
        return this.connection.rPushX(key, value);
    }

    public Long sAdd(byte[] key, byte[]... values) {
        return this.connection.sAdd(key, values);
    }

    public Long sCard(byte[] key) {
        return this.connection.sCard(key);
    }

    public Set<byte[]> sDiff(byte[]... keys) {
        return this.connection.sDiff(keys);
    }

    public Long sDiffStore(byte[] destKey, byte[]... keys) {
        return this.connection.sDiffStore(destKey, keys);
    }

    public Set<byte[]> sInter(byte[]... keys) {
        return this.connection.sInter(keys);
    }

    public Long sInterStore(byte[] destKey, byte[]... keys) {
        return this.connection.sInterStore(destKey, keys);
    }

    public Boolean sIsMember(byte[] key, byte[] value) {
        return this.connection.sIsMember(key, value);
    }

    public Set<byte[]> sMembers(byte[] key) {
        return this.connection.sMembers(key);
    }

    public Boolean sMove(byte[] srcKey, byte[] destKey, byte[] value) {
        return this.connection.sMove(srcKey, destKey, value);
    }

    public byte[] sPop(byte[] key) {
        return this.connection.sPop(key);
    }

    public byte[] sRandMember(byte[] key) {
        return this.connection.sRandMember(key);
    }

    /**
     * Unlike the single-member form above, this returns a list of up to count members.
     */
    public List<byte[]> sRandMember(byte[] key, long count) {
        return this.connection.sRandMember(key, count);
    }

    public Long sRem(byte[] key, byte[]... values) {
        return this.connection.sRem(key, values);
    }

    public Set<byte[]> sUnion(byte[]... keys) {
        return this.connection.sUnion(keys);
    }

    public Long sUnionStore(byte[] destKey, byte[]... keys) {
        return this.connection.sUnionStore(destKey, keys);
    }

    public Boolean zAdd(byte[] key, double score, byte[] value) {
        return this.connection.zAdd(key, score, value);
    }

    /**
     * Adds many scored members in one command and returns how many were new.
     */
    public Long zAdd(byte[] key, Set<RedisZSetCommands.Tuple> tuples) {
        return this.connection.zAdd(key, tuples);
    }

    public Long zCard(byte[] key) {
        return this.connection.zCard(key);
    }

    public Long zCount(byte[] key, double min, double max) {
        return this.connection.zCount(key, min, max);
    }

    public Long zCount(byte[] key, RedisZSetCommands.Range range) {
        return this.connection.zCount(key, range);
    }

    public Double zIncrBy(byte[] key, double increment, byte[] value) {
        return this.connection.zIncrBy(key, increment, value);
    }

    /**
     * weights line up with sets by position, and aggregate picks how scores of a member present in
     * several sets are combined.
     */
    public Long zInterStore(byte[] destKey, RedisZSetCommands.Aggregate aggregate, int[] weights, byte[]... sets) {
        return this.connection.zInterStore(destKey, aggregate, weights, sets);
    }

    public Long zInterStore(byte[] destKey, byte[]... sets) {
        return this.connection.zInterStore(destKey, sets);
    }

    public Set<byte[]> zRange(byte[] key, long start, long end) {
        return this.connection.zRange(key, start, end);
    }

    public Set<RedisZSetCommands.Tuple> zRangeWithScores(byte[] key, long start, long end) {
        return this.connection.zRangeWithScores(key, start, end);
    }

    /**
     * Lexical ranges only make sense when all members share one score.
     */
    public Set<byte[]> zRangeByLex(byte[] key) {
        return this.connection.zRangeByLex(key);
    }

    public Set<byte[]> zRangeByLex(byte[] key, RedisZSetCommands.Range range) {
        return this.connection.zRangeByLex(key, range);
    }

    public Set<byte[]> zRangeByLex(byte[] key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit) {
        return this.connection.zRangeByLex(key, range, limit);
    }

    public Set<byte[]> zRangeByScore(byte[] key, double min, double max) {
        return this.connection.zRangeByScore(key, min, max);
    }

    public Set<byte[]> zRangeByScore(byte[] key, RedisZSetCommands.Range range) {
        return this.connection.zRangeByScore(key, range);
    }

    public Set<byte[]> zRangeByScore(byte[] key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit) {
        return this.connection.zRangeByScore(key, range, limit);
    }

    public Set<RedisZSetCommands.Tuple> zRangeByScoreWithScores(byte[] key, double min, double max) {
        return this.connection.zRangeByScoreWithScores(key, min, max);
    }

    public Set<RedisZSetCommands.Tuple> zRangeByScoreWithScores(byte[] key, RedisZSetCommands.Range range) {
        return this.connection.zRangeByScoreWithScores(key, range);
    }

    public Set<RedisZSetCommands.Tuple> zRangeByScoreWithScores(byte[] key, RedisZSetCommands.Range range,
            RedisZSetCommands.Limit limit) {
        return this.connection.zRangeByScoreWithScores(key, range, limit);
    }

    public Set<RedisZSetCommands.Tuple> zRevRangeWithScores(byte[] key, long start, long end) {
        return this.connection.zRevRangeWithScores(key, start, end);
    }

    /**
     * offset and count page through the score-ordered result, for example offset 10 and count 5
     * returns the eleventh through fifteenth matches.
     */
    public Set<byte[]> zRangeByScore(byte[] key, double min, double max, long offset, long count) {
        return this.connection.zRangeByScore(key, min, max, offset, count);
    }

    public Set<RedisZSetCommands.Tuple> zRangeByScoreWithScores(byte[] key, double min, double max, long offset,
            long count) {
        return this.connection.zRangeByScoreWithScores(key, min, max, offset, count);
    }

    public Set<byte[]> zRevRangeByScore(byte[] key, double min, double max, long offset, long count) {
        return this.connection.zRevRangeByScore(key, min, max, offset, count);
    }

    public Set<byte[]> zRevRangeByScore(byte[] key, double min, double max) {
        return this.connection.zRevRangeByScore(key, min, max);
    }

    public Set<byte[]> zRevRangeByScore(byte[] key, RedisZSetCommands.Range range) {
        return this.connection.zRevRangeByScore(key, range);
    }

    public Set<byte[]> zRevRangeByScore(byte[] key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit) {
        return this.connection.zRevRangeByScore(key, range, limit);
    }

    public Set<RedisZSetCommands.Tuple> zRevRangeByScoreWithScores(byte[] key, double min, double max, long offset,
            long count) {
        return this.connection.zRevRangeByScoreWithScores(key, min, max, offset, count);
    }

    public Set<RedisZSetCommands.Tuple> zRevRangeByScoreWithScores(byte[] key, RedisZSetCommands.Range range) {
        return this.connection.zRevRangeByScoreWithScores(key, range);
    }

    public Set<RedisZSetCommands.Tuple> zRevRangeByScoreWithScores(byte[] key, RedisZSetCommands.Range range,
            RedisZSetCommands.Limit limit) {
        return this.connection.zRevRangeByScoreWithScores(key, range, limit);
    }

    public Set<RedisZSetCommands.Tuple> zRevRangeByScoreWithScores(byte[] key, double min, double max) {
        return this.connection.zRevRangeByScoreWithScores(key, min, max);
    }

    public Long zRank(byte[] key, byte[] value) {
        return this.connection.zRank(key, value);
    }

    public Long zRem(byte[] key, byte[]... values) {
        return this.connection.zRem(key, values);
    }

    /**
     * Removes by rank, with the same inclusive and negative-index rules as the rank ranges above.
     */
    public Long zRemRange(byte[] key, long start, long end) {
        return this.connection.zRemRange(key, start, end);
    }

    public Long zRemRangeByScore(byte[] key, double min, double max) {
        return this.connection.zRemRangeByScore(key, min, max);
    }

    public Long zRemRangeByScore(byte[] key, RedisZSetCommands.Range range) {
        return this.connection.zRemRangeByScore(key, range);
    }

    public Set<byte[]> zRevRange(byte[] key, long start, long end) {
        return this.connection.zRevRange(key, start, end);
    }

    public Long zRevRank(byte[] key, byte[] value) {
        return this.connection.zRevRank(key, value);
    }

    public Double zScore(byte[] key, byte[] value) {
        return this.connection.zScore(key, value);
    }

    /**
     * Same weight and aggregate rules as zInterStore, but the stored result keeps members from any
     * input set.
     */
    public Long zUnionStore(byte[] destKey, RedisZSetCommands.Aggregate aggregate, int[] weights, byte[]... sets) {
        return this.connection.zUnionStore(destKey, aggregate, weights, sets);
    }

    public Long zUnionStore(byte[] destKey, byte[]... sets) {
        return this.connection.zUnionStore(destKey, sets);
    }

    public Boolean hSet(byte[] key, byte[] field, byte[] value) {
        return this.connection.hSet(key, field, value);
    }

    public Boolean hSetNX(byte[] key, byte[] field, byte[] value) {
        return this.connection.hSetNX(key, field, value);
    }

    public Long hDel(byte[] key, byte[]... fields) {
        return this.connection.hDel(key, fields);
    }

    public Boolean hExists(byte[] key, byte[] field) {
        return this.connection.hExists(key, field);
    }

    public byte[] hGet(byte[] key, byte[] field) {
        return this.connection.hGet(key, field);
    }

    /**
     * The whole hash comes back in one reply, keyed by raw field bytes.
     */
    public Map<byte[], byte[]> hGetAll(byte[] key) {
        return this.connection.hGetAll(key);
    }

    public Long hIncrBy(byte[] key, byte[] field, long delta) {
        return this.connection.hIncrBy(key, field, delta);
    }

    public Double hIncrBy(byte[] key, byte[] field, double delta) {
        return this.connection.hIncrBy(key, field, delta);
    }

    public Set<byte[]> hKeys(byte[] key) {
        return this.connection.hKeys(key);
    }

    public Long hLen(byte[] key) {
        return this.connection.hLen(key);
    }

    public List<byte[]> hMGet(byte[] key, byte[]... fields) {
        return this.connection.hMGet(key, fields);
    }

    /**
     * hMSet writes all field and value pairs of the map in one command.
     */
    public void hMSet(byte[] key, Map<byte[], byte[]> tuple) {
        this.connection.hMSet(key, tuple);
    }

    public List<byte[]> hVals(byte[] key) {
        return this.connection.hVals(key);
    }

    public Long publish(byte[] channel, byte[] message) {
        return this.connection.publish(channel, message);
    }

    public Subscription getSubscription() {
        return this.connection.getSubscription();
    }

    public boolean isSubscribed() {
        return this.connection.isSubscribed();
    }

    /**
     * Subscriptions run on the wrapped connection, so isSubscribed and getSubscription above
     * report that same state.
     */
    public void pSubscribe(MessageListener listener, byte[]... patterns) {
        this.connection.pSubscribe(listener, patterns);
    }

    public void subscribe(MessageListener listener, byte[]... channels) {
        this.connection.subscribe(listener, channels);
    }

    public void scriptFlush() {
        this.connection.scriptFlush();
    }

    public void scriptKill() {
        this.connection.scriptKill();
    }

    public String scriptLoad(byte[] script) {
        return this.connection.scriptLoad(script);
    }

    public List<Boolean> scriptExists(String... scriptSha1) {
        return this.connection.scriptExists(scriptSha1);
    }

    /**
     * The reply is cast unchecked to whatever T the caller expects, so a mismatch appears as a
     * ClassCastException at the caller. numKeys splits keysAndArgs: with numKeys 1 and arguments k
     * and a, the script sees k as KEYS[1] and a as ARGV[1].
     */
    @SuppressWarnings("unchecked")
    public <T> T eval(byte[] script, ReturnType returnType, int numKeys, byte[]... keysAndArgs) {
        return (T) this.connection.eval(script, returnType, numKeys, keysAndArgs);
    }

    @SuppressWarnings("unchecked")
    public <T> T evalSha(String scriptSha1, ReturnType returnType, int numKeys, byte[]... keysAndArgs) {
        return (T) this.connection.evalSha(scriptSha1, returnType, numKeys, keysAndArgs);
    }

    /**
     * Same as the String overload but with the SHA1 digest given as bytes.
     */
    @SuppressWarnings("unchecked")
    public <T> T evalSha(byte[] scriptSha1, ReturnType returnType, int numKeys, byte[]... keysAndArgs) {
        return (T) this.connection.evalSha(scriptSha1, returnType, numKeys, keysAndArgs);
    }

    public Long time() {
        return this.connection.time();
    }

    /**
     * Targets the client at that host and port on the server the wrapped connection uses.
     */
    public void killClient(String host, int port) {
        this.connection.killClient(host, port);
    }

    public void slaveOf(String host, int port) {
        this.connection.slaveOf(host, port);
    }

    public void setClientName(byte[] name) {
        this.connection.setClientName(name);
    }

    public String getClientName() {
        return this.connection.getClientName();
    }

    public List<RedisClientInfo> getClientList() {
        return this.connection.getClientList();
    }

    public void slaveOfNoOne() {
        this.connection.slaveOfNoOne();
    }

    /**
     * Cursors from these scan methods iterate through the wrapped connection; the cursorId
     * overloads resume from a known position.
     */
    public Cursor<byte[]> scan() {
        return this.connection.scan();
    }

    public Cursor<byte[]> scan(ScanOptions options) {
        return this.connection.scan(options);
    }

    public Cursor<byte[]> scan(long cursorId, ScanOptions options) {
        return this.connection.scan(cursorId, options);
    }

    public Cursor<RedisZSetCommands.Tuple> zScan(byte[] key, ScanOptions options) {
        return this.connection.zScan(key, options);
    }

    public Cursor<RedisZSetCommands.Tuple> zScan(byte[] key, Long cursorId, ScanOptions options) {
        return this.connection.zScan(key, cursorId, options);
    }

    public Cursor<byte[]> sScan(byte[] key, ScanOptions options) {
        return this.connection.sScan(key, options);
    }

    public Cursor<byte[]> sScan(byte[] key, long cursorId, ScanOptions options) {
        return this.connection.sScan(key, cursorId, options);
    }

    public Cursor<Map.Entry<byte[], byte[]>> hScan(byte[] key, ScanOptions options) {
        return this.connection.hScan(key, options);
    }

    public Cursor<Map.Entry<byte[], byte[]>> hScan(byte[] key, long cursorId, ScanOptions options) {
        return this.connection.hScan(key, cursorId, options);
    }

    /**
     * Controls whether replies from exec and closePipeline are converted by the wrapped connection
     * before being returned.
     */
    public void setConvertPipelineAndTxResults(boolean convertPipelineAndTxResults) {
        this.connection.setConvertPipelineAndTxResults(convertPipelineAndTxResults);
    }

    /**
     * The String bounds are passed through as written, which lets callers use Redis range syntax
     * such as "-inf" or an exclusive bound like "(5".
     */
    public Set<byte[]> zRangeByScore(byte[] key, String min, String max) {
        return this.connection.zRangeByScore(key, min, max);
    }

    public Set<byte[]> zRangeByScore(byte[] key, String min, String max, long offset, long count) {
        return this.connection.zRangeByScore(key, min, max, offset, count);
    }

    /**
     * pfAdd feeds values into a HyperLogLog and pfCount gives its estimated cardinality; with
     * several keys the estimate covers their union.
     */
    public Long pfAdd(byte[] key, byte[]... values) {
        return this.connection.pfAdd(key, values);
    }

    public Long pfCount(byte[]... keys) {
        return this.connection.pfCount(keys);
    }

    /**
     * Merges the source HyperLogLogs into the destination key.
     */
    public void pfMerge(byte[] destinationKey, byte[]... sourceKeys) {
        this.connection.pfMerge(destinationKey, sourceKeys);
    }
}
