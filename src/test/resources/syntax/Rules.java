/**
 * The first loop adds 0, 4 and 8; with xs {1, 2}, steps returns 15.
 */
class Rules {
    int steps(int[] xs) {
        int total = 0, count;
        for (int i = 0, j = 10; i < j; i += 4) { total += i; }
        for (int x : xs) { total += x; }
        return Math.max(total, 0);
    }
}
