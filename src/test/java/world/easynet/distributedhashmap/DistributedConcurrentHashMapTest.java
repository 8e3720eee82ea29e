package world.easynet.distributedhashmap;

import static org.junit.Assert.*;

import java.io.Serializable;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

// Runs against the Redis that the README starts: localhost:6390, password secret.
public class DistributedConcurrentHashMapTest {
    private final Jedis redis = new Jedis("localhost", 6390);

    private DistributedConcurrentHashMap<String, String> newMap() {
        return new DistributedConcurrentHashMap<>("localhost", 6390, "secret");
    }

    @Before
    public void clearRedis() {
        redis.auth("secret");
        redis.flushDB();
    }

    @Test
    public void putStoresJsonInRedisAndReturnsPreviousValue() {
        DistributedConcurrentHashMap<String, String> map = newMap();
        assertNull(map.put("apple", "red"));
        assertEquals("red", map.put("apple", "green"));
        assertEquals("\"green\"", redis.get("\"apple\""));
    }

    @Test
    public void getReadsRedisOnLocalMissAndKeepsValueLocally() {
        newMap().put("apple", "red");
        DistributedConcurrentHashMap<String, String> other = newMap();
        assertEquals("red", other.get("apple"));
        redis.flushDB();
        assertEquals("red", other.get("apple"));
        assertNull(other.get("pear"));
    }

    @Test
    public void removeDeletesRedisKeyEvenWhenAbsentLocally() {
        newMap().put("apple", "red");
        assertNull(newMap().remove("apple"));
        assertFalse(redis.exists("\"apple\""));
    }

    @Test(expected = JedisDataException.class)
    public void wrongPasswordIsRefused() {
        new DistributedConcurrentHashMap<String, String>("localhost", 6390, "wrong");
    }

    static class NoProperties implements Serializable {
    }

    @Test
    public void errorPathsAreWrapped() {
        DistributedConcurrentHashMap<String, Serializable> map =
                new DistributedConcurrentHashMap<>("localhost", 6390, "secret");
        try {
            map.put("box", new NoProperties());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Failed to serialize key or value", e.getMessage());
        }
        redis.set("\"bad\"", "not json");
        try {
            map.get("bad");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Failed to get value from Redis", e.getMessage());
        }
    }
}
