import world.easynet.distributedhashmap.DistributedConcurrentHashMap;

// Puts an entry, reads it back through a second map (from Redis), then removes it.
public class Example {
    public static void main(String[] args) {
        DistributedConcurrentHashMap<String, String> map =
                new DistributedConcurrentHashMap<>("localhost", 6390, "secret");
        map.put("apple", "red");

        DistributedConcurrentHashMap<String, String> other =
                new DistributedConcurrentHashMap<>("localhost", 6390, "secret");
        System.out.println("apple = " + other.get("apple"));
        System.out.println("removed apple = " + other.remove("apple"));
    }
}
