/*
 * Holds two list and number helpers: splitList cuts a list into pieces of a fixed size, and
 * maxRemainder turns counts into percentages that add up to exactly 100 at a given number of
 * decimals.
 */
package kd.ssc.task.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * 算法工具
 */
public class AlgUtil {

    /**
     * 按 size 切分列表，最后一段可以不满；空列表得到空结果
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        // size must be positive; 0 throws ArithmeticException from the division.
        List<List<T>> result = new ArrayList<>(list.size() / size + 1);
        for (int i = 0; i < list.size(); i += size) {
            // Each piece is a subList view backed by list, so a later structural change to list
            // makes the pieces unusable.
            result.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return result;
    }

    /**
     * 最大余额法：各数量的百分比保留 scale 位小数，总和恰为 100。
     * 先按最小单位（10^-scale）取整，剩余的单位依次分给余数最大的项，余数相同时先给靠前的项。
     * 例如 1、1、1 保留 2 位得到 33.34、33.33、33.33。总数为 0 时全部为 0。
     */
    public static double[] maxRemainder(double[] counts, int scale) {
        double total = 0;
        for (double count : counts) {
            total += count;
        }
        double[] result = new double[counts.length];
        if (total == 0) {
            return result;
        }
        double unit = Math.pow(10, scale);
        // The number of smallest units in 100%, e.g. scale 2 gives 10000.
        long seats = Math.round(100 * unit);
        long[] floors = new long[counts.length];
        double[] remainders = new double[counts.length];
        for (int i = 0; i < counts.length; i++) {
            // With counts 1, 1, 1 and scale 2, each quota is 3333.33…, the floor is 3333 and the
            // remainder about 0.33, leaving 10000 − 9999 = 1 seat.
            double quota = counts[i] * 100 * unit / total;
            floors[i] = (long) Math.floor(quota);
            remainders[i] = quota - floors[i];
            seats -= floors[i];
        }
        // Sorting an ordered stream is stable, so equal remainders keep their index order and the
        // earlier item gets the extra unit.
        List<Integer> order = IntStream.range(0, counts.length).boxed()
                .sorted(Comparator.comparingDouble((Integer i) -> remainders[i]).reversed())
                .collect(Collectors.toList());
        // Each remainder is below 1, so the seats left are fewer than the number of items and
        // order.get(i) stays in range.
        for (int i = 0; i < seats; i++) {
            floors[order.get(i)]++;
        }
        for (int i = 0; i < counts.length; i++) {
            // Converts units back to percent, e.g. 3334 / 100 = 33.34.
            result[i] = floors[i] / unit;
        }
        return result;
    }
}
