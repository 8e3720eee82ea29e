/*
 * Keeps a local ConcurrentHashMap and mirrors it to Redis, with keys and values stored as JSON
 * strings. put and remove change the local map first and then apply the same change in Redis. get
 * answers from the local map and, on a miss, fetches the JSON from Redis, converts it to valueType
 * and caches it locally. All calls share one Jedis connection and lock on it for each command;
 * close releases it.
 */
package world.easynet.distributedhashmap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

public class DistributedConcurrentHashMap <K extends Serializable, V extends Serializable> extends ConcurrentHashMap <K,V> {
    private final Jedis jedis;
    private final ObjectMapper objectMapper;
    private final Class<V> valueType;

    // Without valueType, values read from Redis come back as JSON's plain types.
    public DistributedConcurrentHashMap(String redisHost, int redisPort, String password) {
        this(redisHost, redisPort, password, (Class) Object.class);
    }

    public DistributedConcurrentHashMap(String redisHost, int redisPort, String password, Class<V> valueType) {
        this.valueType = valueType;
        this.objectMapper = new ObjectMapper(); // JSON 序列化工具
        this.jedis = new Jedis(redisHost, redisPort);
        this.jedis.auth(password);
    }

    @Override
    public V put(K key, V value) {
        // The local entry is written before serialization, so if Jackson throws, the local map
        // keeps the new value while Redis does not.
        V prev = super.put(key, value);
        try {
            String redisKey = serialize(key); // 序列化 Key
            String redisValue = serialize(value); // 序列化 Value
            synchronized (jedis) { // Jedis is not thread-safe
                jedis.set(redisKey, redisValue);
            }
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize key or value", e);
        }
        return prev;
    }

    @Override
    public V get(Object key) {
        V value = super.get(key);
        // ConcurrentHashMap holds no null values, so null here means the key is absent locally.
        if (value == null) {
            try {
                String redisKey = serialize(key); // 序列化 Key
                String redisValue;
                synchronized (jedis) {
                    redisValue = jedis.get(redisKey);
                }
                if (redisValue != null) {
                    value = deserialize(redisValue); // 反序列化 Value
                    super.put((K) key, value);      // 本地缓存同步
                }
            } catch (Exception e) {
                throw new RuntimeException("Failed to get value from Redis", e);
            }
        }
        return value;
    }

    @Override
    public V remove(Object key) {
        // The key is deleted in Redis even when it was absent locally; the returned value reflects
        // only the local map.
        V prev = super.remove(key);
        try {
            String redisKey = serialize(key); // 序列化 Key
            synchronized (jedis) {
                jedis.del(redisKey);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to remove key from Redis", e);
        }
        return prev;
    }

    public void close() {
        jedis.close();
    }

    // 序列化 Key 或 Value
    private String serialize(Object obj) throws JsonProcessingException {
        // A String key a is stored as "a" with the quotes, so the Redis key name includes them.
        return objectMapper.writeValueAsString(obj);
    }

    // 反序列化 Value
    private V deserialize(String value) throws JsonProcessingException {
        return objectMapper.readValue(value, valueType);
    }

}
