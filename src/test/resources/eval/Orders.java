/**
 * Sample methods with a loop using continue, a ternary, a caught exception and instance state. For
 * example, shipping(4, 1) starts at 5, skips even i and adds 1 and 3 to reach 9, then returns the
 * floor of 10. `add` updates cents and reads it back through balance.
 */
class Orders {
    private static final int FREE = 10;

    static int shipping(int weight, int zone) {
        int cost = base(zone);
        for (int i = 0; i < weight; i++) {
            if (i % 2 == 0) continue;
            cost += i;
        }
        return Math.max(cost, FREE);
    }

    static int base(int zone) {
        return zone > 2 ? 20 : 5;
    }

    static int parse(String text) {
        try {
            return check(text.length());
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    static int check(int n) {
        if (n == 0) throw new IllegalArgumentException("empty");
        return n;
    }

    private int cents;

    int add(int amount) {
        cents = cents + amount;
        return balance();
    }

    int balance() {
        return cents;
    }
}
