/*
 * Integration tests run DistributedConcurrentHashMap against a live Redis and inspect stored
 * entries through a separate raw Jedis client. Before every test, clearRedis empties the database.
 * Each test then builds fresh maps, so anything one map wrote can reach another map only through
 * Redis.
 */
package world.easynet.distributedhashmap;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

// Runs against the Redis that the README starts: localhost:6390, password secret.
public class DistributedConcurrentHashMapTest {
    private final Jedis redis = new Jedis("localhost", 6390);

    private DistributedConcurrentHashMap<String, String> newMap() {
        return new DistributedConcurrentHashMap<>("localhost", 6390, "secret");
    }

    @Before
    public void clearRedis() {
        // Authenticates with the same password the maps use before flushing, so every test starts
        // from an empty database.
        redis.auth("secret");
        redis.flushDB();
    }

    @Test
    public void putStoresJsonInRedisAndReturnsPreviousValue() {
        DistributedConcurrentHashMap<String, String> map = newMap();
        assertNull(map.put("apple", "red"));
        assertEquals("red", map.put("apple", "green"));
        // Both key and value are stored JSON-encoded, so the string green appears in Redis as
        // "\"green\"" under the key "\"apple\"".
        assertEquals("\"green\"", redis.get("\"apple\""));
    }

    @Test
    public void getReadsRedisOnLocalMissAndKeepsValueLocally() {
        newMap().put("apple", "red");
        DistributedConcurrentHashMap<String, String> other = newMap();
        assertEquals("red", other.get("apple"));
        // With Redis emptied, the next get still returns red, showing the first read kept the
        // value locally.
        redis.flushDB();
        assertEquals("red", other.get("apple"));
        assertNull(other.get("pear"));
        new DistributedConcurrentHashMap<String, Long>("localhost", 6390, "secret").put("n", 5L);
        // A map given Long.class decodes the stored JSON 5 back into a Long.
        assertEquals(Long.valueOf(5), new DistributedConcurrentHashMap<>("localhost", 6390, "secret", Long.class).get("n"));
    }

    @Test
    public void removeDeletesRedisKeyEvenWhenAbsentLocally() {
        newMap().put("apple", "red");
        // A fresh map has no local copy, so remove returns null yet must still delete the Redis
        // key.
        assertNull(newMap().remove("apple"));
        assertFalse(redis.exists("\"apple\""));
    }

    @Test
    public void threadsShareOneMap() {
        DistributedConcurrentHashMap<String, String> map = newMap(), other = newMap();
        // Parallel puts on one map must all become readable from the other map.
        IntStream.range(0, 500).parallel().forEach(i -> map.put("k" + i, "v" + i));
        IntStream.range(0, 500).parallel().forEach(i -> assertEquals("v" + i, other.get("k" + i)));
        IntStream.range(0, 500).parallel().forEach(i -> map.remove("k" + i));
        assertEquals(0, redis.dbSize());
    }

    /**
     * Has no properties, which makes the map's serialization fail.
     */
    static class NoProperties implements Serializable {
    }

    @Test
    public void errorPathsAreWrapped() {
        DistributedConcurrentHashMap<String, Serializable> map =
                new DistributedConcurrentHashMap<>("localhost", 6390, "secret");
        assertEquals("Failed to serialize key or value",
                assertThrows(RuntimeException.class, () -> map.put("box", new NoProperties())).getMessage());
        // Writes non-JSON text under the encoded key so that decoding in get fails.
        redis.set("\"bad\"", "not json");
        assertEquals("Failed to get value from Redis",
                assertThrows(RuntimeException.class, () -> map.get("bad")).getMessage());
    }
}
