import world.easynet.distributedhashmap.DistributedConcurrentHashMap;

// Puts two entries, reads them back through a second map (from Redis), removes one.
public class Example {
    public static void main(String[] args) {
        DistributedConcurrentHashMap<String, String> map =
                new DistributedConcurrentHashMap<>("localhost", 6390, "secret");
        map.put("apple", "red");
        map.put("pear", "green");

        DistributedConcurrentHashMap<String, String> other =
                new DistributedConcurrentHashMap<>("localhost", 6390, "secret");
        System.out.println("apple = " + other.get("apple"));
        System.out.println("pear = " + other.get("pear"));
        System.out.println("removed pear = " + other.remove("pear"));
    }
}
